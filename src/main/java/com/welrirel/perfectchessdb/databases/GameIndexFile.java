/*
 * Keeps the game index in a file: an 8-byte game count, then one 9-byte record per game with a
 * deleted flag and the game's 8-byte start position, so record n starts at n*9+8. Reads use seek;
 * writes use writeSeek between beginWrite and endWrite. The count is cached and read from the
 * header when first needed. IOExceptions are printed and the method returns its default.
 */
package com.welrirel.perfectchessdb.databases;

import com.welrirel.perfectchessdb.BufferedRandomAccessFile;

import java.io.File;
import java.io.IOException;

public class GameIndexFile implements IGameIndex {
	private BufferedRandomAccessFile rFile;
	/**
	 * -1 means the header has not been read yet; clear resets it to that.
	 */
	private long numberOfGames = -1;
	private String path;
	
	public GameIndexFile(BufferedRandomAccessFile rFile, String path) {
		this.rFile = rFile;
		this.path = path;
	}
	
	@Override
	public long getNumberOfGames() {
		if (numberOfGames == -1)
			readNumberOfGamesFromIndexFile();
		return numberOfGames;
	}
	
	@Override
	public void addGameToIndex(long posOfNewGame, boolean updateNrOfGames) {
		try {
			// The cached count always grows, but the header is rewritten only when updateNrOfGames
			// is true. Otherwise setNumberOfGames must bring it in line. A count not read yet is
			// read first; an empty file holds no games.
			if (numberOfGames == -1)
				numberOfGames = exists() ? readNumberOfGamesFromIndexFile() : 0;
			++numberOfGames;
			if (updateNrOfGames) {
				rFile.writeSeek(0);
				rFile.beginWrite();
				rFile.writeLong(numberOfGames);
				rFile.endWrite();
			}
			rFile.writeSeek(rFile.length());
			rFile.beginWrite();
			rFile.writeBoolean(false);
			rFile.writeLong(posOfNewGame);
			rFile.endWrite();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void delete() {
		try {
			rFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (new File(path).exists())
			new File(path).delete();
	}
	
	@Override
	public void deleteGame(int idx) {
		try {
			// Toggles the flag, so a second call on the same game removes the mark.
			boolean deleted = !isGameMarkedDeleted(idx);
			// Game 2's flag sits at 2*9+8 = 26.
			rFile.writeSeek(idx*9+8);
			rFile.beginWrite();
			rFile.writeBoolean(deleted);
			rFile.endWrite();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public long readNumberOfGamesFromIndexFile() {
		try {
			rFile.seek(0);
			numberOfGames = rFile.readLong();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the read fails, the previous cached value, possibly -1, is returned.
		return numberOfGames;
	}

	@Override
	public long getGameStartPosition(int gameNr) {
		long gameStartPos = -1;
		try {
			// Skips the one-byte flag, so game 2's start position is read at 27.
			rFile.seek(gameNr*9+8+1);
			gameStartPos = rFile.readLong();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gameStartPos;
	}
	
	@Override
	public boolean isGameMarkedDeleted(int gameNr) {
		boolean deleted = false;
		try {
			rFile.seek(gameNr*9+8);
			deleted = rFile.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleted;
	}
	
	@Override
	public void replaceGameIndex(int index, long startPos) {
		try {
			rFile.writeSeek(index*9+8+1);
			rFile.beginWrite();
			rFile.writeLong(startPos);
			rFile.endWrite();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void moveGameIndex(int fromIndex, int toIndex) {
		if (fromIndex==toIndex)
			return;
		try {
			rFile.seek(fromIndex * 9 + 8);
			boolean deleted = rFile.readBoolean();
			long startPos = rFile.readLong();
			// Moving toward the start: records toIndex..fromIndex-1 shift one slot later, behind
			// the moved record. From 4 to 1 reads 27 bytes at 17, writes the moved record at 17
			// and the block at 26.
			if (toIndex<fromIndex) {
				int offset = toIndex * 9 + 8;
				int length = (fromIndex - toIndex) * 9;
				byte[] bytes = new byte[length];
				rFile.seek(offset);
				rFile.read(bytes);
				rFile.writeSeek(toIndex * 9 + 8);
				rFile.beginWrite();
				rFile.writeBoolean(deleted);
				rFile.writeLong(startPos);
				rFile.write(bytes);
				rFile.endWrite();
			}
			else {
				int offset = fromIndex * 9 + 8 + 9;
				int length = (toIndex - fromIndex) * 9;
				byte[] bytes = new byte[length];
				rFile.seek(offset);
				rFile.read(bytes);
				rFile.writeSeek(fromIndex * 9 + 8);
				rFile.beginWrite();
				rFile.write(bytes);
				rFile.writeBoolean(deleted);
				rFile.writeLong(startPos);
				rFile.endWrite();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void printStats() {
		System.out.println("Games: " + getNumberOfGames());
		for (int i = 0; i < getNumberOfGames(); i++) {
			System.out.println("Game " + i + ": " + isGameMarkedDeleted(i)  + "," + getGameStartPosition(i));
		}
	}
	
	@Override
	public void setNumberOfGames(int nrOfGames) {
		try {
			rFile.writeSeek(0);
			rFile.beginWrite();
			rFile.writeLong(nrOfGames);
			rFile.endWrite();
			// The cache changes only after the header write succeeds.
			this.numberOfGames = nrOfGames;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void clear() {
		try {
			// Truncation removes the header as well, so exists() turns false and the next
			// addGameToIndex counts from 0.
			rFile.setLength(0);
			numberOfGames = -1;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean exists() {
		try {
			// An empty file counts as absent, and so does a failing length check.
			return rFile.length() > 0;
		} catch (IOException e) {}
		return false;
	}
}
