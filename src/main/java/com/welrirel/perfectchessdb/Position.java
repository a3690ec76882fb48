package com.welrirel.perfectchessdb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The position class defines the chess position, players to play, castle
 * rights, halfmove clock, ply number etc.
 */
public class Position implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Constant defining the chess start position. */
	public static final Position START_POSITION = new Position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

	/** The stones 0-63. */
	private byte[] pos = new byte[64];

	/** The side to move, 0 (white) or 1 (black). */
	private byte sideToPlay = -1;

	/** The number of half moves since the last capture or pawn move. */
	private short halfMoveClock = 0;

	/** The number of plys (half moves) so far. */
	private short ply = 0;

	/** The square skipped by a pawn that has been moved two in the previous turn. */
	private byte sqiEP = -1;

	/** The last move that has been done (null at the start position). */
	private Move lastMove = null;

	/** The moves for the position. */
	private ArrayList<Move> moveList = null;

	/** The hash code for this position. */
	private long hashCode = 0;

	/** Rights for castling. */
	private boolean whiteShortCastle;
	private boolean blackShortCastle;
	private boolean blackLongCastle;
	private boolean whiteLongCastle;

	/**
	 * Create a new instance with a copy of the input position.
	 *
	 * @param p The input position.
	 */
	public Position(Position p) {
		// Only board, side, castle rights, clock, ply and en-passant square are copied. moveList,
		// hashCode and lastMove keep their defaults, so the caches are rebuilt for the copy after
		// doMove changes its board.
		for (int i = 0; i < 64; i++) {
			pos[i] = p.pos[i];
		}
		sideToPlay = p.sideToPlay;
		whiteShortCastle = p.whiteShortCastle;
		blackShortCastle = p.blackShortCastle;
		blackLongCastle = p.blackLongCastle;
		whiteLongCastle = p.whiteLongCastle;
		halfMoveClock = p.halfMoveClock;
		ply = p.ply;
		sqiEP = p.sqiEP;
	}

	/**
	 * Create a new instance from a position in fen notation.
	 *
	 * @param fen The position in fen notation.
	 */
	public Position(String fen) {
		FEN.initFromFEN(this, fen, true);
	}

	/**
	 * Get all legal moves from this position.
	 */
	public ArrayList<Move> getMoveList() {
		// The list is built once per object. Later setStone, setToPlay or other setter calls do
		// not refresh it, so set up the board before the first call.
		if (moveList == null) {
			moveList = MoveGenerator.getLegalMoves(this, sideToPlay);
		}
		return moveList;
	}

	/**
	 * Get the fen-representation of this position.
	 */
	public String getFEN() {
		return FEN.getFEN(this);
	}

	/**
	 * Get the fen-representation of this position, but omit the move number at
	 * the end. This might be useful to compare whether to positions are the same.
	 */
	public String getFENWithoutMoveNumber() {
		return FEN.getFENWithoutMoveNumber(this);
	}

	/**
	 * Get the color to play in this position.
	 *
	 * @return 0 (white) or 1 (black)
	 */
	public int getToPlay() {
		return sideToPlay;
	}

	/**
	 * Check whether the move is allowed in this position.
	 */
	public boolean isLegalMove(Move move) {
		return MoveGenerator.isLegalMove(this, move, sideToPlay);
	}

	/**
	 * Check whether position is mate, stalemate or drawn by insufficient
	 * material.
	 */
	public boolean isFinished() {
		return isMate() || isStaleMate() || isDrawByInsufficientMaterial();
	}

	/**
	 * Check whether King to play is attacked.
	 */
	public boolean isCheck() {
		return CheckChecker.isKingAttacked(this, sideToPlay);
	}

	/**
	 * Check whether it is mate for the player to play at the moment.
	 */
	public boolean isMate() {
		return isCheck() && getMoveList().size() == 0;
	}

	/**
	 * Check whether it is stalemate for the player to play at the moment.
	 */
	public boolean isStaleMate() {
		return !isCheck() && getMoveList().size() == 0;
	}

	/**
	 * Checks whether it is a draw by insufficient material, ie. neither player
	 * is able to force a mate.
	 */
	public boolean isDrawByInsufficientMaterial() {
		Material material = getMaterial();

		// Any pawn, rook or queen rules out this draw; otherwise only two bishops, or knight plus
		// bishop, on one side do. King and bishop against king and bishop, for example, returns
		// true.
		if ((material.getRooks() > 0) || (material.getQueens() > 0) || (material.getPawns() > 0)) {
			return false;
		}

		if ((material.getWhiteBishops() == 2) || (material.getBlackBishops() == 2)) {
			return false;
		}

		if ((material.getWhiteKnights() == 1) && (material.getWhiteBishops() == 1)) {
			return false;
		}

		if ((material.getBlackKnights() == 1) && (material.getBlackBishops() == 1)) {
			return false;
		}

		return true;
	}

	/**
	 * Check whether position is the normal start position.
	 */
	public boolean isStartPosition() {
		// The full FEN is compared, so the start board with a different side, castle rights or
		// move counters is not reported.
		return getFEN().equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
	}

	/**
	 * Get the piece at the square.
	 *
	 * @param sqi Square 0-63
	 */
	public int getStone(int sqi) {
		return pos[sqi];
	}

	/**
	 * Check whether the move is a promotion move.
	 */
	public boolean isPromotionMove(int from, int to) {

		boolean promotion = false;

		// White stones are negative and -5 is a white pawn; a move from row 6 (48 to 55) to row 7
		// (56 to 63) promotes. For black, a 5 moving from row 1 to row 0 promotes.
		if ((getToPlay() == 0) && (getStone(from) == -5)) {
			if ((from >= 48) && (from <= 55)) {
				if ((to >= 56) && (to <= 63)) {
					promotion = true;
				}
			}
		} else if ((getToPlay() == 1) && (getStone(from) == 5)) {
			if ((from >= 8) && (from <= 15)) {
				if ((to >= 0) && (to <= 7)) {
					promotion = true;
				}
			}
		}
		return promotion;
	}

	/**
	 * Delete all stones.
	 */
	public void clear() {
		for (int i = 0; i < 64; i++) {
			pos[i] = 0;
		}
	}

	/**
	 * Set the piece at a square.
	 *
	 * @param sqi The square to set.
	 * @param stone The type of piece.
	 */
	public void setStone(int sqi, int stone) {
		pos[sqi] = (byte) stone;
	}

	/**
	 * Set the side to play.
	 *
	 * @param sideToPlay 0 (white) or 1 (black).
	 */
	public void setToPlay(int sideToPlay) {
		this.sideToPlay = (byte) sideToPlay;
	}

	/**
	 * Set the castle right.
	 *
	 * @param castle True if black can castle to short side, else false.
	 */
	public void setBlackShortCastle(boolean castle) {
		blackShortCastle = castle;
	}

	/**
	 * Set the castle right.
	 *
	 * @param castle True if white can castle to short side, else false.
	 */
	public void setWhiteShortCastle(boolean castle) {
		whiteShortCastle = castle;
	}

	/**
	 * Set the castle right.
	 *
	 * @param castle True if black can castle to long side, else false.
	 */
	public void setBlackLongCastle(boolean castle) {
		blackLongCastle = castle;
	}

	/**
	 * Set the castle right.
	 *
	 * @param castle True if white can castle to long side, else false.
	 */
	public void setWhiteLongCastle(boolean castle) {
		whiteLongCastle = castle;
	}

	/**
	 * Set the number of halfmoves without capture and pawn move.
	 *
	 * @param halfMoveClock The nuber of halfmoves since last capture or pawn
	 * move.
	 */
	public void setHalfMoveClock(int halfMoveClock) {
		this.halfMoveClock = (short) halfMoveClock;
	}

	/**
	 * Set the current ply number during a game.
	 *
	 * @param ply The ply (1 for first move)
	 */
	public void setPlyNumber(short ply) {
		this.ply = ply;
	}

	/**
	 * Check whether this is a valid position, ie. there must be one black
	 * king and one white king and not more than 8 pawns for each player.
	 */
	public boolean validate() throws Exception {

		// Invalid boards are reported by exception, with the first failed rule as message; the
		// method only ever returns true.
		int posOfWhiteKing = -1;
		int posOfBlackKing = -1;
		int countWhiteKings = 0;
		int countBlackKings = 0;
		int countPieces = 0;
		int countWhitePawns = 0;
		int countBlackPawns = 0;

		for (int i = 0; i < 64; i++) {
			int stone = getStone(i);
			if (stone == -6) {
				posOfWhiteKing = i;
				countWhiteKings++;
				countPieces++;
			} else if (stone == 6) {
				posOfBlackKing = i;
				countBlackKings++;
				countPieces++;
			} else if (stone == -5) {
				countWhitePawns++;
				countPieces++;
			} else if (stone == 5) {
				countBlackPawns++;
				countPieces++;
			} else if (stone != 0) {
				countPieces++;
			}
		}
		if (countWhiteKings == 0) {
			throw new Exception("No White King!");
		}

		if (countBlackKings == 0) {
			throw new Exception("No Black King!");
		}

		if (countWhiteKings > 1) {
			throw new Exception("Too many White Kings!");
		}

		if (countBlackKings > 1) {
			throw new Exception("Too many Black Kings!");
		}

		if (countWhitePawns > 8) {
			throw new Exception("Too many White Pawns!");
		}

		if (countBlackPawns > 8) {
			throw new Exception("Too many Black Pawns!");
		}

		if (countPieces > 32) {
			throw new Exception("Too many Pieces on the board!");
		}

		int col = Chess.sqiToCol(posOfWhiteKing);

		int row = Chess.sqiToRow(posOfWhiteKing);

		int enemyCol = Chess.sqiToCol(posOfBlackKing);

		int enemyRow = Chess.sqiToRow(posOfBlackKing);

		// The kings are adjacent when both column and row differ by at most one; for example, a
		// white king on 4 and a black king on 12 fail here.
		if ((col <= enemyCol + 1) && (col >= enemyCol - 1) && (row <= enemyRow + 1) && (row >= enemyRow - 1)) {
			throw new Exception("Kings too near to each other!");
		}

		return true;
	}

	/**
	 * Set the en-passant skip square for this position.
	 *
	 * @param sqiEP The en-passant skip square (-1 if there is none).
	 */
	public void setSqiEP(byte sqiEP) {
		this.sqiEP = sqiEP;
	}

	/**
	 * Check whether any player has any right to castle.
	 */
	public boolean hasAnyCastleRights() {
		return isWhiteShortCastleAllowed() ||
			isWhiteLongCastleAllowed() ||
			isBlackShortCastleAllowed() ||
			isBlackLongCastleAllowed();
	}

	/**
	 * Check whether white may still castle to the short side.
	 */
	public boolean isWhiteShortCastleAllowed() {
		return whiteShortCastle;
	}

	/**
	 * Check whether white may still castle to the long side.
	 */
	public boolean isWhiteLongCastleAllowed() {
		return whiteLongCastle;
	}

	/**
	 * Check whether black may still castle to the short side.
	 */
	public boolean isBlackShortCastleAllowed() {
		return blackShortCastle;
	}

	/**
	 * Check whether black may still castle to the long side.
	 */
	public boolean isBlackLongCastleAllowed() {
		return blackLongCastle;
	}

	/**
	 * Get the en-passant square for this position. If there is no
	 * square (the last move was no double pawn step), then -1 is returned.
	 */
	public int getSqiEP() {
		return sqiEP;
	}

	/**
	 * Get the number of halfmoves without capture and pawn move.
	 */
	public short getHalfMoveClock() {
		return halfMoveClock;
	}

	/**
	 * Get the current ply number. The first move is counted as 1 ply.
	 */
	public int getPlyNumber() {
		return ply;
	}

	/**
	 * Return the position, where a particular move has been done.
	 */
	public Position doMove(Move move) {

		// The receiver is never changed; the result is a fresh copy with ply, side and lastMove
		// advanced. For NULL_MOVE, NO_MOVE and ILLEGAL_MOVE the board, castle rights, en-passant
		// square and halfmove clock stay as they are.
		Position newPos = new Position(this);
		newPos.lastMove = move; // Speichern, dass ein Zug gemacht wurde.
		newPos.setPlyNumber((short) (ply + 1));
		newPos.setToPlay(Chess.otherPlayer(sideToPlay));

		if (move == Move.WHITE_SHORT_CASTLE) {
			// The castle moves are shared constants compared by identity. setCapture changes the
			// passed Move itself, so each Move object carries the capture flag from its last
			// doMove.
			move.setCapture(false);
			newPos.setStone(Chess.coorToSqi(4, 0), 0);
			newPos.setStone(Chess.coorToSqi(7, 0), 0);
			newPos.setStone(Chess.coorToSqi(5, 0), -3);
			newPos.setStone(Chess.coorToSqi(6, 0), -6);
			newPos.whiteShortCastle = false;
			newPos.whiteLongCastle = false;
			newPos.sqiEP = -1;
			newPos.setHalfMoveClock(this.halfMoveClock + 1);
		} else if (move == Move.BLACK_SHORT_CASTLE) {
			move.setCapture(false);
			newPos.setStone(Chess.coorToSqi(4, 7), 0);
			newPos.setStone(Chess.coorToSqi(7, 7), 0);
			newPos.setStone(Chess.coorToSqi(5, 7), 3);
			newPos.setStone(Chess.coorToSqi(6, 7), 6);
			newPos.blackShortCastle = false;
			newPos.blackLongCastle = false;
			newPos.sqiEP = -1;
			newPos.setHalfMoveClock(this.halfMoveClock + 1);
		} else if (move == Move.WHITE_LONG_CASTLE) {
			move.setCapture(false);
			newPos.setStone(Chess.coorToSqi(4, 0), 0);
			newPos.setStone(Chess.coorToSqi(0, 0), 0);
			newPos.setStone(Chess.coorToSqi(3, 0), -3);
			newPos.setStone(Chess.coorToSqi(2, 0), -6);
			newPos.whiteLongCastle = false;
			newPos.whiteShortCastle = false;
			newPos.sqiEP = -1;
			newPos.setHalfMoveClock(this.halfMoveClock + 1);
		} else if (move == Move.BLACK_LONG_CASTLE) {
			move.setCapture(false);
			newPos.setStone(Chess.coorToSqi(4, 7), 0);
			newPos.setStone(Chess.coorToSqi(0, 7), 0);
			newPos.setStone(Chess.coorToSqi(3, 7), 3);
			newPos.setStone(Chess.coorToSqi(2, 7), 6);
			newPos.blackLongCastle = false;
			newPos.blackShortCastle = false;
			newPos.sqiEP = -1;
			newPos.setHalfMoveClock(this.halfMoveClock + 1);
		} else if ((move == Move.NULL_MOVE) || (move == Move.NO_MOVE) || (move == Move.ILLEGAL_MOVE)) {
			// das Brett bleibt unverändert
		} else { // Kein Rochadezug:
			int from = move.getFrom();
			int to = move.getTo();
			// A pawn that moves 7 or 9 squares moves diagonally, so it always captures. When the
			// target square is empty, the capture is en passant and the taken pawn sits one row
			// behind the target. For example, white from 36 to 43 clears 35.
			if ((Chess.stoneToPiece(move.getStone()) == 5) &&
				((Math.abs(to - from) == 7) || (Math.abs(to - from) == 9))) {
					// Schlagzug des Bauern, ggf. en passant
				if ((sideToPlay == 0) && (getStone(to) == 0)) {
					newPos.setStone(to - 8, 0);
				} else if ((sideToPlay == 1) && (getStone(to) == 0)) {
					newPos.setStone(to + 8, 0);
				}
				move.setCapture(true);
			} else {
				move.setCapture(getStone(to) != 0);
			}
			if (move.getPromotionPiece() != 0) {
				newPos.setStone(to, Chess.pieceToStone(move.getPromotionPiece(), sideToPlay));
			} else {
				newPos.setStone(to, move.getStone());
			}
			newPos.setStone(from, 0);

			if (Chess.stoneToPiece(move.getStone()) == 5) {
				// Baueranzug?
				int startRow = Chess.sqiToRow(move.getFrom());
				int endRow = Chess.sqiToRow(move.getTo());
				if (Math.abs(startRow - endRow) == 2) {
					// The en-passant square is the one the pawn skipped. A white pawn from 12 to
					// 28 gives 20, and a black pawn from 52 to 36 gives 44.
					newPos.sqiEP = move.getTo();
					if (sideToPlay == 0) {
						newPos.sqiEP -= 8;
					} else {
						newPos.sqiEP += 8;
					}
				} else {
					newPos.sqiEP = -1;
				}
			} else {
				newPos.sqiEP = -1; // drop ep possibilities
			}

			// Prüfen, ob die Rechte auf Rochade flöten gehen:
			if (move.getStone() == Chess.pieceToStone(6, sideToPlay)) {
				// Der König zieht:
				if (getToPlay() == 0) {
					// Any king move drops both castle rights of the mover.
					newPos.whiteLongCastle = false;
					newPos.whiteShortCastle = false;
				} else {
					newPos.blackLongCastle = false;
					newPos.blackShortCastle = false;
				}
			}
			// Moving a rook off its corner square (0 and 7 for white, 56 and 63 for black), or
			// capturing on that square, drops only the castle right on that side.
			if (((move.getStone() == -3) && (move.getFrom() == 0)) || (to == 0)) {
				newPos.whiteLongCastle = false;
			}
			if (((move.getStone() == -3) && (move.getFrom() == 7)) || (to == 7)) {
				newPos.whiteShortCastle = false;
			}
			if (((move.getStone() == 3) && (move.getFrom() == 56)) || (to == 56)) {
				newPos.blackLongCastle = false;
			}
			if (((move.getStone() == 3) && (move.getFrom() == 63)) || (to == 63)) {
				newPos.blackShortCastle = false;
			}
			// Pawn moves and captures reset the clock to 0; every other move adds one to the
			// previous value.
			if ((Chess.stoneToPiece(move.getStone()) == 5) || move.isCapture()) {
				// Der Halbzugzähler muss 0 werden!
				newPos.setHalfMoveClock(0);
			} else {
				newPos.setHalfMoveClock(this.halfMoveClock + 1);
			}
		}
		return newPos;
	}

	/**
	 * Apply a move, given by a string. Return the position after the move.
	 *
	 * @param move A move in UCI-notation.
	 */
	public Position doMove(String move) {
		return doMove(createMoveFromString(move));
	}

	/**
	 * Create a move object from a UCI-string, using this position.
	 */
	public Move createMoveFromString(String moveString) {

		Move move;

		if (moveString == null) {
			move = null;
		} else {
			int promotionPiece = 0;

			// Promotion-Figur?
			if (moveString.length() == 5) { // "e7e8q"
				// Only a five-character string carries a promotion letter, which is upper-cased
				// before conversion. The stone is read from this board, so the string must be a
				// move from this position. A null string gives null.
				promotionPiece = Chess.charToPiece(moveString.toUpperCase().charAt(4));
			}

			int from = Chess.strToSqi(moveString.substring(0, 2)); // erstes
			// Wertepaar
			int to = Chess.strToSqi(moveString.substring(2, 4)); // zweites
			// Wertepaar
			move = Move.create(getStone(from), from, to, promotionPiece);
		}

		return move;
	}

	/**
	 * Get the last move, that has been executed. There is null at the start
	 * position.
	 */
	public Move getLastMove() {
		return lastMove;
	}

	/**
	 * Get the moves as a string, separated by blanks.
	 *
	 * @param moves Array of moves to print.
	 */
	public String getMovesAsString(Vector<Move> moves) {
		String str = "";
		// An empty vector gives an empty string; trim drops the trailing blank.
		for (Move m : moves) {
			str += m.toString() + " ";
		}
		return str.trim();
	}

	/**
	 * Calculate a hash code for this position from its FEN without move
	 * number.
	 */
	public long getHashCode() {
		// Das FEN enthält ALLE für die Stellungsgleichheit notwendigen Daten.

		if (hashCode == 0) {
			// A value of 0 means not yet computed, so a FEN whose String hash is 0 is recomputed
			// on every call. The int hash is widened to long and, like the FEN it comes from,
			// ignores the move numbers. Board changes after the first call are not reflected.
			hashCode = FEN.getFENWithoutMoveNumber(this).hashCode();
		}

		return hashCode;
	}

	/**
	 * Find one of the white or black kings.
	 *
	 * @return a square from 0 to 63, or -1 if there is none
	 */
	public int findKing(int sideToPlay) {

		int stone = Chess.pieceToStone(6, sideToPlay);

		for (int i = 0; i < 64; i++) {
			// If the board holds more than one such king, the first matching square is returned.
			if (getStone(i) == stone) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Get the stone at the given column (0-7) and row (0-7).
	 */
	public int getStone(int col, int row) {
		return getStone(Chess.coorToSqi(col, row));
	}

	/**
	 * Set the position to the normal start position.
	 */
	public void resetToInitial() {
		FEN.initFromFEN(
			this,
			"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
			true);
	}

	/**
	 * How many pieces are on the board?
	 */
	public int getNumberOfStones() {
		int stones = 0;
		for (int i = 0; i < 64; i++) {
			if (getStone(i) != 0) {
				stones++;
			}
		}
		return stones;
	}

	/**
	 * Get the material of the position.
	 */
	public Material getMaterial() {

		int whitePawns = 0;
		int whiteKnights = 0;
		int whiteBishops = 0;
		int whiteRooks = 0;
		int whiteQueens = 0;
		int blackPawns = 0;
		int blackKnights = 0;
		int blackBishops = 0;
		int blackRooks = 0;
		int blackQueens = 0;

		for (int i = 0; i < 64; i++) {
			// Knight 1, bishop 2, rook 3, queen 4, pawn 5; white stones are the negatives. Kings
			// are not counted.
			if (getStone(i) == -5) whitePawns++;
			else if (getStone(i) == -1) whiteKnights++;
			else if (getStone(i) == -2) whiteBishops++;
			else if (getStone(i) == -3) whiteRooks++;
			else if (getStone(i) == -4) whiteQueens++;
			else if (getStone(i) == 5) blackPawns++;
			else if (getStone(i) == 1) blackKnights++;
			else if (getStone(i) == 2) blackBishops++;
			else if (getStone(i) == 3) blackRooks++;
			else if (getStone(i) == 4) blackQueens++;
		}

		Material material = new Material();
		material.setWhitePawns(whitePawns);
		material.setWhiteKnights(whiteKnights);
		material.setWhiteBishops(whiteBishops);
		material.setWhiteRooks(whiteRooks);
		material.setWhiteQueens(whiteQueens);
		material.setBlackPawns(blackPawns);
		material.setBlackKnights(blackKnights);
		material.setBlackBishops(blackBishops);
		material.setBlackRooks(blackRooks);
		material.setBlackQueens(blackQueens);

		return material;
	}

	/**
	 * Get the white pawn structure of this position encoded in an integer.
	 * For each column the row of the lowest white pawn in that column is
	 * stored in the matching decimal digit (column 0 in the lowest digit),
	 * 8 if the column holds no white pawn.
	 *
	 * @return Pawn structure encoded in a number.
	 */
	public int getWhitePawns() {
		int pawns = 0;
		for (int col = 0; col < 8; col++) {
			int pawn = 8;
			// The scan starts in row 1 of the column and goes
			// upward, so the lowest white pawn wins. The start position gives 11111111, and a
			// board without white pawns gives 88888888.
			for (int sqi = col + 8; sqi < 64; sqi += 8) {
				if (getStone(sqi) == -5) {
					pawn = sqi / 8;
					break;
				}
			}
			// Math.pow yields a double; the compound assignment casts the sum back to int, and the
			// largest value 88888888 fits.
			pawns += pawn * Math.pow(10, col);
		}
		return pawns;
	}

	/**
	 * Get the black pawn structure of this position encoded in an integer.
	 * For each column the row of the highest black pawn up to row 6 in that
	 * column is stored in the matching decimal digit (column 0 in the lowest
	 * digit), 0 if the column holds no such black pawn.
	 *
	 * @return Pawn structure encoded in a number.
	 */
	public int getBlackPawns() {
		int pawns = 0;
		for (int col = 0; col < 8; col++) {
			int pawn = 0;
			// The scan starts in row 6 of the column and goes downward. The start
			// position gives 66666666. A black pawn found on row 0 gives 0, the same as an empty
			// column.
			for (int sqi = col + 48; sqi >= 0; sqi -= 8) {
				if (getStone(sqi) == 5) {
					pawn = sqi / 8;
					break;
				}
			}
			pawns += pawn * Math.pow(10, col);
		}
		return pawns;
	}

	/**
	 * Returns the position as a String for printing it to the console.
	 * Empty squares are shown as a dot.
	 */
	@Override
	public String toString() {

		String str = "";
		// Row 7 is printed first, so white's back rank (row 0) ends up at the bottom.
		for (int y = 7; y >= 0; y--) {
			for (int x = 0; x < 8; x++) {
				char ch = Chess.stoneToChar(getStone(y * 8 + x));
				if (ch == ' ') {
					str += ".";
				} else {
					str += ch;
				}
			}
			str += "\n";
		}
		return str;
	}
}
