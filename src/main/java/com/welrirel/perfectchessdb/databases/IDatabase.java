/*
 * Common interface over game collections: games are addressed by number from 0 to
 * getNumberOfGames()-1, with navigation from a current game, editing, deletion marks, compaction
 * and search-index access.
 */
package com.welrirel.perfectchessdb.databases;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.IProgressNotifier;

import java.io.File;
import java.io.IOException;

public interface IDatabase {
	/**
	 * Identifies the kind of collection; ClipboardBase reports CLIPBOARD and FavoritesBase reports
	 * FAVORITES.
	 */
	public enum DatabaseType {PGN, PCDB, CHESSBASE, CONVEKTA, SEARCH, CLIPBOARD, HISTORY, FAVORITES}
	
	public void load(IProgressNotifier notifier) throws IOException;
	public Game getGame(int index);
	public Game getStaticGame(int index);
	public GameInfo getGameInfo(int index);
	public long getNumberOfGames();
	public boolean hasNextGame();
	public boolean hasPreviousGame();
	public Game getNextGame();
	public Game getPreviousGame();
	public String getFilename();
	public String getDate();
	public File getFile();
	public DatabaseType getType();
	public void replaceGame(Game game);
	public void addGame(Game game);
	public long readNumberOfGamesFromIndexFile();
	
	public void delete();
	public void deleteGame(int index);
	public void moveGame(int fromIndex, int toIndex);

	public boolean compact(IProgressNotifier notifier);
	
	/**
	 * Sets the game that hasNextGame, hasPreviousGame, getNextGame and getPreviousGame move from;
	 * in ClipboardBase it starts at -1, meaning none.
	 */
	public void setCurrentGameIndex(int index);
	
	public void createSearchIndex(IProgressNotifier notifier);
	public boolean hasSearchIndex();
	public SearchIndexFile getSearchIndex();
	
	public boolean isReadOnly();

	public long getGameStartPosition(int index);

	public boolean isGameMarkedDeleted(int index);
	public Game reloadCurrentGame();
}
