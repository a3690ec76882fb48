/*
 * Builds an opening statistics book from five games in a temporary database and checks what it
 * stores per position: game count, average opponent rating and result percentages. setUp writes
 * the book before each test. The tests then read it back, place a copy where the manager loads it,
 * or use it to step a game back to its last covered position.
 */
package com.welrirel.perfectchessdb.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.NullProgressNotifier;
import com.welrirel.perfectchessdb.Position;
import com.welrirel.perfectchessdb.actions.Actions;
import com.welrirel.perfectchessdb.databases.pcdb.PCDBDatabase;
import com.welrirel.perfectchessdb.logging.ConsoleLogger;
import com.welrirel.perfectchessdb.logging.Logger;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpeningStatisticsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File book;

	private static Game game(String result, String whiteElo, String blackElo, String moves) {
		Game g = new Game();
		g.setTag("Result", result);
		g.setTag("WhiteElo", whiteElo);
		g.setTag("BlackElo", blackElo);
		for (String m : moves.split(" "))
			g.doMove(m, true);
		return g;
	}

	private static Position after(String moves) {
		Game g = game("*", "", "", moves);
		return g.getPosition();
	}

	@Before
	public void setUp() throws Exception {
		Logger.getInstance().setLogger(new ConsoleLogger());
		PCDBDatabase db = new PCDBDatabase(tmp.newFolder().getPath() + "/b.pcdb");
		db.load(new NullProgressNotifier());
		db.addGame(game("1-0", "2000", "1800", "e2e4 e7e5 g1f3"));
		db.addGame(game("0-1", "2200", "2400", "e2e4 e7e5"));
		db.addGame(game("1/2-1/2", "2100", "2300", "d2d4 d7d5"));
		db.addGame(game("*", "2100", "2300", "e2e4"));
		db.addGame(game("1-0", "", "2300", "e2e4"));
		book = tmp.newFile("x.bst");
		// Only two positions pass the two limit arguments: the start and the position after 1.e4.
		assertEquals("Wrote 2 positions to file x.bst",
				new StatisticsGenerator().create(new NullProgressNotifier(), db, book, 2, 2));
	}

	@Test
	public void createdBookGivesStatisticsPerPosition() throws Exception {
		OpeningStatistics stats = OpeningStatistics.loadFromFile(book.getPath());
		Statistic s = stats.getStatistic(Position.START_POSITION);
		// white to move: the black players' ratings are averaged
		assertEquals(3, s.getCounter());
		assertEquals(2166, s.getElo());
		assertEquals(33, s.getAverageWhiteResult());
		assertEquals(34, s.getAverageDrawResult());
		s = stats.getStatistic(after("e2e4"));
		// After 1.e4, White's ratings are averaged: (2000 + 2200) / 2 = 2100. One black win in two
		// games gives 50.
		assertEquals(2, s.getCounter());
		assertEquals(2100, s.getElo());
		assertEquals(50, s.getAverageBlackResult());
		assertNull(stats.getStatistic(after("d2d4")));
		assertNull(stats.getStatistic(after("e2e4 e7e5")));
	}

	@Test
	public void gathererAveragesRatingsOfAMillionGames() {
		StatisticGatherer g = new StatisticGatherer();
		// A million ratings of 2500 sum to 2.5 billion, which is past the int range, yet the
		// average must still come out as 2500.
		for (int i = 0; i < 1000000; i++)
			g.add(1, 2500);
		assertEquals(2500, g.getAverageELO());
	}

	@Test
	public void managerLoadsBookFromWorkingDirectory() throws Exception {
		// the manager reads books/statistics_big.bst relative to the working directory
		File dir = new File("books");
		// The folder and file are removed afterwards only if this test created them, so an
		// existing book stays in place.
		boolean madeDir = dir.mkdir();
		File big = new File(dir, "statistics_big.bst");
		boolean madeFile = !big.exists();
		try {
			if (madeFile)
				Files.copy(book.toPath(), big.toPath());
			assertNotNull(OpeningStatisticsManager.getInstance().getReferenceStatistics()
					.getStatistic(Position.START_POSITION));
		} finally {
			if (madeFile)
				big.delete();
			if (madeDir)
				dir.delete();
		}
	}

	@Test
	public void gotoLastMoveWithOpeningStatistic() throws Exception {
		OpeningStatistics stats = OpeningStatistics.loadFromFile(book.getPath());
		Game g = game("*", "", "", "e2e4 c7c5 g1f3");
		Actions.gotoLastMoveWithOpeningStatistic(g, stats);
		// After 1.e4 c5 2.Nf3 the last position in the book is after 1.e4, at ply 1. With 1.c4
		// nothing beyond the start is covered, so the game ends at ply 0.
		assertEquals(1, g.getCurrentPly());
		g = game("*", "", "", "c2c4 e7e5");
		Actions.gotoLastMoveWithOpeningStatistic(g, stats);
		assertEquals(0, g.getCurrentPly());
	}
}
