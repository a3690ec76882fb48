/*
 * Captures System.out, logs four messages, both plain and with an exception, at every level
 * setting through a ConsoleLogger, and checks which ones reached the console.
 */
package com.welrirel.perfectchessdb.logging;

import static org.junit.Assert.*;

import com.welrirel.perfectchessdb.logging.ILogger.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class LoggerTest {
	@After
	public void reset() {
		// Logger is a shared instance, so the level is put back for later tests.
		Logger.getInstance().setLogLevel(LogLevel.INFO);
	}

	@Test
	public void levelFiltersWhatReachesConsole() {
		Logger log = Logger.getInstance();
		log.setLogger(new ConsoleLogger());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		Exception ex = new Exception("boom");
		try {
			for (LogLevel l : LogLevel.values()) {
				log.setLogLevel(l);
				// Each message is the level setting plus a letter for the call, so every line in
				// the output can be traced to one call.
				log.d(l + "d"); log.i(l + "i"); log.w(l + "w"); log.e(l + "e");
				log.d(l + "D", ex); log.i(l + "I", ex); log.w(l + "W", ex); log.e(l + "E", ex);
			}
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s, s.matches("(?s)\\d+: DEBUGd\n.*"));
		// A message passes when its level is at least the set level.
		for (LogLevel l : LogLevel.values())
			for (int m = 0; m < 4; m++) {
				String msg = "" + l + "diwe".charAt(m);
				// The letters d, i, w, e are compared by position with the level's ordinal: at the
				// level with ordinal 2, only the w and e messages show.
				boolean shown = m >= l.ordinal();
				assertEquals(msg, shown, s.contains(": " + msg + "\n"));
				msg = "" + l + "DIWE".charAt(m);
				// A message logged with an exception is followed on the next line by the
				// exception's text.
				assertEquals(msg, shown, s.contains(": " + msg + "\njava.lang.Exception: boom"));
			}
	}
}
