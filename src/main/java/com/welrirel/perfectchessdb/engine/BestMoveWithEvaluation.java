/*
 * Carries a best move and its evaluation in pawns from White's side, with move null when none is
 * set.
 */
package com.welrirel.perfectchessdb.engine;

public class BestMoveWithEvaluation
{
	public String	move;

	public Double	eval;

	public BestMoveWithEvaluation()
	{
		eval = 0.;
		move = null;
	}

	public BestMoveWithEvaluation(Double eval)
	{
		this.eval = eval;
		this.move = null;
	}
}
