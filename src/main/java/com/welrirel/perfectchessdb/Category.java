/*
 * Keeps one yes/no flag per entry of the fixed CATEGORIES list, sets flags from free text or
 * single names, and renders the set ones as a comma-separated list.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;

public class Category implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Array order fixes each flag's index, including in serialized objects, so reordering changes
	 * which name a stored flag means.
	 */
	public static final String[] CATEGORIES = { "Backrank weakness", "Clearance sacrifice", "Counterattack", "Decoy", "Deflection",
			"Discovered attack", "Discovered check", "Double attack", "Double check", "Drawing combinations", "Fork", "Hanging piece",
			"Instructive game", "Interference", "Kinghunt", "Overloading", "Perpetual check", "Pin", "Promotion combination",
			"Queen sacrifice", "Removal of defender", "Skewer", "Stalemate", "Surprise move", "Trapped piece", "Weakend castle", "Windmill",
			"X-Ray", "Zugzwang" };

	private boolean[] categoryFlags = new boolean[CATEGORIES.length];

	public void parse(String value)
	{
		for (int i = 0; i < CATEGORIES.length; i++)
		{
			// Matches by substring and only sets flags, never clears them, so repeated parses
			// accumulate.
			if (value.contains(CATEGORIES[i]))
				categoryFlags[i] = true;
		}
	}

	public String toString()
	{
		String category = "";
		for (int i = 0; i < CATEGORIES.length; i++)
		{
			if (categoryFlags[i])
				category += CATEGORIES[i] + ",";
		}
		// Example: Fork and Pin set give "Fork,Pin"; no flag set gives "-".
		return category.length() == 0 ? "-" : category.substring(0, category.length() - 1);
	}

	public void setCategory(String cat, Boolean triState)
	{
		// A null triState leaves the flag as it was; a name not in the list changes nothing.
		if (triState != null)
		{
			for (int i = 0; i < CATEGORIES.length; i++)
			{
				if (cat.equals(CATEGORIES[i]))
					categoryFlags[i] = triState;
			}
		}
	}

	public boolean hasCategory(String cat)
	{
		for (int i = 0; i < CATEGORIES.length; i++)
		{
			if (CATEGORIES[i].equals(cat))
				return categoryFlags[i];
		}
		// Names not in the list report false.
		return false;
	}
}
