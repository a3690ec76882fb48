package com.welrirel.perfectchessdb.databases;

import com.welrirel.perfectchessdb.BufferedRandomAccessFile;

import java.io.FileNotFoundException;

public class GameIndexFactory {
	/**
	 * Tries read-write, then read-only, and finally falls back to an in-memory index that is not
	 * persisted.
	 */
	public static IGameIndex getGameIndex(String path) {
		IGameIndex index;
		try {
			BufferedRandomAccessFile rFile = new BufferedRandomAccessFile(path, "rw");
			index = new GameIndexFile(rFile, path);
		}
		catch(FileNotFoundException e) {
			//Maybe read only
			try {
				BufferedRandomAccessFile rFile = new BufferedRandomAccessFile(path, "r");
				index = new GameIndexFile(rFile, path);
			}
			catch(FileNotFoundException e2) {
				index = new GameIndexMemory();
			}
		}
		return index;
	}

}
