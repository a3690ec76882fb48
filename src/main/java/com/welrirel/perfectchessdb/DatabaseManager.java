/*
 * Keeps the ordered list of open databases, whose first three slots hold the clipboard, favorites
 * and history bases, and mirrors the absolute path of every later non-search base into a save
 * file, one path per line. loadAllDatabasesFromSaveFile has to run first: it sets the save file
 * that adding and removing rewrite through save, and it fills the three fixed slots that the
 * getters read at indexes 0 to 2. Saved paths are reopened through loadDatabase, which picks a PGN
 * or PCDB reader from the file extension.
 */
package com.welrirel.perfectchessdb;

import com.welrirel.perfectchessdb.databases.ClipboardBase;
import com.welrirel.perfectchessdb.databases.FavoritesBase;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchessdb.databases.pcdb.PCDBDatabase;
import com.welrirel.perfectchessdb.databases.pgn.PGNDatabase;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.Vector;

public class DatabaseManager {
	
	/**
	 * Created lazily by getInstance without synchronization; the public constructor still allows
	 * separate managers.
	 */
	private static DatabaseManager instance = null;
	/**
	 * Null until loadAllDatabasesFromSaveFile sets it, and save writes to it.
	 */
	private File saveFile;
	private Vector<IDatabase> databases;
	private boolean fullVersion = false;
	
	public DatabaseManager() {
		 databases = new Vector<IDatabase>();
	}

	public static DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	public void addDatabase(IDatabase database) {
		// Only PGN and PCDB bases are checked for duplicates. One whose absolute path matches a
		// listed base is dropped without saving; any other kind is always appended.
		if (database instanceof PGNDatabase || database instanceof PCDBDatabase) {
			for (IDatabase db : databases) {
				if (db.getFile()!=null) {
					if (database.getFile()!=null) {
						if (db.getFile().getAbsolutePath().equals(database.getFile().getAbsolutePath())) {
							 return;
						}
					}
				}
			}
			databases.add(database);
			save();
		} else {
			databases.add(database);
			save();
		}
	}
	
	private void save() {
		try {
			// FileWriter truncates the file, so the whole list is rewritten on each call.
			FileWriter writer = new FileWriter(saveFile);
			
			/* Die ersten Datenbanken sind codeseitig festgelegt und müssen daher nicht gespeichert werden: Zwischenablage, Favoriten
			 * und Verlauf. (Daher Index 3). Außerdem müssen Search-Bases nicht in die PCDBS aufgenommen werden  */
			for (int i=3; i<databases.size(); ++i) {
				IDatabase db = databases.get(i);
				if (db.getType() != IDatabase.DatabaseType.SEARCH) {
					writer.write(db.getFile().getAbsolutePath()+"\n");
				}
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This is the live vector, so changes made through it bypass save.
	 */
	public Vector<IDatabase> getDatabases() {
		return databases;
	}
	
	/**
	 * Returns null when the path does not exist, ends in neither .pgn nor .pcdb
	 * (case-insensitive), or load throws IOException.
	 */
	public IDatabase loadDatabase(IProgressNotifier notifier, String path) {
		IDatabase database = null;
		File file = new File(path);
		if (file.exists()) {
			try {
				 if (path.toLowerCase().endsWith(".pgn")) {
					 database = new PGNDatabase(path);
					 database.load(notifier);
				 } else if (path.toLowerCase().endsWith(".pcdb")) {
					 database = new PCDBDatabase(path);
					 database.load(notifier);
				 } else {
					 System.err.println("Unsupported Database format!");
				 }
			} catch (IOException e) {
				e.printStackTrace();
				database = null;
			}
		 }
		 return database;
	}

	public void loadAllDatabasesFromSaveFile(IProgressNotifier notifier, File file) {
		 // The add order here fixes indexes 0, 1 and 2, which getClipBase, getFavoritesBase and
		 // getHistoryBase read by position.
		 databases.clear();
		 saveFile = file;
		 File folder = saveFile.getParentFile();
		 
		 databases.add(new ClipboardBase());
		 
		 IDatabase favoritesDB = new FavoritesBase(folder);
		 IDatabase historyDB = new HistoryBase(folder);
		 databases.add(favoritesDB);
		 databases.add(historyDB);
		 try {
			 // A base that fails to load still holds its slot; the history, which throws no
			 // IOException, loads first, so a failing favorites base cannot skip it.
			 historyDB.load(notifier);
			 favoritesDB.load(notifier);
		 } catch (IOException e1) {
			 e1.printStackTrace();
		 }
		 
		 // With no save file yet, save writes nothing past the three fixed slots, which creates an
		 // empty file.
		 if (!saveFile.exists()) {
			 save();
		 } else {
			 try {
				 LineNumberReader reader = new LineNumberReader(new FileReader(saveFile));
				 while(true) {
					 String line = reader.readLine();
					 if (line == null) {
						 break;
					 } else {
						 IDatabase database = loadDatabase(notifier, line);
						 if (database != null) {
							 databases.add(database);
						 }
					 }
				 }
				 reader.close();
				 // Rewriting after the read drops paths that no longer load from the file.
				 save();
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
	}

	public void removeDatabase(int index) {
		databases.remove(index);
		save();
	} 

	public void removeDatabase(IDatabase db) {
		databases.remove(db);
		save();
	}

	/**
	 * The file is deleted before the entry is removed from the list and the save file is
	 * rewritten.
	 */
	public void deleteDatabase(int index) {
		IDatabase database = databases.get(index);
		
		database.delete();
		
		removeDatabase(index);
	}
	
	public void deleteDatabase(IDatabase db) {
		db.delete();
		removeDatabase(db);
	}
	
	public IDatabase convertDatabase(IProgressNotifier notifier, int i) {
		IDatabase newDatabase = null;
		
		IDatabase db = databases.get(i);
		String newPath = db.getFile().getAbsolutePath();
		// Cuts four characters and appends .pcdb, so /x/games.pgn becomes /x/games.pcdb. An
		// existing target returns null, so it is never overwritten.
		newPath = newPath.substring(0, newPath.length()-4) + ".pcdb";
		if (new File(newPath).exists()) {
			return null;
		}
		
		newDatabase = new PCDBDatabase(newPath);
		try {
			// The target is opened with a silent notifier; the caller's notifier instead gets one
			// unit per copied game. The new base is not added to the list.
			newDatabase.load(new NullProgressNotifier());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		for (int j=0; j<db.getNumberOfGames(); ++j) {
			Game game = db.getStaticGame(j);
			newDatabase.addGame(game);
			notifier.madeProgress(1);
		}
		
		return newDatabase;
	}

	public int getNumberOfDatabase() {
		return databases.size();
	}

	public void clear() {
		databases.clear();
	}

	/* Heart of the database manager - these three can not and should not be removed */
	public ClipboardBase getClipBase() {
		return (ClipboardBase) databases.get(0);
	}
	public IDatabase getFavoritesBase() {
		return databases.get(1);
	}
	public IDatabase getHistoryBase() {
		return databases.get(2); 
	}

	public void setFullVersion(boolean fullVersion) {
		this.fullVersion = fullVersion;
	}

	public boolean getFullVersion() {
		return fullVersion;
	}

	public IDatabase getReferenceDatabase() {
		// The strict comparison keeps the first of equally large bases. The result is null when
		// the list is empty or every base has zero games.
		long maxNumberOfGames = 0;
		int indexOfLargestDatabase = -1;
		for (int i=0; i<databases.size(); ++i) {
			IDatabase db = databases.get(i);
			if (db.getNumberOfGames() > maxNumberOfGames) {
				maxNumberOfGames = db.getNumberOfGames();
				indexOfLargestDatabase = i;
			}
		}
		if (indexOfLargestDatabase == -1) {
			return null;
		} else {
			return databases.get(indexOfLargestDatabase);
		}
	}

	public IDatabase getDatabaseByPath(String databasePath) {
		for (IDatabase db : databases) {
			if (db instanceof PCDBDatabase || db instanceof PGNDatabase) {
				// An exact string match against the absolute path. A relative or differently
				// spelled path misses and loads a new instance that is not added to the list.
				if (db.getFile().getAbsolutePath().equals(databasePath)) {
					return db;
				}
			}
		}
				
		return loadDatabase(new NullProgressNotifier(), databasePath); 
	}
	
}
