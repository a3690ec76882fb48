package com.welrirel.perfectchessdb;

public interface IProgressNotifier {

	/**
	 * Called with the completion as a percentage.
	 */
	boolean madeProgress(int percent);
	
}
