/*
 * Tests Actions against PCDB files in a temporary folder. It covers merging selected games into a
 * new game, and finding the highest-rated stored game that reaches the current game's position.
 * Each database is loaded before games are added. The search test also registers both databases
 * with the shared DatabaseManager singleton.
 */
package com.welrirel.perfectchessdb.actions;

import static org.junit.Assert.*;

import com.welrirel.perfectchessdb.*;
import com.welrirel.perfectchessdb.databases.pcdb.PCDBDatabase;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActionsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static final IProgressNotifier N = new NullProgressNotifier();

	PCDBDatabase db(String name) throws Exception {
		PCDBDatabase db = new PCDBDatabase(new File(tmp.getRoot(), name).getPath());
		db.load(N);
		return db;
	}

	/**
	 * Both Elo tags get the same value, so a game's rating is the same from either side.
	 */
	static Game game(String white, String elo, String date, String... moves) {
		Game g = new Game();
		g.setTag("White", white);
		g.setTag("WhiteElo", elo);
		g.setTag("BlackElo", elo);
		g.setTag("Date", date);
		for (String m : moves) g.doMove(m, true);
		return g;
	}

	@Test
	public void mergeGames() throws Exception {
		PCDBDatabase db = db("m.pcdb");
		db.addGame(game("A", "", "", "e2e4", "e7e5", "g1f3"));
		db.addGame(game("B", "", "", "d2d4"));
		db.addGame(game("C", "", "", "e2e4", "c7c5"));
		// Games 0 and 2 are merged and the result is appended as game 3. The first game's line is
		// kept, and the other's c5 becomes a side line.
		Actions.mergeGames(db, new int[] {0, 2});
		assertEquals(4, db.getNumberOfGames());
		Game m = db.getGame(3);
		assertEquals("Merged Game", m.getInfo().getWhite());
		assertEquals("1. e4 e5 (1... c5 ) 2. Nf3 ", m.getNotation(false, true));
	}

	@Test
	public void highestRatedGameWithPosition() throws Exception {
		DatabaseManager dm = DatabaseManager.getInstance();
		dm.loadAllDatabasesFromSaveFile(N, new File(tmp.getRoot(), "databases.sav"));
		PCDBDatabase small = db("s.pcdb"), ref = db("r.pcdb");
		String[] line = {"e2e4", "e7e5", "g1f3", "b8c6", "f1c4"};
		small.addGame(game("NotRef", "2900", "2001.01.01", line));
		ref.addGame(game("Low", "2000", "2001.01.01", line));
		ref.addGame(game("Other", "2800", "2001.01.01", "d2d4", "d7d5", "c2c4", "e7e6"));
		ref.addGame(game("High", "2500", "2001.01.01", "e2e4", "e7e5", "g1f3", "b8c6", "f1b5"));
		ref.addGame(game("SameDate", "2700", "2010.10.10", line));
		ref.addGame(game("Short", "2600", "2001.01.01", "e2e4", "e7e5"));
		dm.addDatabase(small);
		dm.addDatabase(ref);
		Game cur = game("Cur", "", "2010.10.10", "e2e4", "e7e5", "g1f3");
		// Low, High and SameDate reach the position after 2.Nf3; Short stops before it and Other
		// never gets there. SameDate is rated highest but shares the current game's date and is
		// passed over, which leaves High at 2500.
		assertEquals("High", Actions.searchForHighestRatedGameWithPosition(ref, cur).getInfo().getWhite());
		// the base passed in is searched, not the largest one
		assertEquals("NotRef", Actions.searchForHighestRatedGameWithPosition(small, cur).getInfo().getWhite());
		// No stored game reaches 1.a3, so the result is null.
		assertNull(Actions.searchForHighestRatedGameWithPosition(ref, game("x", "", "", "a2a3")));
	}
}
