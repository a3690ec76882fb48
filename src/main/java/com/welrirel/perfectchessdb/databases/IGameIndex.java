/*
 * Maps game numbers to start positions and deleted flags; GameIndexFile keeps them on disk,
 * GameIndexMemory keeps them in a list, and GameIndexFactory picks one.
 */
package com.welrirel.perfectchessdb.databases;

public interface IGameIndex {

	public long getNumberOfGames();

	public void addGameToIndex(long posOfNewGame, boolean updateNrOfGames);

	public void delete();

	public void deleteGame(int idx);

	public long readNumberOfGamesFromIndexFile();

	public long getGameStartPosition(int gameNr);

	public boolean isGameMarkedDeleted(int gameNr);

	public void replaceGameIndex(int index, long startPos);

	public void printStats();

	public void moveGameIndex(int fromIndex, int toIndex);

	public void setNumberOfGames(int nrOfGames);

	public void clear();

	boolean exists();
}
