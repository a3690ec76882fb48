/*
 * Decides whether a square, or the square of side's king, is attacked by the other player's pieces
 * on a Position. Each test scans the board for one kind of enemy piece and traces its reach to the
 * target: queens and rooks along the target's row and column, queens and bishops along the four
 * diagonals from the piece, knights by their eight jumps, and pawns by their two capture squares
 * plus an en passant case. Both public methods run the tests in that order and stop at the first
 * hit. Nothing is kept between calls.
 */
package com.welrirel.perfectchessdb;

public class CheckChecker
{
	// Diese Klasse überprüft, ob der König im aktuellen Stellungsobjekt im Schach steht.
	public static boolean isKingAttacked(Position pos, int side)
	{
		// The king's own square is the target; attackers come from Chess.otherPlayer(side).
		int kingSqi = pos.findKing(side);
		boolean attacked = isSquareAttackedOrthogonally(pos, side, kingSqi);
		if (!attacked)
		{
			attacked = isSquareAttackedDiagonally(pos, side, kingSqi);
			if (!attacked)
			{
				attacked = isSquareAttackedByKnight(pos, side, kingSqi);
				if (!attacked)
				{
					attacked = isSquareAttackedByPawn(pos, side, kingSqi);
				}
			}
		}
		return attacked;
	}
	
	/**
	 * Same chain as isKingAttacked for any square; each test only checks squares between attacker
	 * and target for blockers.
	 */
	public static boolean isSquareAttacked(Position pos, int side, int sqi)
	{
		boolean attacked = isSquareAttackedOrthogonally(pos, side, sqi);
		if (!attacked)
		{
			attacked = isSquareAttackedDiagonally(pos, side, sqi);
			if (!attacked)
			{
				attacked = isSquareAttackedByKnight(pos, side, sqi);
				if (!attacked)
				{
					attacked = isSquareAttackedByPawn(pos, side, sqi);
				}
			}
		}
		return attacked;
	}

	// Funktion zum Überprüfen auf senkrechte und waagerechte Gefahr für ein Feld
	private static boolean isSquareAttackedOrthogonally(Position pos, int side, int squareSqi)
	{
		boolean isSquareAttacked = false;
		int col = Chess.sqiToCol(squareSqi);
		int row = Chess.sqiToRow(squareSqi);
		// Figurcodes: 4 = Dame, 3 = Turm
		int enemyQueen = Chess.pieceToStone(4, Chess.otherPlayer(side));
		int enemyRook = Chess.pieceToStone(3, Chess.otherPlayer(side));

		// Wir überprüfen das Feld auf senkrechte Gefahr durch Dame oder Turm 
		// (beachten allerdings dabei alle anderen auf dem Feld vorhandenen Spielfiguren).
		for (int y = 0; y < 8; y++)
		{
			// Walks the target's column; an enemy queen or rook there attacks unless a stone sits
			// strictly between it and the target.
			int sqi = Chess.coorToSqi(col, y);
			int stone = pos.getStone(sqi);
			if (stone == enemyQueen || stone == enemyRook)
			{
				if (y < row)
				{
					boolean foundBlockingPiece = false;
					// Attacker below the target row: rows y+1 to row-1 must be empty.
					for (int i = y + 1; i < row; i++)
					{
						if (pos.getStone(col, i) != 0)
						{
							foundBlockingPiece = true;
							break;
						}
					}
					if (!foundBlockingPiece)
					{
						isSquareAttacked = true;
						break;
					}
				}
				else
				{
					boolean foundBlockingPiece = false;
					// When y equals row this loop is empty, so an enemy queen or rook on the
					// target square itself counts as attacking it.
					for (int i = y - 1; i > row; i--)
					{
						if (pos.getStone(col, i) != 0)
						{
							foundBlockingPiece = true;
							break;
						}
					}
					if (!foundBlockingPiece)
					{
						isSquareAttacked = true;
						break;
					}
				}
			}
		}

    	// Wir überprüfen das Feld auf waagerechte Gefahr durch Dame oder Turm 
		// (beachten allerdings dabei alle anderen auf dem Feld vorhandenen Spielfiguren).
		for (int x = 0; x < 8; x++)
		{
			// Same test along the target's row, with columns in place of rows.
			int sqi = Chess.coorToSqi(x, row);
			int stone = pos.getStone(sqi);
			if (stone == enemyQueen || stone == enemyRook)
			{
				if (x < col)
				{
					boolean foundBlockingPiece = false;
					for (int i = x + 1; i < col; i++)
					{
						if (pos.getStone(i, row) != 0)
						{
							foundBlockingPiece = true;
							break;
						}
					}
					if (!foundBlockingPiece)
					{
						isSquareAttacked = true;
						break;
					}
				}
				else
				{
					boolean foundBlockingPiece = false;
					for (int i = x - 1; i > col; i--)
					{
						if (pos.getStone(i, row) != 0)
						{
							foundBlockingPiece = true;
							break;
						}
					}
					if (!foundBlockingPiece)
					{
						isSquareAttacked = true;
						break;
					}
				}
			}
		}

		return isSquareAttacked;
	}

	// Funktion zum Überprüfen auf diagonale Gefahr für ein Feld
	private static boolean isSquareAttackedDiagonally(Position pos, int side, int squareSqi)
	{
		// Figurcodes: 4 = Dame, 2 = Läufer
		int enemyQueen = Chess.pieceToStone(4, Chess.otherPlayer(side));
		int enemyBishop = Chess.pieceToStone(2, Chess.otherPlayer(side));
        // Scans all 64 squares for an enemy queen or bishop, then casts its four diagonal rays.
        for (int sqi = 0; sqi < 64; sqi++)
        {
        	int stone = pos.getStone(sqi);
			if (stone == enemyQueen || stone == enemyBishop)
        	{
				boolean reachesSquare = false;
				int pCol = Chess.sqiToCol(sqi);
				int pRow = Chess.sqiToRow(sqi);
				// Each ray takes at most 8 steps and ends at the board edge, at the target, or at
				// the first other occupied square; the target is compared before occupancy, so a
				// piece standing on it does not block.
				for (int x = 0; x < 8; x++)
				{
					pCol++;
					pRow++;
					if (isCoordOnBoard(pCol, pRow))
					{
						if (Chess.coorToSqi(pCol, pRow) == squareSqi)
						{
							reachesSquare = true;
							break;
						}
						else if (pos.getStone(pCol, pRow) != 0)
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
				// Back to the piece's own square before the next ray.
				pCol = Chess.sqiToCol(sqi);
				pRow = Chess.sqiToRow(sqi);
				for (int x = 0; x < 8; x++)
				{
					pCol++;
					pRow--;
					if (isCoordOnBoard(pCol, pRow))
					{
						if (Chess.coorToSqi(pCol, pRow) == squareSqi)
						{
							reachesSquare = true;
							break;
						}
						else if (pos.getStone(pCol, pRow) != 0)
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
				pCol = Chess.sqiToCol(sqi);
				pRow = Chess.sqiToRow(sqi);
				for (int x = 0; x < 8; x++)
				{
					pCol--;
					pRow++;
					if (isCoordOnBoard(pCol, pRow))
					{
						if (Chess.coorToSqi(pCol, pRow) == squareSqi)
						{
							reachesSquare = true;
							break;
						}
						else if (pos.getStone(pCol, pRow) != 0)
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
				pCol = Chess.sqiToCol(sqi);
				pRow = Chess.sqiToRow(sqi);
				for (int x = 0; x < 8; x++)
				{
					pCol--;
					pRow--;
					if (isCoordOnBoard(pCol, pRow))
					{
						if (Chess.coorToSqi(pCol, pRow) == squareSqi)
						{
							reachesSquare = true;
							break;
						}
						else if (pos.getStone(pCol, pRow) != 0)
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
				if (reachesSquare)
				{
					return true;
				}
        	}
        }
		return false;
	}

	// Funktion zum Überprüfen auf Springergefahr für ein Feld
	private static boolean isSquareAttackedByKnight(Position pos, int side, int squareSqi)
	{
		// Figurcode 1 = Springer
		int enemyKnight = Chess.pieceToStone(1, Chess.otherPlayer(side));
		for (int sqi = 0; sqi < 64; sqi++)
		{
			if (pos.getStone(sqi) == enemyKnight)
			{
				int pCol = Chess.sqiToCol(sqi);
				int pRow = Chess.sqiToRow(sqi);
				// Example: a knight on col 1, row 0 reaches (0,2), (2,2) and (3,1); off-board
				// offsets fail isCoordOnBoard before any comparison.
				if (
						(isCoordOnBoard(pCol - 2, pRow + 1) && Chess.coorToSqi(pCol - 2, pRow + 1) == squareSqi) ||
						(isCoordOnBoard(pCol - 2, pRow - 1) && Chess.coorToSqi(pCol - 2, pRow - 1) == squareSqi) ||
						(isCoordOnBoard(pCol - 1, pRow + 2) && Chess.coorToSqi(pCol - 1, pRow + 2) == squareSqi) ||
						(isCoordOnBoard(pCol - 1, pRow - 2) && Chess.coorToSqi(pCol - 1, pRow - 2) == squareSqi) ||
						(isCoordOnBoard(pCol + 1, pRow + 2) && Chess.coorToSqi(pCol + 1, pRow + 2) == squareSqi) ||
						(isCoordOnBoard(pCol + 1, pRow - 2) && Chess.coorToSqi(pCol + 1, pRow - 2) == squareSqi) ||
						(isCoordOnBoard(pCol + 2, pRow + 1) && Chess.coorToSqi(pCol + 2, pRow + 1) == squareSqi) ||
						(isCoordOnBoard(pCol + 2, pRow - 1) && Chess.coorToSqi(pCol + 2, pRow - 1) == squareSqi)
					)
					return true;
			}
		}
		return false;
	}
	
	// Funktion zum Überprüfen auf Bauerngefahr für ein Feld
	private static boolean isSquareAttackedByPawn(Position pos, int side, int squareSqi)
	{
		// Steincode des gegnerischen Bauern und dessen Zugrichtung
		int stone = 5;
		// With side 1 the attacker is stone -5 capturing toward higher rows; otherwise stone 5
		// capturing toward lower rows.
		int direction = -1;
		if (side == 1)
		{
			stone = -5;
			direction = 1;
		}
		for (int sqi = 0; sqi < 64; sqi++)
		{
			if (pos.getStone(sqi) == stone)
			{
				int c = Chess.sqiToCol(sqi);
				int r = Chess.sqiToRow(sqi);
				// Example: a pawn at col 3, row 4 with direction -1 attacks (2,3) and (4,3).
				if (
						(isCoordOnBoard(c - 1, r + direction) && Chess.coorToSqi(c - 1, r + direction) == squareSqi) ||
						(isCoordOnBoard(c + 1, r + direction) && Chess.coorToSqi(c + 1, r + direction) == squareSqi)
					)
					return true;
				
				// -1 means no en passant square; a pawn beside it on the same row also counts as
				// attacking the square one step past it in direction, and the c < 7 and c > 0
				// guards keep that neighbouring column on the board.
				int sqiEP = pos.getSqiEP();
				if (
						sqiEP != -1 && (
								(c < 7 && c == Chess.sqiToCol(sqiEP) - 1 && r == Chess.sqiToRow(sqiEP) && Chess.coorToSqi(c + 1, r + direction) == squareSqi) ||
								(c > 0 && c == Chess.sqiToCol(sqiEP) + 1 && r == Chess.sqiToRow(sqiEP) && Chess.coorToSqi(c - 1, r + direction) == squareSqi)
								)
				   )
					return true;
			}
		}
		return false;
	}
	
	private static boolean isCoordOnBoard(int col, int row)
	{
		// Valid coordinates run from 0 to 7 on both axes.
		return col >= 0 && col <= 7 && row >= 0 && row <= 7;
	}
}
