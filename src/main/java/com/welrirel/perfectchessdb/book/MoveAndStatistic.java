/*
 * Holds one candidate move together with its text form and the opening Statistic for it; all three
 * are set once in the constructor and only read afterwards.
 */
package com.welrirel.perfectchessdb.book;

import com.welrirel.perfectchessdb.Move;

public class MoveAndStatistic {
	private final Move move;
	private final String moveStr;
	private final Statistic statistic;

	public MoveAndStatistic(Move move, String moveStr, Statistic statistic) {
		this.move = move;
		this.moveStr = moveStr;
		this.statistic = statistic;
	}

	public Move getMove() {
		return move;
	}
	public String getMoveStr() {
		return moveStr;
	}
	public Statistic getStatistic() {
		return statistic;
	}
}
