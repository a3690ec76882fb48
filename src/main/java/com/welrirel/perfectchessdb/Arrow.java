/*
 * Holds an immutable arrow as two square numbers and a colour number; being Serializable, it can
 * be stored along with serialized objects that refer to it.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;

/**
 * A coloured arrow drawn from one square to another.
 */
public class Arrow implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int from;
	public final int to;
	public final int color;

	public Arrow(int from, int to, int color) {
		this.from = from;
		this.to = to;
		this.color = color;
	}
}
