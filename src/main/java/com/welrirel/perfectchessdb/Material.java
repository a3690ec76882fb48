/*
 * Counts pawns, knights, bishops, rooks and queens for each colour, excluding kings, and is filled
 * in through setters. Callers compare two Material values field by field, total the counts per
 * piece type or overall, or turn them into a digit string or a number.
 */
package com.welrirel.perfectchessdb;

public class Material {
	private int whitePawns;
	private int whiteKnights;
	private int whiteBishops;
	private int whiteRooks;
	private int whiteQueens;

	private int blackPawns;
	private int blackKnights;
	private int blackBishops;
	private int blackRooks;
	private int blackQueens;

	public Material() {

	}

	/**
	 * Takes a Material parameter, so it overloads rather than overrides Object.equals and is used
	 * only when the argument's static type is Material; a null argument throws
	 * NullPointerException.
	 */
	public boolean equals(Material m) {
		return (whitePawns == m.getWhitePawns()
				&& whiteKnights == m.getWhiteKnights()
				&& whiteBishops == m.getWhiteBishops()
				&& whiteRooks == m.getWhiteRooks()
				&& whiteQueens == m.getWhiteQueens()
				&& blackPawns == m.getBlackPawns()
				&& blackKnights == m.getBlackKnights()
				&& blackBishops == m.getBlackBishops()
				&& blackRooks == m.getBlackRooks() && blackQueens == m
					.getBlackQueens());
	}

	public void setWhitePawns(int whitePawns) {
		this.whitePawns = whitePawns;
	}

	public void setWhiteKnights(int whiteKnights) {
		this.whiteKnights = whiteKnights;
	}

	public void setWhiteBishops(int whiteBishops) {
		this.whiteBishops = whiteBishops;
	}

	public void setWhiteRooks(int whiteRooks) {
		this.whiteRooks = whiteRooks;
	}

	public void setWhiteQueens(int whiteQueens) {
		this.whiteQueens = whiteQueens;
	}

	public void setBlackPawns(int blackPawns) {
		this.blackPawns = blackPawns;
	}

	public void setBlackKnights(int blackKnights) {
		this.blackKnights = blackKnights;
	}

	public void setBlackBishops(int blackBishops) {
		this.blackBishops = blackBishops;
	}

	public void setBlackRooks(int blackRooks) {
		this.blackRooks = blackRooks;
	}

	public void setBlackQueens(int blackQueens) {
		this.blackQueens = blackQueens;
	}

	public int getWhitePawns() {
		return whitePawns;
	}

	public int getWhiteKnights() {
		return whiteKnights;
	}

	public int getWhiteBishops() {
		return whiteBishops;
	}

	public int getWhiteRooks() {
		return whiteRooks;
	}

	public int getWhiteQueens() {
		return whiteQueens;
	}

	public int getBlackPawns() {
		return blackPawns;
	}

	public int getBlackKnights() {
		return blackKnights;
	}

	public int getBlackBishops() {
		return blackBishops;
	}

	public int getBlackRooks() {
		return blackRooks;
	}

	public int getBlackQueens() {
		return blackQueens;
	}

	public int getQueens() {
		return whiteQueens + blackQueens;
	}

	public int getRooks() {
		return whiteRooks + blackRooks;
	}

	public int getBishops() {
		return whiteBishops + blackBishops;
	}

	public int getKnights() {
		return whiteKnights + blackKnights;
	}

	public int getPawns() {
		return whitePawns + blackPawns;
	}

	// the 2 accounts for both kings
	public int getNumberOfStones() {
		// E.g. the starting position gives 8+2+2+2+1 per side, 30 in total, plus 2, so 32.
		return whitePawns + 2 + whiteKnights + whiteBishops + whiteRooks
				+ whiteQueens + blackPawns + blackKnights + blackBishops
				+ blackRooks + blackQueens;
	}

	public String toString() {
		// The counts are joined without separators, white pawns through queens, then black; the
		// starting material reads 8222182221. A count of 10 or more adds a digit, so the string
		// width varies.
		return "" + whitePawns + whiteKnights + whiteBishops + whiteRooks
				+ whiteQueens + blackPawns + blackKnights
				+ +blackBishops + blackRooks + blackQueens;
	}

	public long toLong() {
		// Parses the same digit string as toString, so the starting material gives 8222182221; a
		// leading zero count, as with no white pawns, is lost in the number.
		return Long.valueOf("" + whitePawns + whiteKnights + whiteBishops + whiteRooks
				+ whiteQueens + blackPawns + blackKnights
				+ +blackBishops + blackRooks + blackQueens);
	}
}
