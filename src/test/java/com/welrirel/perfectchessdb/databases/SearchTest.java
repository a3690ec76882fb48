/*
 * Fills a temporary database with three games and checks SearchDatabase, the view of matching
 * games. It covers free-text filters over names, results and years; rule searches by category,
 * tag, position and material; the player list from the search index; and the count in the game
 * index file. found maps each result back to its 0-based number in the database, so expected lists
 * name games by insertion order. setUp also keeps the positions before and after the first game's
 * last move for position searches.
 */
package com.welrirel.perfectchessdb.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.NullProgressNotifier;
import com.welrirel.perfectchessdb.PlayerInfo;
import com.welrirel.perfectchessdb.Position;
import com.welrirel.perfectchessdb.databases.pcdb.PCDBDatabase;
import com.welrirel.perfectchessdb.search.SearchRule;
import com.welrirel.perfectchessdb.search.SearchRules;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PCDBDatabase db;
	private Position beforeLastMove;
	private Position last;

	private Game game(String white, String black, String result, String date, String cat, String moves) {
		Game g = new Game();
		g.setTag("White", white);
		g.setTag("Black", black);
		g.setTag("Result", result);
		g.setTag("Date", date);
		g.setTag("Category", cat);
		for (String m : moves.split(" "))
			g.doMove(m, true);
		return g;
	}

	@Before
	public void setUp() throws Exception {
		db = new PCDBDatabase(tmp.newFolder().getPath() + "/t.pcdb");
		db.load(new NullProgressNotifier());
		// This game is long enough that its final positions lie past the indexed ones, so those
		// searches must replay the moves.
		Game g = game("Carlsen", "Anand", "1-0", "2005.06.01", "Fork", "e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 b5c6 d7c6 d2d3 f8d6 e1g1 g8e7 b1c3 e8g8 c1e3 c8e6");
		last = g.getPosition();
		g.goBack();
		beforeLastMove = g.getPosition();
		db.addGame(g);
		db.addGame(game("Carlsen", "Kasparov", "1/2-1/2", "1995", "-", "e2e4 c7c5 g1f3"));
		db.addGame(game("Kasparov", "Carlsen", "0-1", "2010.01.01", "Pin", "d2d4 d7d5"));
	}

	private List<Integer> found(SearchDatabase s) {
		List<Integer> l = new ArrayList<Integer>();
		// getCounter is 1-based, hence the minus one.
		for (int i = 0; i < s.getNumberOfGames(); i++)
			l.add(s.getGameInfo(i).getCounter() - 1);
		return l;
	}

	private List<Integer> filter(String f) {
		SearchDatabase s = new SearchDatabase();
		s.setFilter(new NullProgressNotifier(), db, f);
		return found(s);
	}

	private List<Integer> search(SearchRule... rs) {
		SearchRules rules = new SearchRules();
		for (SearchRule r : rs)
			rules.add(r);
		SearchDatabase s = new SearchDatabase();
		s.search(new NullProgressNotifier(), db, rules);
		return found(s);
	}

	@Test
	public void setFilterMatchesNameResultAndYears() {
		// Every term must hold for the same game: a name, a result, and a year or year range.
		assertEquals(List.of(0), filter("Carlsen 1-0 2000-2009"));
		// A lower-case name still matches, and the year-only date "1995" is accepted.
		assertEquals(List.of(1), filter("carlsen 1/2-1/2"));
		assertEquals(List.of(2), filter("Carlsen 2010"));
		assertEquals(List.of(1, 2), filter("Kasparov"));
		// Carlsen's 0-1 game is dated 2010 and his 1995 game is a draw, so nothing matches.
		assertEquals(List.of(), filter("Carlsen 0-1 1995"));
	}

	@Test
	public void searchRulesByCategoryPositionAndMaterial() {
		assertEquals(List.of(0), search(SearchRule.createCategoryRule("Fork")));
		Position afterE4 = new Position("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
		// Games 0 and 1 both open with 1.e4.
		assertEquals(List.of(0, 1), search(SearchRule.createPositionRules(afterE4)));
		// not among the indexed positions: found through the material section
		assertEquals(List.of(0), search(SearchRule.createPositionRules(beforeLastMove)));
		// The tag value "Carl" matches Carlsen as a prefix.
		assertEquals(List.of(0), search(SearchRule.createTagRule("White", "Carl"), SearchRule.createPositionRules(beforeLastMove)));
		assertEquals(List.of(0), search(new SearchRule(SearchRule.SearchType.MATERIAL, beforeLastMove.getMaterial())));
		// No game has the category Zugzwang, so the combined rules match nothing.
		assertEquals(List.of(), search(SearchRule.createCategoryRule("Zugzwang"), SearchRule.createTagRule("White", "Carlsen")));
	}

	@Test
	public void getAllPlayersCountsBothColours() {
		db.createSearchIndex(new NullProgressNotifier());
		StringBuilder sb = new StringBuilder();
		// Players come out sorted by name, each counted over games as White or as Black: Carlsen
		// played all three.
		for (PlayerInfo p : db.getSearchIndex().getAllPlayers(new NullProgressNotifier(), db))
			sb.append(p.name).append(p.games).append(' ');
		assertEquals("Anand1 Carlsen3 Kasparov2 ", sb.toString());
	}

	@Test
	public void setFilterTakesDoubleSpacesAndOpenDateRanges() {
		// Repeated spaces are ignored. "2000-" keeps the 2005 and 2010 games, and "-1999" keeps
		// the 1995 game.
		assertEquals(List.of(0), filter("Carlsen  1-0"));
		assertEquals(List.of(0, 2), filter("Carlsen 2000-"));
		assertEquals(List.of(1), filter("Carlsen -1999"));
	}

	@Test
	public void prefixSearchIgnoresCase() {
		db.addGame(game("Kasparov", "anand", "0-1", "2011", "-", "e2e4"));
		// A name prefix matches in any case and in either color.
		assertEquals(List.of(0, 3), filter("ANAND"));
	}

	@Test
	public void positionSearchFindsFinalPositions() {
		db.addGame(game("Anand", "Topalov", "1-0", "2006", "-", "e2e4"));
		// beyond the indexed positions: replayed through the material section
		assertEquals(List.of(0), search(SearchRule.createPositionRules(last)));
		Position afterE4 = new Position("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
		// The added game 3 also reaches the position after 1.e4.
		assertEquals(List.of(0, 1, 3), search(SearchRule.createPositionRules(afterE4)));
	}

	@Test
	public void searchViewReplacesResultsAndNamesAListView() {
		SearchDatabase s = new SearchDatabase();
		s.setFilter(new NullProgressNotifier(), db, "Carlsen");
		// After the filter is replaced, reloading the current game gives null, even though index 2
		// was set in the earlier view.
		s.setCurrentGameIndex(2);
		s.setFilter(new NullProgressNotifier(), db, "Kasparov");
		assertEquals(List.of(1, 2), found(s));
		assertNull(s.reloadCurrentGame());
		s.setFilter(new NullProgressNotifier(), db, "Topalov");
		assertEquals(List.of(), found(s));
		// A view built from an explicit list of game numbers is named "Search".
		assertEquals("Search", new SearchDatabase(db, "", List.of(1)).getFilename());
	}

	@Test
	public void canceledSearchIndexIsNotUsed() {
		// A notifier that returns true cancels the index build. Filtering afterwards still finds
		// game 0.
		db.createSearchIndex(p -> true);
		assertFalse(db.hasSearchIndex());
		assertEquals(List.of(0), filter("Carlsen 1-0"));
	}

	@Test
	public void gameIndexFileCountsGamesAddedBeforeTheCountIsRead() {
		IGameIndex idx = GameIndexFactory.getGameIndex(db.getFile().getPath() + ".idx");
		// The three stored games plus the one just added give 4, although the count is read after
		// the add. A fresh file with one entry gives 1.
		idx.addGameToIndex(1000, true);
		assertEquals(4, idx.readNumberOfGamesFromIndexFile());
		IGameIndex fresh = GameIndexFactory.getGameIndex(tmp.getRoot().getPath() + "/new.idx");
		fresh.addGameToIndex(0, true);
		assertEquals(1, fresh.readNumberOfGamesFromIndexFile());
	}
}
