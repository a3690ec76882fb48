/*
 * Prints each log entry to standard output as the getTime timestamp, a colon and the message. The
 * overloads that take an exception add a newline and the stack trace text from getStackTrace.
 * Every level uses the same format, so any level filtering has to happen in Logger before it
 * forwards an entry here.
 */
package com.welrirel.perfectchessdb.logging;

public class ConsoleLogger extends Logger
{
	@Override
	public void d(String s)
	{
		System.out.println(getTime() +": " + s);
	}

	@Override
	public void i(String s)
	{
		System.out.println(getTime() + ": " + s);
	}
	
	@Override
	public void w(String s)
	{
		System.out.println(getTime() + ": " + s);
	}
	
	@Override
	public void e(String s)
	{
		System.out.println(getTime() + ": " + s);
	}
	
	@Override
	public void i(String s, Exception e)
	{
		System.out.println(getTime() + ": " + s + "\n" + getStackTrace(e));
	}
	
	@Override
	public void w(String s, Exception e)
	{
		System.out.println(getTime() + ": " + s + "\n" + getStackTrace(e));
	}
	
	@Override
	public void e(String s, Exception e)
	{
		System.out.println(getTime() + ": " + s + "\n" + getStackTrace(e));
	}
	
	@Override
	public void d(String s, Exception e)
	{
		System.out.println(getTime() + ": " + s + "\n" + getStackTrace(e));
	}
	
	
	
}
