/*
 * Implements IDatabase as a list of recently viewed games, each stored as a HistoryEntry that
 * holds a database path, a game index and a day. Game lookups resolve the path through
 * DatabaseManager and delegate to that database, so no game data is kept here. The list is
 * persisted as a sequence of serialized HistoryEntry objects in historyBase.sav: addGame and
 * delete rewrite the whole file, and load reads it back. The interface's navigation and editing
 * methods do nothing or return fixed values.
 */
package com.welrirel.perfectchessdb;

import com.welrirel.perfectchessdb.databases.ClipboardBase;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchessdb.databases.SearchIndexFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryBase implements IDatabase {

	private ArrayList<HistoryEntry> historyEntries = new ArrayList<HistoryEntry>();
	private final File saveFile;
	
	public HistoryBase(File appDataDir) {
		super();
		saveFile = new File(appDataDir, "historyBase.sav");
	}

	@Override
	public GameInfo getGameInfo(int index) {
		HistoryEntry entry = historyEntries.get(index);
		// Expects the database at entry.dbPath to be known to DatabaseManager.
		IDatabase db = DatabaseManager.getInstance().getDatabaseByPath(entry.dbPath);
		// Replaces the date tag with the day the game was added to the history.
		GameInfo gi = db.getGameInfo(entry.index);
		gi.setTag(GameInfo.TAG_DATE, entry.date);
		return gi;
	}

	@Override
	public Game getStaticGame(int index) {
		HistoryEntry entry = historyEntries.get(index);
		IDatabase db = DatabaseManager.getInstance().getDatabaseByPath(entry.dbPath);
		return db.getGame(entry.index);	
		}

	@Override
	public long getNumberOfGames() {
		return historyEntries.size();
	}

	@Override
	public void setCurrentGameIndex(int index) {
		
	}

	@Override
	public boolean hasNextGame() {
		return false;
	}

	@Override
	public boolean hasPreviousGame() {
		return false;
	}

	@Override
	public Game getNextGame() {
		return null;
	}

	@Override
	public Game getPreviousGame() {
		return null;
	}

	@Override
	public String getFilename() {
		return "History";
	}

	@Override
	public String getDate() {
		return null;
	}

	@Override
	public File getFile() {
		return saveFile;
	}

	@Override
	public DatabaseType getType() {
		return DatabaseType.HISTORY;
	}

	public void addGame(IDatabase db, Game game) {
		// Games from the history itself or from the clipboard are not recorded.
		if(db instanceof HistoryBase || db instanceof ClipboardBase)
			return;
		String dbname = db.getFile().getAbsolutePath();
		DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		Date date = new Date();
		// The day is formatted as yyyy.MM.dd, so opening the same game on another day adds a
		// second entry.
		String s = dateFormat.format(date);
		// the same game is recorded at most once per day
		for(HistoryEntry entry: historyEntries) {
			if(entry.index == game.getIndex() && entry.dbPath.equals(dbname) && s.equals(entry.date))
				return;
		}
		HistoryEntry entry = new HistoryEntry();
		entry.dbPath = dbname;
		entry.index = game.getIndex();
		entry.date = dateFormat.format(date);
		historyEntries.add(entry);
		// The whole list is rewritten on every new entry.
		save();
	}

	@Override
	public void load(IProgressNotifier progressNotifier) {
		// A missing file is created empty, so later loads find it.
		if(!saveFile.exists())
			save();
		else {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new FileInputStream(saveFile));
				// Reading ends when the stream runs out, which surfaces as the EOFException caught
				// below.
				while(true) {
					HistoryEntry entry = (HistoryEntry) ois.readObject();
					if(entry == null)
						break;
					// Entries whose database file no longer exists are dropped here and disappear
					// from the file at the next save.
					if(new File(entry.dbPath).exists())
						historyEntries.add(entry);
				}
			}
			catch(EOFException e) {

			}
			catch (Exception e) {
				// Other failures are only printed; entries read before the failure are kept.
				e.printStackTrace();
			}
			finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void addGame(Game newGame) {
		
	}

	@Override
	public void replaceGame(Game game) {
		assert(false);
	}

	@Override
	public void moveGame(int gameIdx, int move) {
		assert(false);
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public Game reloadCurrentGame() {
		return null;
	}

	@Override
	public Game getGame(int index) {
		HistoryEntry entry = historyEntries.get(index);
		IDatabase db = DatabaseManager.getInstance().getDatabaseByPath(entry.dbPath);
		return db.getGame(entry.index);	
	}

	@Override
	public void delete() {
		historyEntries.clear();
		save();
	}

	@Override
	public boolean compact(IProgressNotifier progressNotifier) {
		return false;
	}

	@Override
	public long getGameStartPosition(int index) {
		return 0;
	}

	@Override
	public boolean isGameMarkedDeleted(int index) {
		return false;
	}

	@Override
	public void deleteGame(int gameIdx) {

	}

	@Override
	public boolean hasSearchIndex() {
		return false;
	}

	@Override
	public SearchIndexFile getSearchIndex() {
		return null;
	}

	@Override
	public void createSearchIndex(IProgressNotifier progressNotifier) {

	}

	@Override
	public long readNumberOfGamesFromIndexFile() {
		return 0;
	}
	
	/**
	 * Overwrites the file with the current list; I/O errors are printed, not thrown.
	 */
	private void save() {
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(saveFile))) {
			for(HistoryEntry entry: historyEntries)
				oos.writeObject(entry);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
