/*
 * Holds a message and the line number where a PGN problem was found; both are fixed at
 * construction and read through getters.
 */
package com.welrirel.perfectchessdb.databases.pgn;

/**
 * A problem found while reading PGN, with the line where it was found.
 */
public class PGNSyntaxError
{
	private final String message;
	private final int line;

	public PGNSyntaxError(String message, int line)
	{
		this.message = message;
		this.line = line;
	}

	public String getMessage()
	{
		return message;
	}

	public int getLine()
	{
		return line;
	}
}
