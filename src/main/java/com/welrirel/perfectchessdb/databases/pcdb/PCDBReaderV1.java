/*
 * Rebuilds games from records made of an int length, a '$'-separated UTF-8 tag header and a stream
 * of shorts closed by GAME_END, and each call needs the pointer at the start of a record.
 * parseGameInfo fills one shared GameInfo from the header alone. parseGame and parseStaticGame
 * both run parseIntoGame, into a new Game or into one shared static Game that the next static
 * parse overwrites. All scratch state is static, so every instance shares it.
 */
package com.welrirel.perfectchessdb.databases.pcdb;

import com.welrirel.perfectchessdb.BufferedRandomAccessFile;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.Move;
import com.welrirel.perfectchessdb.Node;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * reads games from the pcdb database file
 */
public final class PCDBReaderV1 implements IPCDBReader {

	/**
	 * Reused by every parseGameInfo call, so a returned GameInfo holds its tags only until the
	 * next call.
	 */
	private static GameInfo info = new GameInfo();
	private static Game game = new Game();

	/**
	 * Starts at 1000 bytes and is replaced by a larger array when a header needs it; it never
	 * shrinks.
	 */
	private static byte[] headerBuffer = new byte[1000];

	/**
	 * Node to return to after each open variation, keyed by nesting depth.
	 */
	private static Map<Integer, Node> lines = new HashMap<Integer, Node>();

	@Override
	public GameInfo parseGameInfo(BufferedRandomAccessFile rFile) throws IOException {

		info.reset();

		int lengthOfHeader = rFile.readInt();
		ensureHeaderCapacity(rFile, lengthOfHeader);
		rFile.read(headerBuffer, 0, lengthOfHeader);
		// String.split drops trailing empty fields, so a header "a$b$$" yields two values, and the
		// tags after the second stay as reset left them.
		String[] values = new String(headerBuffer, 0, lengthOfHeader, "UTF-8").split("\\$");
		int len = values.length;
		int i = 0;
		// Values are matched to tags by position in ALL_TAGS order; values beyond the tag count
		// are ignored.
		for (String tag : GameInfo.ALL_TAGS) {
			if (len > i) {
				info.setTag(tag, values[i]);
				i++;
			}
		}
		return info;
	}

	@Override
	public Game parseGame(BufferedRandomAccessFile is) throws IOException {
		return parseIntoGame(new Game(), is);
	}

	/**
	 * checks the header length against the file and grows the read buffer if needed
	 */
	private static void ensureHeaderCapacity(BufferedRandomAccessFile rFile, int lengthOfHeader) throws IOException {
		// A negative length, or one larger than the whole file, is refused before any buffer is
		// allocated.
		if (lengthOfHeader < 0 || lengthOfHeader > rFile.length())
			throw new IOException("Invalid header length: " + lengthOfHeader);
		if (lengthOfHeader > headerBuffer.length)
			headerBuffer = new byte[lengthOfHeader];
	}

	@Override
	public Game parseStaticGame(BufferedRandomAccessFile is) throws IOException {
		return parseIntoGame(game, is);
	}

	/**
	 * Assumes that the file pointer is now at the beginning of a game
	 */
	private Game parseIntoGame(Game game, BufferedRandomAccessFile rFile) throws IOException {

		game.clear();
		game.supressNotifications(true);

		int lengthOfHeader = rFile.readInt();
		ensureHeaderCapacity(rFile, lengthOfHeader);
		rFile.read(headerBuffer, 0, lengthOfHeader);
		String[] values = new String(headerBuffer, 0, lengthOfHeader, "UTF-8").split("\\$");
		int len = values.length;
		int i = 0;
		for (String tag : GameInfo.ALL_TAGS) {
			if (len > i) {
				game.setTag(tag, values[i]);
				i++;
			}
		}

		///////////////////////////////////////////////////
		// initalize game
		///////////////////////////////////////////////////
		game.setAlwaysAddMoves(true);

		///////////////////////////////////////////////////
		// get moves
		///////////////////////////////////////////////////
		int level = 0;
		lines.clear();
		for (;;) {
			short move = rFile.readShort();
			if (move == IPCDBWriter.GAME_END)
				break;
			// For e4 e5 LINE_BEGIN c5 LINE_END, the node after e5 is saved at level 0 and the game
			// steps back to after e4, so c5 is added as an alternative. LINE_END then returns to
			// the node after e5.
			if (move == IPCDBWriter.LINE_BEGIN) {
				lines.put(level, game.getCurNode());
				game.goBack();
				level++;
			} else if (move == IPCDBWriter.LINE_END) {
				// An unmatched LINE_END drops level below zero and moves nothing.
				if (--level >= 0) {
					game.gotoNode(lines.get(level));
				}
			} else if (move == IPCDBWriter.PRE_COMMENT_BEGIN) {
				StringBuilder sb = new StringBuilder();
				for (;;) {
					// Each short is one character of the comment, read until the end marker.
					short b = rFile.readShort();
					if (b == IPCDBWriter.PRE_COMMENT_END) {
						game.getCurNode().setPreMoveComment(sb.toString());
						break;
					} else
						sb.append((char) b);
				}
			} else if (move == IPCDBWriter.POST_COMMENT_BEGIN) {
				StringBuilder sb = new StringBuilder();
				for (;;) {
					short b = rFile.readShort();
					if (b == IPCDBWriter.POST_COMMENT_END) {
						game.getCurNode().setPostMoveComment(sb.toString());
						break;
					} else
						sb.append((char) b);
				}
			} else if (move == IPCDBWriter.NAG_BEGIN) {
				for (;;) {
					short b = rFile.readShort();
					if (b == IPCDBWriter.NAG_END) {
						break;
					} else
						game.getCurNode().addNag(b);
				}
			} else if (move == IPCDBWriter.SQUARES_BEGIN) {
				for (;;) {
					// The from field of each short gives the square, and its promotion-piece field
					// is passed as the second argument to setSquareColor.
					short b = rFile.readShort();
					if (b == IPCDBWriter.SQUARES_END) {
						break;
					} else
						game.getCurNode().setSquareColor(Move.getFrom(b), Move.getPromotionPiece(b));
				}
			} else if (move == IPCDBWriter.ARROWS_BEGIN) {
				for (;;) {
					short b = rFile.readShort();
					if (b == IPCDBWriter.ARROWS_END) {
						break;
					} else
						game.getCurNode().setColoredArrow(Move.getFrom(b), Move.getTo(b), Move.getPromotionPiece(b));
				}
			} else {
				try {
					game.doMove(move);
				} catch (Exception e) {
					// On an illegal move the header and ply count are logged and parsing stops.
					// The shorts after it are left unread, and the game built so far is returned.
					System.err.println(game.getInfo().getInfoString(false) + ", ply=" + game.getNumOfPlies());
					System.err.println("move=" + Move.getFrom(move) + "->" + Move.getTo(move) + "=" + Move.getPromotionPiece(move));
					break;
				}
			}
		}

		game.setAlwaysAddMoves(false);
		game.supressNotifications(false);
		return game;
	}
}
