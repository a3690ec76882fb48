/*
 * Read-only result for one book position: number of games, average Elo and the white and black win
 * percentages, as decoded by OpeningStatistics.getStatistic.
 */
package com.welrirel.perfectchessdb.book;

import java.io.Serializable;

public class Statistic implements Serializable {
	private static final long serialVersionUID = 9109289258363756520L;
	private int counter = 0;
	private short elo = 0;
	private byte whiteWins = 0;//percentage, so 48% means 48
	private byte blackWins = 0;//percentage, so 48% means 48
	
	public Statistic(int counter, short elo, byte whiteWins, byte blackWins) {
		super();
		this.counter = counter;
		this.elo = elo;
		this.whiteWins = whiteWins;
		this.blackWins = blackWins;
	}
	public int getCounter() {
		return counter;
	}
	public short getElo() {
		return elo;
	}
	public byte getAverageWhiteResult() {
		return whiteWins;
	}
	public byte getAverageBlackResult() {
		return blackWins;
	}
	public byte getAverageDrawResult() {
		// Draws are the remainder, e.g. 48 for white and 30 for black gives 22.
		return (byte) (100 - whiteWins - blackWins);
	}
}
