/*
 * Tests Position: FEN input and output, legal move generation, game-end checks, castling and en
 * passant rules, and packing a Move into a short. doMove leaves the receiver unchanged and returns
 * the next position, which is why the castling test reuses p three times. The moves helper joins
 * the from-to strings of the legal moves in generation order, so several asserts also fix that
 * order.
 */
package com.welrirel.perfectchessdb;

import static org.junit.Assert.*;

import org.junit.Test;

public class PositionTest {
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	static String moves(String fen) {
		String s = "";
		for (Move m : new Position(fen).getMoveList())
			s += m.getStartEndSquareString() + " ";
		return s;
	}

	@Test
	public void fenInAndOutAndLegalMoves() {
		Position p = new Position(START);
		assertEquals(START, p.getFEN());
		assertTrue(p.isStartPosition());
		assertEquals(20, p.getMoveList().size());
		// toString prints rank 1 first, with white pieces in upper case and empty squares as dots.
		assertTrue(p.toString().startsWith("RNBQKBNR\nPPPPPPPP\n........\n"));
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", p.doMove("e2e4").getFEN());
		p = p.doMove("e2e4").doMove("c7c5").doMove("g1f3");
		assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", p.getFEN());
		String fen = "r3k2r/8/8/8/4pP2/8/8/R3K2R b Kq f3 3 20";
		p = new Position(fen);
		assertEquals(fen, p.getFEN());
		// Full move 20 with Black to move gives (20 - 1) * 2 + 1 = 39.
		assertEquals(39, p.getPlyNumber());
		assertEquals("r3k2r/8/8/8/4pP2/8/8/R3K2R b Kq f3", p.getFENWithoutMoveNumber());
		// The hash ignores the halfmove clock and the move number.
		assertEquals(new Position(fen.replace("3 20", "0 1")).getHashCode(), p.getHashCode());
		// a pinned knight may not move
		assertEquals("e1d1 e1f1 e1d2 e1f2 ", moves("4k3/4r3/8/8/8/8/4N3/4K3 w - - 0 1"));
	}

	@Test
	public void checkMateStalemateAndMaterial() {
		Position p = new Position(START).doMove("f2f3").doMove("e7e5").doMove("g2g4").doMove("d8h4");
		assertTrue(p.isCheck() && p.isMate() && p.isFinished());
		assertFalse(p.isStaleMate());
		p = new Position("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
		assertTrue(p.isStaleMate() && p.isFinished());
		assertFalse(p.isCheck() || p.isMate() || p.isDrawByInsufficientMaterial());
		// Each string fills the third rank of an otherwise bare-kings board. A single minor piece,
		// two knights, or one bishop per side is a draw. Bishop and knight, two bishops, a pawn or
		// a rook is not.
		String[] draw = {"2B5", "2NN4", "1bB5"}, noDraw = {"2BN4", "2BB4", "2P5", "2r5"};
		for (String s : draw)
			assertTrue(s, new Position("4k3/8/8/8/8/" + s + "/8/4K3 w - - 0 1").isDrawByInsufficientMaterial());
		for (String s : noDraw)
			assertFalse(s, new Position("4k3/8/8/8/8/" + s + "/8/4K3 w - - 0 1").isDrawByInsufficientMaterial());
	}

	@Test
	public void castlingRules() {
		String fen = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1";
		assertTrue(moves(fen).contains("e1g1 e1c1"));
		Position p = new Position(fen);
		// Castling also moves the rook and clears both white rights. A rook leaving h1 clears only
		// K, and any king move clears both.
		assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", p.doMove("e1g1").getFEN());
		assertEquals("r3k2r/8/8/8/8/8/7R/R3K3 b Qkq - 1 1", p.doMove("h1h2").getFEN());
		assertEquals("r3k2r/8/8/8/8/8/4K3/R6R b kq - 1 1", p.doMove("e1e2").getFEN());
		assertEquals("2kr3r/8/8/8/8/8/8/R3K2R w KQ -",
			new Position(fen.replace(" w ", " b ")).doMove("e8c8").getFENWithoutMoveNumber());
		// a rook taken on its corner square takes that castle right with it
		assertEquals("B3k2r/8/8/8/8/8/8/R3K2R b KQk - 0 1",
			new Position("r3k2r/8/8/8/8/8/6B1/R3K2R w KQkq - 0 1").doMove("g2a8").getFEN());
		// f1 is covered: no short castle; b1 is covered, which only the rook crosses
		String m = moves("r3kr2/8/8/8/4b3/8/8/R3K2R w KQq - 0 1");
		assertFalse(m.contains("e1g1"));
		assertTrue(m.contains("e1c1"));
		// no castling out of check
		assertFalse(moves("r3k2r/4r3/8/8/8/8/8/R3K2R w KQkq - 0 1").contains("e1c1"));
	}

	@Test
	public void enPassantAndPromotion() {
		Position p = new Position("4k3/P7/8/3pP3/8/8/8/4K3 w - d6 0 2");
		// Pushes come before captures, and promotions are listed as knight, bishop, rook, queen.
		assertTrue(moves(p.getFEN()).contains("e5e6 e5d6 a7a8N a7a8B a7a8R a7a8Q"));
		Position e = p.doMove("e5d6");
		assertEquals("4k3/P7/3P4/8/8/8/8/4K3 b - - 0 2", e.getFEN());
		// An en passant capture is written like a normal pawn capture, and the d5 pawn disappears
		// from the FEN.
		assertEquals("exd6", e.getLastMove().toString());
		Position q = p.doMove("a7a8q");
		assertEquals("Q3k3/8/8/3pP3/8/8/8/4K3 b - - 0 2", q.getFEN());
		assertEquals("a8=Q", q.getLastMove().toString());
		assertTrue(q.isCheck());
		// A lower-case promotion letter is accepted.
		assertEquals(-1, p.doMove("a7a8n").getStone(56));
	}

	@Test
	public void movePacksIntoShort() {
		short s = Move.create(5, 60, 3, 4).toShort();
		// From, to and promotion survive the round trip through the short. The second move checks
		// a high target square, 62.
		assertEquals(60, Move.getFrom(s));
		assertEquals(3, Move.getTo(s));
		assertEquals(4, Move.getPromotionPiece(s));
		assertEquals(62, Move.getTo(Move.create(-1, 1, 62, 0).toShort()));
	}
}
