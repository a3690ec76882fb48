package com.welrirel.perfectchessdb.databases.pcdb;

import com.welrirel.perfectchessdb.BufferedRandomAccessFile;
import com.welrirel.perfectchessdb.DatabaseManager;
import com.welrirel.perfectchessdb.FileUtils;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.IProgressNotifier;
import com.welrirel.perfectchessdb.databases.GameIndexFactory;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchessdb.databases.IGameIndex;
import com.welrirel.perfectchessdb.databases.SearchIndexFile;
import com.welrirel.perfectchessdb.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * A database kept in one file plus a game index (path + ".idx") and a search index (path +
 * ".tix"). Games are only ever appended. Replace and delete change only the index, so the file
 * keeps old bytes until compact() rewrites it.
 */
public class PCDBDatabase implements IDatabase {

	private BufferedRandomAccessFile databaseFile = null;
	private IGameIndex gameIndex;
	private SearchIndexFile searchIndexFile;

	private IPCDBReader reader;
	private IPCDBWriter writer;

	/**
	 * version of the database for checking which reader and writer to use
	 */
	private long version = 1;

	/**
	 * path to the database file
	 */
	private final String path;

	/**
	 * current game index
	 */
	private int currentGameIndex = -1;

	public PCDBDatabase(String path) {
		this.path = path;
	}

	/**
	 * loads the database file
	 * 
	 * @throws IOException
	 */
	@Override
	public void load(IProgressNotifier notifier) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			databaseFile = new BufferedRandomAccessFile(path, "rw");
			// new file: make sure it starts empty
			databaseFile.setLength(0);
		} else if (!file.canWrite()) {
			// file is not writable, so open it read-only
			databaseFile = new BufferedRandomAccessFile(path, "r");
		} else {
			databaseFile = new BufferedRandomAccessFile(path, "rw");
		}

		// The index is rebuilt by scanning the file only when the .idx file is missing; an
		// existing index is used as is.
		gameIndex = GameIndexFactory.getGameIndex(path + ".idx");
		if (!gameIndex.exists()) {
			createIndexFile(notifier, databaseFile);
		}
		searchIndexFile = new SearchIndexFile(path + ".tix");

		// Reader and writer both come from the same version value, so they always agree on the
		// record format.
		reader = PCDBReaderFactory.getReader(version);
		writer = PCDBWriterFactory.getWriter(version);
		notifier.madeProgress(100);
	}

	/**
	 * creates the game index by scanning the database file
	 * 
	 * 
	 */
	public void createIndexFile(IProgressNotifier notifier, BufferedRandomAccessFile databaseFile) throws IOException {

		// Each record is a 4-byte header length, the header, then 2-byte shorts up to and
		// including GAME_END. Example: header length 50 and 10 shorts before GAME_END gives 4 + 50
		// + 22 = 76 bytes, so the next game starts 76 bytes later.
		boolean canceled = false;
		try {
			gameIndex.clear();
			gameIndex.setNumberOfGames(0);
			// An empty file leaves an empty index with zero games.
			if (databaseFile.length() == 0)
				return;

			long posInFile = 0;
			int numberOfGames = 0;

			this.databaseFile.seek(0);

			while (databaseFile.length() > posInFile) {
				// The start offset is recorded before the game is scanned.
				gameIndex.addGameToIndex(posInFile, false);

				long startPosInFile = posInFile;

				int lengthOfHeader = databaseFile.readInt();
				databaseFile.seek(posInFile + Integer.BYTES + lengthOfHeader);
				posInFile += Integer.BYTES + lengthOfHeader;

				while (databaseFile.readShort() != IPCDBWriter.GAME_END) {
					posInFile += Short.BYTES;
				}
				posInFile += Short.BYTES;

				numberOfGames++;

				// report the number of bytes read for this game as progress
				long progress = posInFile - startPosInFile;
				// Progress is counted in bytes per game. A true return from the notifier cancels
				// the scan, and the partial index is deleted rather than kept.
				if (notifier.madeProgress((int) progress)) {
					canceled = true;
					break;
				}
			}
			if (canceled) {
				gameIndex.delete();
				return;
			}
			gameIndex.setNumberOfGames(numberOfGames);

		} catch (Exception e) {
			e.printStackTrace();
			// A failed scan removes its partial index as a canceled one does, and the caller is told.
			gameIndex.delete();
			throw new IOException(e);
		}
	}

	/**
	 * returns a static game, which is only valid until the next gameread is done
	 * 
	 * @param idx index of the game to load
	 * @return loaded game
	 */
	@Override
	public Game getStaticGame(int idx) {
		Game game = null;
		// Indices at or beyond the reported count, or a failed read, give null.
		if (idx < getNumberOfGames()) {
			try {
				databaseFile.seek(gameIndex.getGameStartPosition(idx));
				// The returned game is the reader's shared instance and is overwritten by the next
				// static read.
				game = reader.parseStaticGame(databaseFile);
				// Rewinds to the first position and clears the modified flag, so a freshly loaded
				// game counts as unedited.
				game.gotoStart();
				game.setModified(false);
				game.setIndex(idx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return game;
	}

	/**
	 * returns a new {@link Game} read from the database file
	 * 
	 * @param idx index of the game to load
	 * @return loaded game
	 */
	@Override
	public Game getGame(int idx) {
		Game game = null;
		if (idx < getNumberOfGames()) {
			try {
				databaseFile.seek(gameIndex.getGameStartPosition(idx));
				game = reader.parseGame(databaseFile);
				game.gotoStart();
				game.setModified(false);
				game.setIndex(idx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return game;
	}

	/**
	 * returns the GameInfo for {@code i} - static, meaning has to be used before
	 * calling next/prev again!
	 * 
	 * @param i = position of the game
	 * @return
	 */
	@Override
	public GameInfo getGameInfo(int i) {
		if (i < getNumberOfGames()) {
			try {
				boolean isDeleted = gameIndex.isGameMarkedDeleted(i);
				databaseFile.seek(gameIndex.getGameStartPosition(i));
				// The info object is shared by the reader; copy its values before the next read.
				// The counter is 1-based, so game 0 shows as 1.
				GameInfo info = reader.parseGameInfo(databaseFile);
				info.setCounter(i + 1);
				info.setMarkedAsDeleted(isDeleted);
				return info;
			} catch (Exception e) {
				System.err.println("Read game info " + i);
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Without the full version at most 5000 games are reported, and every bounds check in this
	 * class uses that capped value. Example: with 12000 indexed games, getGame(6000) returns null.
	 */
	@Override
	public long getNumberOfGames() {
		// check for trial limiter --> only show up to 5000 games
		if (!DatabaseManager.getInstance().getFullVersion()) {
			if (gameIndex.getNumberOfGames() > 5000)
				return 5000;
		}
		return gameIndex.getNumberOfGames();
	}

	@Override
	public boolean hasNextGame() {
		// -1 means no current game, and navigation is then off in both directions.
		return currentGameIndex != -1 && currentGameIndex < getNumberOfGames() - 1;
	}

	@Override
	public boolean hasPreviousGame() {
		return currentGameIndex != -1 && currentGameIndex > 0;
	}

	@Override
	public Game getNextGame() {
		Game game = null;
		if (hasNextGame()) {
			setCurrentGameIndex(currentGameIndex + 1);
			game = getGame(currentGameIndex);
		}
		return game;
	}

	@Override
	public Game getPreviousGame() {
		Game game = null;
		if (hasPreviousGame()) {
			setCurrentGameIndex(currentGameIndex - 1);
			game = getGame(currentGameIndex);
		}
		return game;
	}

	@Override
	public String getFilename() {
		return (new File(path)).getName();
	}

	@Override
	public String getDate() {
		return new Date(new File(path).lastModified()).toLocaleString();
	}

	@Override
	public File getFile() {
		return new File(path);
	}

	@Override
	public DatabaseType getType() {
		return DatabaseType.PCDB;
	}

	@Override
	public void addGame(Game game) {
		try {
			// The new game's index equals the count before appending.
			game.setIndex((int)getNumberOfGames());
			long startPosOfNewGame = databaseFile.length();
			databaseFile.writeSeek(startPosOfNewGame);
			writer.write(databaseFile, game);
			gameIndex.addGameToIndex(startPosOfNewGame, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void replaceGame(Game game) {
		try {
			// A replaced game is appended as a new copy and the index entry is repointed; the old
			// bytes stay until compaction.
			long startPosOfNewGame = databaseFile.length();
			databaseFile.writeSeek(startPosOfNewGame);
			writer.write(databaseFile, game);
			game.setModified(false);
			gameIndex.replaceGameIndex(game.getIndex(), startPosOfNewGame);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void moveGame(int fromIndex, int toIndex) {
		gameIndex.moveGameIndex(fromIndex, toIndex);
	}

	@Override
	public void delete() {
		try {
			databaseFile.close();
			if (new File(path).exists())
				new File(path).delete();
			gameIndex.delete();
			searchIndexFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteGame(int idx) {
		// Only marks the game in the index; its bytes remain until compact().
		gameIndex.deleteGame(idx);
	}

	public void printStats() {
		gameIndex.printStats();
	}

	@Override
	public boolean compact(IProgressNotifier notifier) {
		try {
			ArrayList<Game> games = new ArrayList<Game>();
			// small databases: compact in memory
			if (databaseFile.length() < 10000000) {
				for (int i = 0; i < getNumberOfGames(); i++) {
					if (gameIndex.isGameMarkedDeleted(i))
						notifier.madeProgress(1);
					else {
						games.add(getGame(i));
						if (notifier.madeProgress(1))
							return false;
					}
				}
				// All kept games must be read before truncating, because getGame reads from this
				// same file.
				databaseFile.setLength(0);
				gameIndex.clear();
				gameIndex.setNumberOfGames(0);
				for (Game game : games)
					addGame(game);
				// addGame indexes only the games it could write.
				return gameIndex.getNumberOfGames() == games.size();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// large databases: compact via a temporary file
			File tempFile = File.createTempFile("temp", ".pcdb");
			BufferedRandomAccessFile rTempFile = new BufferedRandomAccessFile(tempFile.getAbsolutePath(), "rw");
			boolean canceled = false;
			try {
				for (int i = 0; i < getNumberOfGames(); i++) {
					if (gameIndex.isGameMarkedDeleted(i))
						notifier.madeProgress(1);
					else {
						// A static game is enough here because each game is written before the next
						// one is read.
						writer.write(rTempFile, getStaticGame(i));
						canceled = notifier.madeProgress(1);
						if (canceled)
							break;
					}
				}
			} finally {
				rTempFile.close();
			}
			if (canceled) {
				tempFile.delete();
				return false;
			}
			databaseFile.close();
			databaseFile = null;
			System.gc();
			boolean deleted = new File(path).delete();
			// If the old file cannot be deleted, the temp copy is dropped and the original is
			// reopened unchanged.
			if(!deleted){
				Logger.getInstance().e("COULDNT DELETE FILE!");
				tempFile.delete();
				databaseFile = new BufferedRandomAccessFile(path, "rw");
				return false;
			}
			// Renaming can fail, for example across file systems, so copying is the fallback.
			boolean success = tempFile.renameTo(new File(path));
			if (!success) {
				try {
					FileUtils.copyFile(tempFile.getAbsolutePath(), path);
					tempFile.delete();
				} catch (Exception e) {
					Logger.getInstance().e(tempFile.getAbsolutePath(), e);
					// The games stay in the temp file; the database goes on with what is at its path.
					databaseFile = new BufferedRandomAccessFile(path, "rw");
					createIndexFile(notifier, databaseFile);
					return false;
				}
			}
			databaseFile = new BufferedRandomAccessFile(path, "rw");
			// Game offsets changed, so the index is rebuilt from the new file.
			createIndexFile(notifier, databaseFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void setCurrentGameIndex(int index) {
		this.currentGameIndex = index;
	}

	@Override
	public boolean hasSearchIndex() {
		return searchIndexFile != null && searchIndexFile.isCreated();
	}

	@Override
	public void createSearchIndex(IProgressNotifier notifier) {
		if (searchIndexFile != null)
			searchIndexFile.create(notifier, this);
	}

	@Override
	public long getGameStartPosition(int idx) {
		return gameIndex.getGameStartPosition(idx);
	}

	@Override
	public boolean isGameMarkedDeleted(int idx) {
		return gameIndex.isGameMarkedDeleted(idx);
	}

	@Override
	public long readNumberOfGamesFromIndexFile() {
		return gameIndex.readNumberOfGamesFromIndexFile();
	}

	@Override
	public SearchIndexFile getSearchIndex() {
		return searchIndexFile;
	}

	public long getVersion() {
		return version;
	}

	@Override
	public boolean isReadOnly() {
		// Read-only when the file is, as load() then opens it read-only.
		return !getFile().canWrite();
	}

	@Override
	public Game reloadCurrentGame() {
		// Returns a new Game, not the shared static one.
		return currentGameIndex != -1 ? getGame(currentGameIndex) : null;
	}

}
