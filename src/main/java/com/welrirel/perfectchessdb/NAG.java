/*
 * Maps a NAG code to its display symbol by indexing SYMBOLS with the code.
 */
package com.welrirel.perfectchessdb;

/**
 * Symbols of the numeric annotation glyphs of PGN.
 */
public class NAG {

	private static final String[] SYMBOLS = {"", "!", "?", "!!", "??", "!?", "?!", "\u25A1", "\u25A1", "",
		"=", "=", "=", "\u221E", "\u2A72", "\u2A71", "\u00B1", "\u2213", "+-", "-+"};

	/** The usual symbol of a NAG code, "$" and the code where there is none. */
	public static String getShortString(short nag) {
		// Codes outside 1-19 and codes whose entry is empty, such as 9, fall back to the "$9"
		// form.
		if (nag > 0 && nag < SYMBOLS.length && SYMBOLS[nag].length() > 0) {
			return SYMBOLS[nag];
		}
		return "$" + nag;
	}
}
