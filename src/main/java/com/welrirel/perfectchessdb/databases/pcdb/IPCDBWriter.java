package com.welrirel.perfectchessdb.databases.pcdb;

import com.welrirel.perfectchessdb.BufferedRandomAccessFile;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.Move;

import java.io.IOException;

/**
 * interface that writes {@link Game} objects
 */
public interface IPCDBWriter {

	/**
	 * Writes the game at the file's current position; PCDBDatabase always seeks to the file end
	 * first. Markers share one short stream with moves and comment characters, and the reader ends
	 * a comment, NAG, square or arrow list at the first short equal to its end marker. GAME_END
	 * closes every record, and the index scan depends on it. A failed write is thrown to the caller.
	 */
	public void write(BufferedRandomAccessFile rFile, Game game) throws IOException;

	/**
	 * used for marking the beginning of a line in the PCDB file
	 */
	public static final short LINE_BEGIN = Move.create(0, 1, 1, 0).toShort();
	/**
	 * used for marking the end of a line in the PCDB file
	 */
	public static final short LINE_END = Move.create(0, 12, 12, 0).toShort();
	/**
	 * used for marking the beginning of a pre-comment in the PCDB file
	 */
	public static final short PRE_COMMENT_BEGIN = Move.create(0, 2, 2, 0).toShort();
	/**
	 * used for marking the beginning of a post-comment in the PCDB file
	 */
	public static final short POST_COMMENT_BEGIN = Move.create(0, 3, 3, 0).toShort();
	/**
	 * used for marking the end of a pre-comment in the PCDB file
	 */
	public static final short PRE_COMMENT_END = Move.create(0, 4, 4, 0).toShort();
	/**
	 * used for marking the end of a post-comment in the PCDB file
	 */
	public static final short POST_COMMENT_END = Move.create(0, 5, 5, 0).toShort();
	/**
	 * used for marking the beginning of a list of NAGs in the PCDB file
	 */
	public static final short NAG_BEGIN = Move.create(0, 6, 6, 0).toShort();
	/**
	 * used for marking the end of a list of NAGs in the PCDB file
	 */
	public static final short NAG_END = Move.create(0, 7, 7, 0).toShort();
	/**
	 * used for marking the beginning of a list of highlighted squares in the PCDB file
	 */
	public static final short SQUARES_BEGIN = Move.create(0, 28, 28, 5).toShort();
	/**
	 * used for marking the end of a list of highlighted squares in the PCDB file
	 */
	public static final short SQUARES_END = Move.create(0, 29, 29, 5).toShort();
	/**
	 * used for marking the beginning of a list of highlighted arrows in the PCDB file
	 */
	public static final short ARROWS_BEGIN = Move.create(0, 10, 10, 0).toShort();
	/**
	 * used for marking the end of a list of highlighted arrows in the PCDB file
	 */
	public static final short ARROWS_END = Move.create(0, 11, 11, 0).toShort();
	/**
	 * used for marking the end of a game in the PCDB file
	 */
	public static final short GAME_END = Move.create(0, 63, 63, 0).toShort();

}
