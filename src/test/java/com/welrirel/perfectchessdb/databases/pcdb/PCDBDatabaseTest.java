/*
 * Writes games into PCDB files and reads them back. It checks that notation, tags, categories,
 * comments, NAGs, square colors and arrows survive, both through the database and directly through
 * the format 2 reader and writer. Further tests cover replace, delete and compact, rebuilding a
 * removed .idx file, cancellation through CANCEL, and the 5000-game cap on what the database
 * exposes. open always creates a new PCDBDatabase on the path, so reopening sees only what was
 * written to disk.
 */
package com.welrirel.perfectchessdb.databases.pcdb;

import static org.junit.Assert.*;

import com.welrirel.perfectchessdb.*;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCDBDatabaseTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * CANCEL returns true on its first call, which stops a compaction or an index scan.
	 */
	static final IProgressNotifier N = new NullProgressNotifier(), CANCEL = p -> true;
	static final String FEN = "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1";

	static Game game(String white, String... moves) {
		Game g = new Game();
		g.setTag("White", white);
		for (String m : moves) g.doMove(m, true);
		return g;
	}

	/**
	 * Marks go on the root before any move, then on e4. The c5 side line is added next, then play
	 * returns to the main line for Nf3. check expects exactly this layout.
	 */
	static Game sample() {
		Game g = game("Anna");
		g.setTag("Black", "Bob");
		g.setTag("WhiteElo", "2400");
		g.setTag("Result", "1-0");
		g.getInfo().setCategory("Fork", true);
		g.setPostMoveComment("start");
		g.setSquareColor(0, 1);
		g.setColoredArrow(1, 18, 2);
		g.doMove("e2e4", true);
		g.setPreMoveComment("pre");
		g.setPostMoveComment("good");
		g.addNag(1);
		g.setSquareColor(28, 3);
		g.setColoredArrow(12, 28, 3);
		g.doMove("e7e5", true);
		g.goBack();
		g.doMove("c7c5", true);
		g.setPostMoveComment("sharp");
		g.addNag(5);
		// gotoMainLinePly(2) leaves the c5 branch, so Nf3 follows e5.
		g.gotoMainLinePly(2);
		g.doMove("g1f3", true);
		return g;
	}

	static Game fenGame() {
		Game g = new Game();
		g.setTag("FEN", FEN);
		g.doMove("e2e4", true);
		return g;
	}

	static void check(Game g) {
		assertEquals("start pre 1. e4! good e5 (1... c5!? sharp ) 2. Nf3 ", g.getNotation(false, true));
		GameInfo i = g.getInfo();
		assertEquals("Anna Bob 2400 1-0 Fork", i.getWhite() + " " + i.getBlack() + " " + i.getWhiteElo() + " "
				+ i.getResultAsNormalString() + " " + i.getTag("Category"));
		Node root = g.getRootNode(), e4 = root.rightNodes.get(0);
		assertEquals(1, root.getSquareColor(0));
		assertEquals(3, e4.getSquareColor(28));
		Arrow a = root.getArrows().get(0), b = e4.getArrows().get(0);
		assertEquals("1 18 2 12 28 3", a.from + " " + a.to + " " + a.color + " " + b.from + " " + b.to + " " + b.color);
	}

	static void checkFen(Game g) {
		assertEquals(FEN, g.getStartPosition().getFEN());
		assertEquals("1. e4 ", g.getNotation(false, true));
	}

	PCDBDatabase open(File f, IProgressNotifier n) throws Exception {
		PCDBDatabase db = new PCDBDatabase(f.getPath());
		db.load(n);
		return db;
	}

	@Test
	public void addedGamesReadBack() throws Exception {
		File f = new File(tmp.getRoot(), "a.pcdb");
		PCDBDatabase db = open(f, N);
		db.addGame(sample());
		db.addGame(fenGame());
		db = open(f, N);
		assertEquals(2, db.getNumberOfGames());
		check(db.getGame(0));
		checkFen(db.getGame(1));
	}

	@Test
	public void version2ReadsBack() throws Exception {
		BufferedRandomAccessFile raf = new BufferedRandomAccessFile(tmp.newFile().getPath(), "rw");
		// Two games are written back to back and read in order from offset 0. The FEN game comes
		// back through parseGame and the sample through parseStaticGame. After seeking back,
		// parseGameInfo reads only the first game's header.
		PCDBWriterFactory.getWriter(2).write(raf, fenGame());
		PCDBWriterFactory.getWriter(2).write(raf, sample());
		raf.seek(0);
		IPCDBReader r = PCDBReaderFactory.getReader(2);
		checkFen(r.parseGame(raf));
		check(r.parseStaticGame(raf));
		raf.seek(0);
		assertEquals(FEN, r.parseGameInfo(raf).getFEN());
		// a write that fails reaches the caller
		BufferedRandomAccessFile readOnly = new BufferedRandomAccessFile(tmp.newFile().getPath(), "r");
		for (long v = 1; v <= 2; v++) {
			IPCDBWriter w = PCDBWriterFactory.getWriter(v);
			assertThrows(IOException.class, () -> w.write(readOnly, sample()));
		}
	}

	@Test
	public void replaceDeleteCompact() throws Exception {
		File f = new File(tmp.getRoot(), "c.pcdb"), idx = new File(f + ".idx");
		PCDBDatabase db = open(f, N);
		for (String w : new String[] {"A", "B", "C"}) db.addGame(game(w, "e2e4"));
		Game b = db.getGame(1);
		b.setTag("White", "B2");
		b.gotoEnd();
		b.doMove("e7e5", true);
		// replaceGame keeps B at index 1 with its new tag and extra ply. deleteGame only marks
		// game 0 as deleted.
		db.replaceGame(b);
		db.deleteGame(0);
		assertTrue(db.getGameInfo(0).isMarkedDeleted());
		assertEquals("B2", db.getGameInfo(1).getWhite());
		assertEquals(2, db.getGame(1).getNumOfPlies());
		// A canceled compaction returns false and keeps all three records, including the deleted
		// one.
		assertFalse(db.compact(CANCEL));
		assertEquals(3, db.getNumberOfGames());
		// Compaction drops the deleted game and renumbers the rest, so B2 becomes game 0 and C
		// game 1.
		assertTrue(db.compact(N));
		assertEquals(2, db.getNumberOfGames());
		assertFalse(db.isGameMarkedDeleted(0));
		assertEquals(2, db.getGame(0).getNumOfPlies());
		assertEquals("C", db.getGameInfo(1).getWhite());
		// a missing index is rebuilt by scanning the file (4 records before compacting); a canceled scan keeps none
		idx.delete();
		open(f, CANCEL);
		assertFalse(idx.exists());
		db = open(f, N);
		assertEquals(2, db.getNumberOfGames());
		assertEquals("C", db.getGameInfo(1).getWhite());
		// a scan that fails on a damaged record keeps no index either, and the load fails
		try (FileOutputStream out = new FileOutputStream(f, true)) { out.write(new byte[] {-128, 0, 0, 0}); }
		// Without the index, loading rescans the file, reaches the four bytes appended above and
		// fails.
		idx.delete();
		assertThrows(IOException.class, () -> open(f, N));
		assertFalse(idx.exists());
	}

	@Test
	public void compactLargeFile() throws Exception {
		File f = new File(tmp.getRoot(), "l.pcdb");
		PCDBDatabase db = open(f, N);
		db.addGame(game("A", "e2e4"));
		Game big = game("X");
		big.setPostMoveComment(new String(new char[120000]).replace('\0', 'x'));
		// Games 1 to 42 carry a 120000-character comment and are deleted right after being added.
		// Only A and B stay live, so compaction must shrink the file from over 10 MB to under 100
		// bytes.
		for (int i = 1; i < 43; i++) {
			db.addGame(big);
			db.deleteGame(i);
		}
		db.addGame(game("B", "d2d4"));
		assertTrue(f.length() >= 10000000);
		assertFalse(db.compact(CANCEL));
		assertEquals(44, db.getNumberOfGames());
		assertTrue(db.compact(N));
		assertTrue(f.length() < 100);
		assertEquals(2, db.getNumberOfGames());
		assertEquals("B", db.getGameInfo(1).getWhite());
		db = open(f, N);
		assertEquals(2, db.getNumberOfGames());
		// After reopening, B is still at index 1 with its first move d4.
		assertEquals("d4", db.getGame(1).getNextMove(0).toString());
	}

	@Test
	public void trialShowsAtMost5000Games() throws Exception {
		PCDBDatabase db = open(new File(tmp.getRoot(), "t.pcdb"), N);
		Game g = new Game();
		// 5001 copies of the same empty game are added.
		for (int i = 0; i <= 5000; i++) db.addGame(g);
		assertEquals(5000, db.getNumberOfGames());
		// The index file counts all 5001 games. getNumberOfGames still reports 5000, and getGame
		// returns null from index 5000 on.
		assertEquals(5001, db.readNumberOfGamesFromIndexFile());
		assertNotNull(db.getGame(4999));
		assertNull(db.getGame(5000));
	}
}
