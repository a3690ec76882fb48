package com.welrirel.perfectchessdb.databases.pcdb;

import com.welrirel.perfectchessdb.BufferedRandomAccessFile;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;

import java.io.IOException;

/**
 * Reads games from a PCDB file; every method expects the file pointer at the start of a game
 * record.
 */
public interface IPCDBReader {

	/**
	 * Reads only the header of the game at the current position; the readers shown return one
	 * shared object that each call resets.
	 */
	public GameInfo parseGameInfo(BufferedRandomAccessFile rFile) throws IOException;

	/**
	 * Reads the game at the current file position into a new {@link Game}.
	 * 
	 * @throws IOException
	 */
	public Game parseGame(BufferedRandomAccessFile rFile) throws IOException;

	/**
	 * Uses and modifies a global object! Do not remember Objects returned by this
	 * method!
	 * 
	 * @throws IOException
	 */
	public Game parseStaticGame(BufferedRandomAccessFile rFile) throws IOException;

	public enum Section {
		UNKNOWN, TAGS, MOVETEXT
	}

	public enum GameInfoState {
		NEXT_CHAR_MUST_BE_BRACKET, SEARCH_FIRST_BRACKET, TAG, APOSTROPHE, VALUE
	}

	/**
	 * version of the database for checking which reader and writer to use
	 */
	long MAGIC_VERSION_2 = 2l;
}
