/*
 * Runs a real UCI engine from the fixed PATH. start wires an observer that puts every table of
 * analysis rows onto a blocking queue, and await takes tables off that queue until one meets a
 * condition. After each test, quit stops the engine and fails if any child process or thread whose
 * class name ends in ReadThread is still alive. The tests cover timed analysis, infinite analysis
 * with extra lines, repeated stops, and the raw UciProcessIO.
 */
package com.welrirel.perfectchessdb.engine;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;

public class UCIEngineTest {
	static final String PATH = "/usr/games/stockfish";
	private UCIEngine engine;
	/**
	 * One table per observer update, one row per line; as the assertions read them, column 0 holds
	 * the score ("#1" for mate in one) and column 1 the line in figurine notation.
	 */
	private final BlockingQueue<String[][]> rows = new LinkedBlockingQueue<>();

	private UCIEngine start() throws Exception {
		engine = new UCIEngine(PATH);
		engine.start();
		// The observer is added after start, so updates sent before it are not seen; the queue is
		// unbounded.
		engine.addObserver((o, arg) -> rows.add((String[][]) arg));
		return engine;
	}

	/** Ends the engine and checks that no engine process or read thread is left. */
	@After
	public void quit() throws Exception {
		if (engine != null) engine.quit();
		assertEnginesEnd();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!t.getClass().getName().endsWith("ReadThread")) continue;
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}

	/**
	 * Waits up to 5 seconds for each child process and kills any that is still running, so later
	 * tests start clean, then fails if one had to be killed.
	 */
	public static void assertEnginesEnd() throws Exception {
		boolean ended = true;
		for (ProcessHandle p : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
			try {
				p.onExit().get(5, TimeUnit.SECONDS);
			} catch (java.util.concurrent.TimeoutException e) {
				ended = false;
				p.destroyForcibly();
			}
		}
		assertTrue("engine process left running", ended);
	}

	private String[][] await(Predicate<String[][]> p) throws InterruptedException {
		String[][] r;
		// Blocks and throws away tables until one passes the predicate; only the test timeouts
		// bound the wait.
		do r = rows.take(); while (!p.test(r));
		return r;
	}

	@Test(timeout = 30000)
	public void analyzePositionGivesBestMoveAndWhiteScore() throws Exception {
		start();
		assertNotEquals("Engine", engine.getName());
		BestMoveWithEvaluation b = engine.analyzePosition("k7/8/8/3q4/8/8/8/K2R4 w - - 0 1", 300, true);
		assertEquals("d1d5", b.move);
		assertTrue("" + b.eval, b.eval > 3);
		b = engine.analyzePosition("k2r4/8/8/8/3Q4/8/8/K7 b - - 0 1", 300, false);
		assertEquals("d8d4", b.move);
		// Scores are from White's side: Black winning the queen scores below -3.
		assertTrue(b.eval < -3);
		// White mates in 2 ("score mate 2"), then Black is mated in 1 ("score mate -1").
		b = engine.analyzePosition("k7/8/2K5/8/8/8/8/7R w - - 0 1", 300, true);
		assertEquals(UCIEngine.MATE, b.eval, 0);
		b = engine.analyzePosition("k7/2K5/8/8/8/8/8/1R6 b - - 0 1", 300, false);
		assertEquals("a8a7", b.move);
		assertEquals(UCIEngine.MATE, b.eval, 0);
		// After a timed analysis started with nothing running, no analysis is left running.
		assertFalse(engine.isAnalysisRunning());
	}

	@Test(timeout = 60000)
	public void infiniteAnalysisReachesObservers() throws Exception {
		start();
		engine.startAnalysis("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1", true);
		// Ra8 mates at once, so the score reads "#1".
		String[][] r = await(x -> x[0][1] != null);
		assertEquals("#1", r[0][0]);
		assertEquals("\u2656a8", r[0][1]);

		// Two rooks can take on d1: the figurine line names the rook's file.
		String fen = "7k/pp4pp/2n5/8/7K/8/8/R2q3R w - - 0 1";
		engine.startAnalysis(fen, true);
		r = await(x -> x[0][1] != null && x[0][1].contains("d1"));
		assertTrue(r[0][1], r[0][1].matches("\u2656[ah]xd1( .*)?"));
		assertTrue(Double.parseDouble(r[0][0]) > 1);
		assertNotNull(r[0][2]);
		assertNotNull(r[0][3]);
		// getCurrentLine keeps coordinate notation ("a1d1"), unlike the figurine rows.
		assertTrue(engine.getCurrentLine().trim().matches("[ah]1d1( .*)?"));

		engine.addLine();
		// After addLine the tables have two rows whose lines differ; removeLine brings them back
		// to one row.
		r = await(x -> x.length == 2 && x[1][1] != null);
		assertNotEquals(r[0][1], r[1][1]);
		engine.removeLine();
		await(x -> x.length == 1 && x[0][1] != null);

		// The running analysis goes on after the best move, with Black to move.
		assertEquals("d1", engine.analyzePosition(fen, 300, true).move.substring(2));
		assertTrue(engine.isAnalysisRunning());
		// Drops tables queued before the best move was played, so the next match comes from the
		// new position.
		rows.clear();
		r = await(x -> x[0][1] != null && !x[0][1].startsWith("\u2656"));
		assertTrue(Double.parseDouble(r[0][0]) > 1);
		assertTrue(engine.getCurrentLine().trim().matches("[a-h][678].*"));

		engine.stopAnalysis();
		assertFalse(engine.isAnalysisRunning());
	}

	@Test(timeout = 60000)
	public void stopRightAfterStartGetsReadyokAtOnce() throws Exception {
		start();
		// The read thread starts polling at once; it must not take the readyok that stop waits for.
		for (int i = 0; i < 20; i++) {
			engine.startAnalysis("7k/pp4pp/2n5/8/7K/8/8/R2q3R w - - 0 1", true);
			long t = System.currentTimeMillis();
			engine.stopAnalysis();
			// Each stop must return within 5 seconds.
			assertTrue("stop " + i + " stalled", System.currentTimeMillis() - t < 5000);
		}
	}

	@Test(timeout = 30000)
	public void processIOStartsTalksAndShutsDown() throws Exception {
		UciProcessIO io = new UciProcessIO();
		try {
			io.initialize("/nonexistent/engine");
			fail();
		} catch (Exception e) {
			// A missing executable fails with an IOException as the cause and leaves nothing
			// alive.
			assertTrue(e.getCause() instanceof java.io.IOException);
		}
		assertFalse(io.isAlive());
		io.initialize(PATH);
		assertTrue(io.isAlive());
		assertTrue(io.writeLine("uci"));
		String line;
		// readLine can give null while no output has arrived, so the loop polls until "uciok".
		do line = io.readLine(); while (line == null || !line.equals("uciok"));
		io.shutDown();
		assertFalse(io.isAlive());
		// After shutDown, readLine gives null.
		assertNull(io.readLine());
		assertEnginesEnd();
	}
}
