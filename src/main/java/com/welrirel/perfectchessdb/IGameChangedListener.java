/*
 * Callback that reports which kind of change a game underwent.
 */
package com.welrirel.perfectchessdb;

public interface IGameChangedListener {

	public enum Type {
		POSITION_CHANGED,
		FORWARD,
		MODEL_CHANGED,
		MODEL_CHANGED_FORWARD,
		COMMENTS_CHANGED
	}
	
	public void changed(Type type);
}
