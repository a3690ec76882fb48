package com.welrirel.perfectchessdb;

public interface IProgressNotifier {

	/**
	 * Called with the work done since the last call, in the caller's units (games, bytes).
	 * Returns true to cancel.
	 */
	boolean madeProgress(int units);
	
}
