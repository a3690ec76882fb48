/*
 * Turns a FEN string into the fields of a Position and builds the string back from them. Both
 * directions map board characters through STONE_CHARS, whose index minus 6 is the stone, so 'K' at
 * index 0 is -6 and 'k' at index 12 is 6, matching the negative-for-white rule of Chess. The move
 * number in the text and the ply number in the position are converted into each other.
 */
package com.welrirel.perfectchessdb;

/**
 * Reads and writes positions in Forsyth-Edwards Notation.
 */
public class FEN {

	/**
	 * '.' sits at index 6 so that the empty stone 0 maps to the middle.
	 */
	private static final String STONE_CHARS = "KPQRBN.nbrqpk";

	/**
	 * Set up the position from a FEN. Missing counters count as "0 1".
	 *
	 * @param clearBoard Whether to empty the board before the stones are set.
	 */
	public static void initFromFEN(Position pos, String fen, boolean clearBoard) {
		// Fields are split on any run of whitespace; only the board field is required.
		String[] fields = fen.trim().split("\\s+");
		if (clearBoard) {
			pos.clear();
		}
		// FEN lists rank 8 first, so rows count down from 7 and columns restart at 0 after each
		// '/'.
		int row = 7;
		int col = 0;
		for (char ch : fields[0].toCharArray()) {
			if (ch == '/') {
				row--;
				col = 0;
			} else if (Character.isDigit(ch)) {
				// A digit skips that many squares; with clearBoard false, those squares keep their
				// old stones.
				col += ch - '0';
			} else {
				pos.setStone(Chess.coorToSqi(col++, row), STONE_CHARS.indexOf(ch) - 6);
			}
		}
		int side = fields.length > 1 && fields[1].equals("b") ? 1 : 0;
		pos.setToPlay(side);
		String castles = fields.length > 2 ? fields[2] : "-";
		pos.setWhiteShortCastle(castles.contains("K"));
		pos.setWhiteLongCastle(castles.contains("Q"));
		pos.setBlackShortCastle(castles.contains("k"));
		pos.setBlackLongCastle(castles.contains("q"));
		// -1 marks that there is no en-passant square.
		pos.setSqiEP((byte) (fields.length > 3 && !fields[3].equals("-") ? Chess.strToSqi(fields[3]) : -1));
		pos.setHalfMoveClock(fields.length > 4 ? Integer.parseInt(fields[4]) : 0);
		int moveNumber = fields.length > 5 ? Integer.parseInt(fields[5]) : 1;
		// Move 1 with black to play gives ply 1; move 10 with white to play gives ply 18.
		pos.setPlyNumber((short) ((moveNumber - 1) * 2 + side));
	}

	public static String getFEN(Position pos) {
		// Reverses the ply conversion: ply 18 gives 18 / 2 + 1 = 10, and ply 1 gives 1.
		return getFENWithoutMoveNumber(pos) + " " + pos.getHalfMoveClock() + " " + (pos.getPlyNumber() / 2 + 1);
	}

	/** The FEN without the half-move clock and the move number. */
	public static String getFENWithoutMoveNumber(Position pos) {
		StringBuilder fen = new StringBuilder();
		for (int row = 7; row >= 0; row--) {
			// Counts a run of empty squares so it is written as one digit before the next stone or
			// at the end of the row.
			int empty = 0;
			for (int col = 0; col < 8; col++) {
				int stone = pos.getStone(col, row);
				if (stone == 0) {
					empty++;
					continue;
				}
				if (empty > 0) {
					fen.append(empty);
				}
				empty = 0;
				fen.append(STONE_CHARS.charAt(stone + 6));
			}
			if (empty > 0) {
				fen.append(empty);
			}
			if (row > 0) {
				fen.append('/');
			}
		}
		fen.append(pos.getToPlay() == 0 ? " w " : " b ");
		String castles = (pos.isWhiteShortCastleAllowed() ? "K" : "") + (pos.isWhiteLongCastleAllowed() ? "Q" : "")
			+ (pos.isBlackShortCastleAllowed() ? "k" : "") + (pos.isBlackLongCastleAllowed() ? "q" : "");
		fen.append(castles.isEmpty() ? "-" : castles);
		fen.append(' ').append(pos.getSqiEP() == -1 ? "-" : Chess.sqiToStr(pos.getSqiEP()));
		return fen.toString();
	}
}
