/*
 * Presents a chosen subset of another database as a database of its own. setClipboard stores the
 * source and an index array; each game number n is mapped to indices[n] before the call is
 * forwarded, while file, index and search features get fixed answers. A current game index, -1
 * until setCurrentGameIndex is called, drives next and previous navigation.
 */
package com.welrirel.perfectchessdb.databases;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.IProgressNotifier;

import java.io.File;

public class ClipboardBase implements IDatabase {
	private int[] indices = null;
	private IDatabase database = null;
	private int currentGameIndex = -1;
	
	public ClipboardBase() {
	}
	
	public void setClipboard(IDatabase database, int[] indices) {
		this.database = database;
		this.indices = indices;
	}

	@Override
	public void load(IProgressNotifier notifier) {
	}

	@Override
	public Game getGame(int index) {
		// E.g. with indices {5, 9, 2}, getGame(1) returns the source's game 9.
		return database.getGame(indices[index]);
	}
	
	@Override
	public Game getStaticGame(int index) {
		return database.getStaticGame(indices[index]);
	}

	@Override
	public GameInfo getGameInfo(int index) {
		return database.getGameInfo(indices[index]);
	}

	@Override
	public long getNumberOfGames() {
		// No clipboard set yet, or one cleared by delete, counts as zero games.
		return indices==null?0:indices.length;
	}

	@Override
	public boolean hasNextGame() {
		if (currentGameIndex == -1)
			return false;
		// With three games, index 2 is the last one, so 2 < 2 gives false.
		return currentGameIndex < getNumberOfGames() - 1;
	}

	@Override
	public boolean hasPreviousGame() {
		if (currentGameIndex == -1)
			return false;
		return currentGameIndex > 0;
	}

	@Override
	public Game getNextGame() {
		if (hasNextGame()) {
			setCurrentGameIndex(currentGameIndex + 1);
			// Navigation returns static games, while reloadCurrentGame goes through getGame.
			return getStaticGame(currentGameIndex);
		}
		return null;
	}

	@Override
	public Game getPreviousGame() {
		if (hasPreviousGame()) {
			setCurrentGameIndex(currentGameIndex - 1);
			return getStaticGame(currentGameIndex);
		}
		return null;
	}

	@Override
	public String getFilename() {
		return "Clipboard";
	}

	@Override
	public String getDate() {
		return "";
	}

	@Override
	public File getFile() {
		return null;
	}

	@Override
	public DatabaseType getType() {
		return DatabaseType.CLIPBOARD;
	}

	@Override
	public void replaceGame(Game game) {
		// Forwarded unchanged, with no index mapping, unlike deleteGame.
		database.replaceGame(game);
	}

	@Override
	public void addGame(Game game) {
		// Not implemented
	}

	@Override
	public void delete() {
		// Only drops the references; the source database and its games are untouched.
		database = null;
		indices = null;
		currentGameIndex = -1;
	}

	@Override
	public void deleteGame(int index) {
		database.deleteGame(indices[index]);
	}

	public void printStats() {
		
	}

	@Override
	public boolean compact(IProgressNotifier notifier) {
		return false;
	}
	
	public int[] getIndizes() {
		return indices;
	}
	
	@Override
	public void setCurrentGameIndex(int index) {
		currentGameIndex = index;
	}

	@Override
	public boolean hasSearchIndex() {
		return false;
	}

	@Override
	public void createSearchIndex(IProgressNotifier notifier) {
		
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
	public long readNumberOfGamesFromIndexFile() {
		return 0;
	}

	@Override
	public SearchIndexFile getSearchIndex() {
		return null;
	}

	@Override
	public void moveGame(int fromIndex, int toIndex) {
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public Game reloadCurrentGame() {
		return currentGameIndex != -1 ? getGame(currentGameIndex) : null;
	}
}
