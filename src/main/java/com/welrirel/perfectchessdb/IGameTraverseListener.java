/*
 * Receives traverse events: each move, plus each variation's start and end.
 */
package com.welrirel.perfectchessdb;

public interface IGameTraverseListener {
	public void notifyMove(Node node);
	public void notifyLineStart();
	public void notifyLineEnd();
}
