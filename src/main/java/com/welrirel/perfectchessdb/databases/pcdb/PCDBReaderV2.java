/*
 * Rebuilds games from records whose header is ten UTF strings, two Elo shorts and a FEN string,
 * followed by the marker-delimited short stream also read by PCDBReaderV1 and closed by GAME_END.
 * parseGameInfo reads the header into one shared GameInfo and leaves the pointer at the first
 * short of the move stream. parseGame and parseStaticGame run parseIntoGame on a new Game or on
 * one shared static Game, which the next static parse overwrites.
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

public final class PCDBReaderV2 implements IPCDBReader {

	/**
	 * Reused by every parseGameInfo call, so its tags are valid only until the next call.
	 */
	private static GameInfo info = new GameInfo();
	private static Game game = new Game();
	/**
	 * Node to return to after each open variation, keyed by nesting depth; it is cleared at each
	 * parse.
	 */
	private static Map<Integer, Node> lines = new HashMap<Integer, Node>();

	@Override
	public GameInfo parseGameInfo(BufferedRandomAccessFile is) throws IOException {
		info.reset();
		// Fields must be read in exactly this order, as one misplaced read shifts every later
		// field.
		info.setTag("Event", is.readUTF());
		info.setTag("Site", is.readUTF());
		info.setTag("Date", is.readUTF());
		info.setTag("Round", is.readUTF());
		info.setTag("White", is.readUTF());
		info.setTag("Black", is.readUTF());
		info.setTag("ECO", is.readUTF());
		info.setTag("Annotator", is.readUTF());
		info.setTag("Category", is.readUTF());
		info.setTag("Result", is.readUTF());
		// Elo is stored as a short and turned into its decimal string, so a stored 2450 becomes
		// "2450".
		info.setTag("WhiteElo", "" + is.readShort());
		info.setTag("BlackElo", "" + is.readShort());
		info.setTag("FEN", is.readUTF());
		return info;
	}

	@Override
	public Game parseGame(BufferedRandomAccessFile is) throws IOException {
		return parseIntoGame(new Game(), is);
	}

	@Override
	public Game parseStaticGame(BufferedRandomAccessFile is) throws IOException {
		return parseIntoGame(game, is);
	}

	/**
	 * Assumes that the file pointer is now at the beginning of a game
	 */
	public Game parseIntoGame(Game game, BufferedRandomAccessFile dis) throws IOException {
			// The header is read again here, so callers must seek to the record start, not to the
			// point where a parseGameInfo call stopped.
			game.clear();
			game.setTag("Event", dis.readUTF());
			game.setTag("Site", dis.readUTF());
			game.setTag("Date", dis.readUTF());
			game.setTag("Round", dis.readUTF());
			game.setTag("White", dis.readUTF());
			game.setTag("Black", dis.readUTF());
			game.setTag("ECO", dis.readUTF());
			game.setTag("Annotator", dis.readUTF());
			game.setTag("Category", dis.readUTF());
			game.setTag("Result", dis.readUTF());
			game.setTag("WhiteElo", "" + dis.readShort());
			game.setTag("BlackElo", "" + dis.readShort());
			game.setTag("FEN", dis.readUTF());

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
				short move = dis.readShort();
				if (move == IPCDBWriter.GAME_END)
					break;
				// Saves the current node for this depth and steps back one move, so the following
				// moves form an alternative to the move just played.
				if (move == IPCDBWriter.LINE_BEGIN) {
					lines.put(level, game.getCurNode());
					game.goBack();
					level++;
				} else if (move == IPCDBWriter.LINE_END) {
					// Goes back to the node saved when this variation opened; a LINE_END with no
					// open variation leaves the position unchanged.
					if (--level >= 0) {
						game.gotoNode(lines.get(level));
					}
				} else if (move == IPCDBWriter.PRE_COMMENT_BEGIN) {
					StringBuilder sb = new StringBuilder();
					for (;;) {
						// Each short is one comment character, read up to PRE_COMMENT_END.
						short b = dis.readShort();
						if (b == IPCDBWriter.PRE_COMMENT_END) {
							game.getCurNode().setPreMoveComment(sb.toString());
							break;
						} else
							sb.append((char) b);
					}
				} else if (move == IPCDBWriter.POST_COMMENT_BEGIN) {
					StringBuilder sb = new StringBuilder();
					for (;;) {
						short b = dis.readShort();
						if (b == IPCDBWriter.POST_COMMENT_END) {
							game.getCurNode().setPostMoveComment(sb.toString());
							break;
						} else
							sb.append((char) b);
					}
				} else if (move == IPCDBWriter.NAG_BEGIN) {
					for (;;) {
						short b = dis.readShort();
						if (b == IPCDBWriter.NAG_END) {
							break;
						} else
							game.getCurNode().addNag(b);
					}
				} else if (move == IPCDBWriter.SQUARES_BEGIN) {
					for (;;) {
						short b = dis.readShort();
						if (b == IPCDBWriter.SQUARES_END) {
							break;
						} else
							game.getCurNode().setSquareColor(Move.getFrom(b), Move.getPromotionPiece(b));
					}
				} else if (move == IPCDBWriter.ARROWS_BEGIN) {
					for (;;) {
						short b = dis.readShort();
						if (b == IPCDBWriter.ARROWS_END) {
							break;
						} else
							game.getCurNode().setColoredArrow(Move.getFrom(b), Move.getTo(b), Move.getPromotionPiece(b));
					}
				} else {
					try {
						game.doMove(move);
					} catch (Exception e) {
						// An illegal move is logged and ends the parse early, and the later shorts
						// of the record stay unread.
						System.err.println(game.getInfo().getInfoString(false) + ", ply=" + game.getNumOfPlies());
						System.err.println("move=" + Move.getFrom(move) + "->" + Move.getTo(move) + "=" + Move.getPromotionPiece(move));
						break;
					}
				}
			}
			// Unlike PCDBReaderV1, this method neither sets nor clears notification suppression.
			game.setAlwaysAddMoves(false);

		return game;
	}

}
