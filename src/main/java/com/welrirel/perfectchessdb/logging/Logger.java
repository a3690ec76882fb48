/*
 * Provides one lazily created Logger that filters entries by level and forwards the ones that pass
 * to a delegate ILogger given through setLogger. The delegate starts as null, so setLogger must be
 * called before any entry passes the filter. With DEBUG every entry passes; INFO drops d; WARN
 * drops d and i; ERROR passes only e. Entries from e are always forwarded, whatever the level.
 */
package com.welrirel.perfectchessdb.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger implements ILogger
{
	private static Logger instance = null;
	private ILogger logger;
	/**
	 * The default INFO level drops all d entries until setLogLevel(DEBUG) is called.
	 */
	LogLevel level = LogLevel.INFO;
	
	public static Logger getInstance()
	{
		if(instance==null)
			instance = new Logger();
		return instance;
	}

	@Override
	public void setLogLevel(LogLevel level)
	{
		this.level = level;
		
	}
	
	public void setLogger(ILogger logger)
	{
		this.logger=logger;
	}
	
	@Override
	public void d(String s)
	{
		if(level==LogLevel.DEBUG)
			logger.d(s);
	}

	@Override
	public void i(String s)
	{
		if(level==LogLevel.INFO || level==LogLevel.DEBUG)
			logger.i(s);
	}
	
	@Override
	public void w(String s)
	{
		if(level==LogLevel.WARN || level==LogLevel.INFO || level==LogLevel.DEBUG)
			logger.w(s);
	}
	
	@Override
	public void e(String s)
	{
		logger.e(s);
	}

	@Override
	public void i(String s, Exception e)
	{
		if(level==LogLevel.INFO || level==LogLevel.DEBUG)
			logger.i(s,e);
	}
	
	@Override
	public void w(String s, Exception e)
	{
		if(level==LogLevel.WARN || level==LogLevel.INFO || level==LogLevel.DEBUG)
			logger.w(s,e);
	}
	
	@Override
	public void e(String s, Exception e)
	{
		logger.e(s,e);
	}
	
	@Override
	public void d(String s, Exception e)
	{
		if(level==LogLevel.DEBUG)
			logger.d(s,e);
	}
	
	public String getTime()
	{
		// Milliseconds since the epoch as a plain decimal string.
		return ""+System.currentTimeMillis();
	}
	
	public String getStackTrace(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The trace is printed into the StringWriter so that it can be returned as text instead of
		// going to a console.
		e.printStackTrace(pw);
		return sw.toString();
	}
	
}
