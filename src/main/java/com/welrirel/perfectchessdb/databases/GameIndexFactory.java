/*
 * Opens the index file at path for reading and writing, falls back to read-only if that fails, and
 * uses an in-memory index when neither opening succeeds.
 */
package com.welrirel.perfectchessdb.databases;

import com.welrirel.perfectchessdb.BufferedRandomAccessFile;

import java.io.FileNotFoundException;

public class GameIndexFactory {
	public static IGameIndex getGameIndex(String path) {
		IGameIndex index;
		try {
			index = new GameIndexFile(new BufferedRandomAccessFile(path, "rw"), path);
		}
		catch(FileNotFoundException e) {
			//Maybe read only
			try {
				index = new GameIndexFile(new BufferedRandomAccessFile(path, "r"), path);
			}
			catch(FileNotFoundException e2) {
				index = new GameIndexMemory();
			}
		}
		return index;
	}

}
