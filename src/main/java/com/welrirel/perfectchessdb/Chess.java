/*
 * Static helpers that convert between square indices, coordinates, square names, piece codes,
 * signed stones and ply counts. None keeps state, and the helpers build on one another: for
 * example, sqiToStr is made from sqiToCol, sqiToRow and colToChar.
 */
package com.welrirel.perfectchessdb;

/**
 * Conversions between squares, sides, pieces and stones. Squares are 0-63 with sqi = row * 8 +
 * col (a1 = 0, h8 = 63); side 0 is white, 1 black; pieces are 1 knight, 2 bishop, 3 rook,
 * 4 queen, 5 pawn, 6 king; a stone is the piece, negative for white.
 */
public class Chess {

	private static final String PIECE_CHARS = " NBRQPK";

	/** White figurines first, then black, each in piece order. */
	private static final String[] FIGURINES = {"\u2658", "\u2657", "\u2656", "\u2655", "\u2659", "\u2654",
		"\u265E", "\u265D", "\u265C", "\u265B", "\u265F", "\u265A"};

	/**
	 * Example: col 4 and row 3 (e4) give 3 * 8 + 4 = 28.
	 */
	public static int coorToSqi(int col, int row) {
		return row * 8 + col;
	}

	public static int sqiToCol(int sqi) {
		return sqi % 8;
	}

	public static int sqiToRow(int sqi) {
		return sqi / 8;
	}

	public static char colToChar(int col) {
		return (char) ('a' + col);
	}

	/** The square's name, for example "e4". */
	public static String sqiToStr(int sqi) {
		// The leading empty string makes + build a string instead of adding the char code to the
		// number; 28 gives "e" and 3 + 1, so "e4".
		return "" + colToChar(sqiToCol(sqi)) + (sqiToRow(sqi) + 1);
	}

	public static int strToSqi(String str) {
		// Nothing is checked: the first two characters are read as column letter and row digit, so
		// "e4" gives col 4, row 3 and square 28.
		return coorToSqi(str.charAt(0) - 'a', str.charAt(1) - '1');
	}

	public static int otherPlayer(int side) {
		return 1 - side;
	}

	public static int pieceToStone(int piece, int side) {
		return side == 0 ? -piece : piece;
	}

	public static int stoneToPiece(int stone) {
		return Math.abs(stone);
	}

	public static boolean stoneHasColor(int stone, int side) {
		return side == 0 ? stone < 0 : stone > 0;
	}

	/** The upper-case letter of a piece (N B R Q P K). */
	public static char pieceToChar(int piece) {
		return PIECE_CHARS.charAt(piece);
	}

	/** The piece of an upper-case letter, 0 for any other character. */
	public static int charToPiece(char ch) {
		// The search starts at index 1 so the space at index 0 is never found; 'Q' gives 4, while
		// ' ' and 'x' give -1 and so 0.
		return Math.max(PIECE_CHARS.indexOf(ch, 1), 0);
	}

	/** The upper-case letter of a stone of either colour, ' ' for an empty square. */
	public static char stoneToChar(int stone) {
		return pieceToChar(stoneToPiece(stone));
	}

	/** The chess figurine of a stone, a white one for a negative stone. */
	public static String stoneToUnicodeString(int stone) {
		// White figurines sit at 0-5 and black ones at 6-11; stone -4 (white queen) gives index 3
		// and stone 4 gives index 9.
		return FIGURINES[stoneToPiece(stone) - 1 + (stone > 0 ? 6 : 0)];
	}

	/** Whether the move that leads to a position with this ply is white's (ply 1 is 1. e4). */
	public static boolean isWhitePly(int ply) {
		return ply % 2 == 1;
	}

	public static int plyToMoveNumber(int ply) {
		// Ply 1 and ply 2 both give move 1; ply 3 gives 2.
		return (ply + 1) / 2;
	}

	/** The side to play in a position with this ply. */
	public static int sideToPlayForPly(int ply) {
		// Even plies have white to play: ply 0 is the start, and ply 1 follows 1. e4 with black to
		// play.
		return ply % 2;
	}
}
