package com.welrirel.perfectchessdb.search;

import java.io.Serializable;

/**
 * Holds a start and an optional end, with -1 marking an unset value. toString writes both in base
 * 36; for example, start 40 and end 75 give "14-23".
 */
public class Range implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public int start = -1;
	public int end = -1;
	
	public Range(int s)
	{
		start=s;
	}
	
	@Override
	public String toString()
	{
		String str=""+Integer.toString(start,36);
		if(end!=-1)
			str+="-"+Integer.toString(end,36);
		return str;
	}
	
	
}
