/*
 * Tests for Game, the move tree built over Position. The play helper builds a game from an
 * optional FEN tag and a list of from-to moves. Each test then navigates with goBack, goForward,
 * gotoStart and similar calls. It adds side lines, NAGs, comments, arrows and square colors, and
 * checks the rendered notation string. Every edit applies at the current node, so the order of
 * navigation calls decides where each move or mark lands.
 */
package com.welrirel.perfectchessdb;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class GameTest {
	/**
	 * A null fen keeps the default start position. Otherwise the FEN tag is set before any move,
	 * so every move is played from that position.
	 */
	static Game play(String fen, String... uci) {
		Game g = new Game();
		if (fen != null)
			g.setTag(GameInfo.TAG_FEN, fen);
		for (String m : uci)
			g.doMove(m, true);
		return g;
	}

	@Test
	public void notationWithVariationCommentAndNags() {
		Game g = play(null, "e2e4", "e7e5", "g1f3");
		g.goBack();
		g.doMove("f1c4", false);
		g.addNag(5);
		g.setPostMoveComment("{sharp}");
		g.goBack();
		// goForward(0) returns to the first child, the main-line Nf3. Nc6 therefore continues the
		// main line, not the Bc4 branch.
		g.goForward(0);
		g.doMove("b8c6", true);
		// Adding 1 and then 2 keeps only the later move sign, as the expected "?" shows. 14 adds a
		// separate evaluation sign after it.
		g.addNag(1);
		g.addNag(2);
		g.addNag(14);
		assertEquals("1. e4 e5 2. Nf3 (2. Bc4!? {sharp} ) Nc6?\u2A72 ", g.getNotation(false, true));
		assertEquals("1. e4 e5 2. \u2658f3 (2. \u2657c4!? {sharp} ) \u2658c6?\u2A72 ", g.getNotation(true, true));
		assertTrue(g.hasVariations() && g.hasComments() && g.hasSymbols());
		// Five nodes are counted: e4, e5, Nf3, Bc4 and Nc6. The root is not among them.
		assertEquals(5, g.getNumberOfNodes());
		// Entries follow notation order, so index 3 is Bc4. Its length covers the move number, the
		// move and its sign, but not the comment.
		NodeInfo bc4 = g.getNodeInfoList().get(3);
		assertEquals("2. Bc4!?".length(), bc4.getLength());
		bc4.executeAction(g);
		assertEquals("f1c4", g.getLastMove().getStartEndSquareString());
	}

	@Test
	public void sanDisambiguationPromotionAndMate() {
		// Both knights reach d2, so the file is added (Nbd2). Both rooks on the a-file reach a2,
		// so the rank is added (R1a2).
		Game g = play("4k3/8/8/8/8/R7/8/RN2KN2 w - - 0 1", "b1d2", "e8d7", "a1a2");
		assertEquals("1. Nbd2 Kd7 2. R1a2 ", g.getNotation(false, true));
		g = play("4k3/P7/8/8/8/8/8/4K3 w - - 0 2", "a7a8q");
		g.goBack();
		// Promotion field 1 gives a knight, stored on a8 as stone -1. It becomes a side line next
		// to the existing a8=Q.
		g.doMove(Move.create(-5, 48, 56, 1).toShort());
		assertEquals(-1, g.getPosition().getStone(56));
		assertEquals("2. a8=Q+ (2. a8=N ) ", g.getNotation(false, true));
		// With Black to move at move 7, the notation opens with "7...".
		g = play("4k3/8/8/8/8/8/8/4K2R b K - 0 7", "e8d8");
		assertEquals("7... Kd8 ", g.getNotation(false, true));
		g = play(null, "f2f3", "e7e5", "g2g4", "d8h4");
		assertTrue(g.getNotation(true, true).endsWith(" \u2655h4# "));
	}

	@Test
	public void gameStates() {
		// After seven plies the start position has occurred twice, at plies 0 and 4. The eighth
		// ply brings the third occurrence.
		Game g = play(null, "g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
		assertEquals(Game.State.ONGOING, g.getGameState());
		g.doMove("f6g8", true);
		assertEquals(Game.State.DRAW_BY_REPETITION, g.getGameState());
		assertEquals(Game.State.CHECKMATE, play(null, "f2f3", "e7e5", "g2g4", "d8h4").getGameState());
		assertEquals(Game.State.STALEMATE, play("7k/5Q2/8/6K1/8/8/8/8 w - - 0 1", "g5g6").getGameState());
		// The white king takes the lone queen, leaving two bare kings.
		assertEquals(Game.State.DRAW_BY_INSUFFICIENT_MATERIAL,
			play("4k3/8/8/8/8/8/3q4/4K3 w - - 0 1", "e1d2").getGameState());
	}

	@Test
	public void copiedInfoKeepsCategory() {
		GameInfo info = new GameInfo();
		info.setTag(GameInfo.TAG_CATEGORY, "Fork,Pin");
		GameInfo copy = new GameInfo(info);
		assertEquals("Fork,Pin", copy.getTag(GameInfo.TAG_CATEGORY));
		// Removing a category from the copy rewrites only the copy's comma list; the original
		// keeps both entries.
		copy.setCategory("Pin", false);
		assertEquals("Fork", copy.getTag(GameInfo.TAG_CATEGORY, ""));
		assertEquals("Fork,Pin", info.getTag(GameInfo.TAG_CATEGORY));
	}

	@Test
	public void promoteAndDeleteLines() {
		Game g = play(null, "e2e4", "e7e5");
		g.gotoStart();
		g.doMove("d2d4", true);
		g.doMove("d7d5", true);
		g.gotoStart();
		g.doMove("d2d4", true);
		// Playing d2d4 again from the start reuses the existing node, so the count stays at four.
		assertEquals(4, g.getNumberOfNodes());
		g.goForward();
		g.promoteVariation();
		assertEquals(0, g.getCurrentPly());
		assertEquals("1. d4 (1. e4 e5 ) d5 ", g.getNotation(false, true));
		// After promotion, e2-e4 is line index 1 at the start position.
		assertEquals(1, g.getLineForMove(Move.create(-5, 12, 28)));
		// goForward(1) enters the e4 side line, and deleting it leaves only d4 d5.
		g.goForward(1);
		g.deleteCurrentLine();
		assertEquals("1. d4 d5 ", g.getNotation(false, true));
		g.gotoMainLinePly(1);
		// The position after 1.d4 becomes the start and is stored as the FEN tag, leaving one ply.
		g.deleteAllPreviousMoves();
		assertEquals(g.getStartPosition().getFEN(), g.getInfo().getFEN());
		assertEquals(1, g.getNumOfPlies());
		g.gotoEnd();
		// On the only remaining line, deleting from its end leaves no moves at all.
		g.deleteCurrentLine();
		assertEquals("", g.getNotation(false, true));
	}

	@Test
	public void junctionsByPly() {
		Game g = play(null, "e2e4", "e7e5");
		g.goBack();
		g.doMove("c7c5", true);
		g.doMove("g1f3", true);
		g.gotoLastJunction(1);
		assertEquals(1, g.getCurrentPly());
		g.doMove("g1f3", true);
		g.gotoLastJunction(0);
		assertEquals(0, g.getCurrentPly());
	}

	@Test
	public void annotationsReplaceAndToggle() {
		Game g = play(null, "e2e4");
		g.addNag(1);
		g.addNag(4);
		g.addNag(16);
		g.addNag(18);
		// The move sign 1 is replaced by 4, and the evaluation sign 16 by 18. One of each kind
		// remains, shown as "??+-".
		Node n = g.getCurNode();
		assertEquals(Arrays.asList((short) 4, (short) 18), n.getNags());
		assertEquals("1. e4??+- ", g.getNotation(false, true));
		assertEquals(1, g.getLastPlyOfNAG(4));
		// Drawing the same arrow in another color recolors it. Drawing it again in the same color
		// removes it.
		g.setColoredArrow(12, 28, 1);
		g.setColoredArrow(12, 28, 3);
		assertEquals(1, n.getArrows().size());
		assertEquals(3, n.getArrows().get(0).color);
		g.setColoredArrow(12, 28, 3);
		assertTrue(n.getArrows().isEmpty());
		// Square colors toggle the same way, and color 2 reads as yellow.
		g.setSquareColor(28, 2);
		assertTrue(n.isSquareYellow(28));
		g.setSquareColor(28, 2);
		assertEquals(0, n.getSquareColor(28));
		// uncomment leaves the NAG list null rather than empty and removes all square colors.
		g.uncomment();
		assertNull(n.getNags());
		assertFalse(n.hasSquareColors());
	}
}
