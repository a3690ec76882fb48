/*
 * Receives PGN syntax problems as either errors or warnings, each carried as a PGNSyntaxError.
 */
package com.welrirel.perfectchessdb.databases.pgn;

public interface PGNErrorHandler
{
	void handleError(PGNSyntaxError error);
	void handleWarning(PGNSyntaxError warning);
}
