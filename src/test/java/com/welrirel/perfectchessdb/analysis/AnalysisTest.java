/*
 * Runs Analysis with a real UCI engine over short games and checks what it writes into the game
 * tree. Expected marks are ?? on the blunder, a "Best line" side line from the position before it,
 * numeric evaluations in post-comments, and a "Refutation" line. play fills the game and starts
 * the engine. tearDown quits the engine and calls UCIEngineTest.assertEnginesEnd, and the timeouts
 * bound each engine run.
 */
package com.welrirel.perfectchessdb.analysis;

import static org.junit.Assert.*;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.Node;
import com.welrirel.perfectchessdb.engine.UCIEngine;
import com.welrirel.perfectchessdb.engine.UCIEngineTest;

import org.junit.After;
import org.junit.Test;

public class AnalysisTest {
	static final String FOOLS_MATE = "f2f3 e7e5 g2g4 d8h4";
	private UCIEngine engine = new UCIEngine("/usr/games/stockfish");
	private Game game = new Game();
	private String[] played;

	private Analysis play(String moves) throws Exception {
		// played keeps the moves so that bestLine can confirm the main line was left unchanged.
		played = moves.split(" ");
		for (String m : played) game.doMove(m, true);
		engine.start();
		return new Analysis(engine);
	}

	@After
	public void tearDown() throws Exception {
		engine.quit();
		UCIEngineTest.assertEnginesEnd();
	}

	private Node ply(int ply) {
		game.gotoMainLinePly(ply);
		return game.getCurNode();
	}

	/** The main line is kept, the blunder gets ?? and the best line branches off before it. */
	private Node bestLine(int blunder) {
		for (int i = 1; i <= played.length; i++)
			assertEquals(played[i - 1], ply(i).getMove().getStartEndSquareString());
		assertTrue(ply(blunder).getNags().contains((short) 4));
		// Child 0 of the node before the blunder is the played move, and child 1 is the added best
		// line.
		Node best = ply(blunder - 1).rightNodes.get(1);
		assertEquals("Best line", best.getPreComment());
		assertNotEquals(played[blunder - 1], best.getMove().getStartEndSquareString());
		return best;
	}

	@Test(timeout = 120000)
	public void analyzeGameMarksBlunderAndAddsBestLine() throws Exception {
		// 2.g4?? allows 2...Qh4 mate.
		play(FOOLS_MATE).analyzeGame(null, game, 200, 2);
		// parseDouble throws unless the comment is a number, so this asserts that the reply inside
		// the best line carries an evaluation.
		Double.parseDouble(bestLine(3).rightNodes.get(0).getPostComment());
		// The mate score before 2...Qh4 marks that move as winning for Black.
		assertTrue(ply(4).getNags().contains((short) 19));
	}

	@Test(timeout = 60000)
	public void analyzeGameWithDepthOneAddsBestMoveOnly() throws Exception {
		// With depth 1 only the best move is added, with no continuation under it.
		play(FOOLS_MATE).analyzeGame(null, game, 200, 1);
		Node best = bestLine(3);
		Double.parseDouble(best.getPostComment());
		assertTrue(best.rightNodes.isEmpty());
	}

	@Test(timeout = 120000)
	public void analyzeBlundersAddsBestLineAndRefutation() throws Exception {
		// 3...Nf6?? allows 4.Qxf7 mate.
		play("e2e4 e7e5 d1h5 b8c6 f1c4 g8f6 h5f7").analyzeBlunders(null, game, 200, 2, 20, 8);
		Node best = bestLine(6);
		Double.parseDouble(best.getPostComment());
		Double.parseDouble(best.rightNodes.get(0).getPostComment());
		Node blunder = ply(6);
		// A mate found after the blunder is stored in its post-comment as the value of
		// UCIEngine.MATE.
		assertEquals("" + UCIEngine.MATE, blunder.getPostComment());
		// The blunder also receives NAG 18.
		assertTrue(blunder.getNags().contains((short) 18));
		// The refutation is added as the second child after the blunder and starts with the mating
		// reply.
		Node refutation = blunder.rightNodes.get(1);
		assertEquals("Refutation", refutation.getPreComment());
		assertEquals("h5f7", refutation.getMove().getStartEndSquareString());
		assertEquals("" + UCIEngine.MATE, ply(7).getPostComment());
	}

	@Test(timeout = 60000)
	public void notifierCancelsAfterFirstPly() throws Exception {
		int[] calls = {0};
		// The notifier returns true on its first call. Analysis stops after ply 1, the only ply
		// that gets an evaluation.
		play(FOOLS_MATE).analyzeBlunders(p -> ++calls[0] > 0, game, 200, 2, 20, 8);
		assertEquals(1, calls[0]);
		assertNotEquals("", ply(1).getPostComment());
		assertEquals("", ply(2).getPostComment());
	}
}
