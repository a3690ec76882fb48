/*
 * Keeps game start positions in a list and is used when no index file can be opened; the list size
 * is the game count. Deletion marks, moves and replacements are not stored, and
 * isGameMarkedDeleted and exists always give false.
 */
package com.welrirel.perfectchessdb.databases;

import java.util.ArrayList;

public class GameIndexMemory implements IGameIndex {
	private ArrayList<Long> gameStartPositions = new ArrayList<Long>();

	@Override
	public long getNumberOfGames() {
		return gameStartPositions.size();
	}

	@Override
	public void addGameToIndex(long posOfNewGame, boolean updateNrOfGames) {
		// The flag is ignored because the count is the list size itself.
		gameStartPositions.add(posOfNewGame);
	}

	@Override
	public void delete() {
		gameStartPositions.clear();
	}

	@Override
	public void deleteGame(int idx) {
		//Not implemented
	}

	@Override
	public long readNumberOfGamesFromIndexFile() {
		return getNumberOfGames();
	}

	@Override
	public long getGameStartPosition(int gameNr) {
		// Numbers past the end give 0 instead of failing; negative numbers reach ArrayList.get,
		// which throws.
		if (gameNr>getNumberOfGames()-1)
			return 0;
		return gameStartPositions.get(gameNr);
	}

	@Override
	public boolean isGameMarkedDeleted(int gameNr) {
		return false;//Not implemented
	}

	@Override
	public void replaceGameIndex(int index, long startPos) {
		//Not implemented
	}

	@Override
	public void printStats() {
		System.out.println("Games: " + getNumberOfGames());
		for (int i = 0; i < getNumberOfGames(); i++) {
			System.out.println("Game " + i + ": " + isGameMarkedDeleted(i)  + "," + getGameStartPosition(i));
		}
	}

	@Override
	public void moveGameIndex(int fromIndex, int toIndex) {
		//Not implemented
	}

	@Override
	public void setNumberOfGames(int nrOfGames) {
		//Not implemented
	}
	
	@Override
	public void clear() {
		gameStartPositions.clear();
	}
	
	@Override
	public boolean exists() {
		return false;
	}
}
