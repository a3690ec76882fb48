package com.welrirel.perfectchessdb.logging;

/**
 * Each level has a plain variant and one that appends an exception's stack trace. Implementations
 * print whatever reaches them.
 */
public interface ILogger
{
	/* Allowed log levels */
	public enum LogLevel {DEBUG, INFO, WARN, ERROR}
	
	/**
	 * Set the log level
	 * @param level
	 */
	public void setLogLevel(LogLevel level);
	
	/**
	 * Write a debugging entry
	 * @param s
	 */
	public void d(String s);
	
	/**
	 * Write a information entry
	 * @param s
	 */
	public void i(String s);

	/**
	 * Write a warning entry
	 * @param s
	 */
	public void w(String s);

	/**
	 * Write an error entry
	 * @param s
	 */
	public void e(String s);


	/**
	 * Write a information entry
	 * @param s
	 */
	public void i(String s, Exception e);

	/**
	 * Write a warning entry
	 * @param s
	 */
	public void w(String s, Exception e);

	/**
	 * Write an error entry
	 * @param s
	 */
	public void e(String s, Exception e);
	
	/**
	 * Write a debugging entry
	 * @param s
	 */
	public void d(String s, Exception e);
}
