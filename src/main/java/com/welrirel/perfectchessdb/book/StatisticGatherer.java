/*
 * Accumulates results and Elo for one position while a book is built, then reports the truncated
 * averages that are written to the file.
 */
package com.welrirel.perfectchessdb.book;

public class StatisticGatherer {
	private int counter = 0;
	private long elo = 0;
	private int whiteWins = 0;
	private int blackWins = 0;
	
	public void add(int result, int elo) {
		++counter;
		if (result == 0)
			++whiteWins;
		else if (result == 2)
			++blackWins;
		this.elo += elo;
	}
	
	public int getCounter() {
		return counter;
	}
	public byte getAverageWhiteResult() {
		// The cast truncates, e.g. 2 white wins in 3 games gives 66.
		return (byte)((double)whiteWins / counter * 100);
	}
	public byte getAverageBlackResult() {
		return (byte)((double)blackWins / counter * 100);
	}
	public short getAverageELO() {
		return (short) (counter == 0 ? 0 : elo / counter);
	}
}
