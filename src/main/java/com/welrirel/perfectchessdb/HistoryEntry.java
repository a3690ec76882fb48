/*
 * Serializable record of a database path, game index and day.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;

public class HistoryEntry implements Serializable{
	private static final long serialVersionUID = 1L;
	String dbPath;
	int index;
	String date;
}
