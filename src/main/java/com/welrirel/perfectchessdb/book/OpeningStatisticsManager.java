/*
 * Lazily creates one shared manager that loads the book from books/statistics_big.bst on the first
 * getInstance; if loading throws, the trace is printed and getReferenceStatistics returns null.
 */
package com.welrirel.perfectchessdb.book;

public class OpeningStatisticsManager {
	private static OpeningStatisticsManager instance = null; 
	private OpeningStatistics referenceStatistics = null;

	private OpeningStatisticsManager() {
		try {
			referenceStatistics = OpeningStatistics.loadFromFile("books/statistics_big.bst");
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	public static OpeningStatisticsManager getInstance() {
		if (instance == null) instance = new OpeningStatisticsManager();
		return instance;
	}

	public OpeningStatistics getReferenceStatistics() {
		return referenceStatistics;
	}
}
