/*
 * Tests the DatabaseManager singleton against a save file in a temporary folder. setUp() loads the
 * manager from a save file that does not exist yet, so every test starts with only the three
 * built-in bases at indices 0-2, and added databases follow from index 3. The pcdb() helper
 * creates a database file whose games have White tags made of the file name plus the game index,
 * such as "a.pcdb1", which the assertions use to tell which game came back.
 */
package com.welrirel.perfectchessdb;

import static org.junit.Assert.*;

import com.welrirel.perfectchessdb.databases.ClipboardBase;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchessdb.databases.pcdb.PCDBDatabase;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseManagerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static final IProgressNotifier N = new NullProgressNotifier();
	DatabaseManager dm = DatabaseManager.getInstance();
	File sav;

	@Before
	public void setUp() {
		sav = new File(tmp.getRoot(), "databases.sav");
		dm.loadAllDatabasesFromSaveFile(N, sav);
	}

	PCDBDatabase pcdb(String name, int games) throws Exception {
		PCDBDatabase db = new PCDBDatabase(new File(tmp.getRoot(), name).getPath());
		db.load(N);
		for (int i = 0; i < games; i++) {
			Game g = new Game();
			g.setTag("White", name + i);
			db.addGame(g);
		}
		return db;
	}

	String saved() throws Exception {
		return new String(Files.readAllBytes(sav.toPath()));
	}

	@Test
	public void saveFileFollowsList() throws Exception {
		assertEquals(3, dm.getNumberOfDatabase());
		assertEquals("", saved());
		PCDBDatabase a = pcdb("a.pcdb", 1), b = pcdb("b.pcdb", 2);
		dm.addDatabase(a);
		dm.addDatabase(b);
		// A second object for a's path is not added again, so the save file lists a and b once
		// each.
		dm.addDatabase(new PCDBDatabase(a.getFile().getPath()));
		String both = a.getFile().getAbsolutePath() + "\n" + b.getFile().getAbsolutePath() + "\n";
		assertEquals(both, saved());
		// paths that do not load are dropped
		Files.write(sav.toPath(), (both + tmp.getRoot() + "/gone.pcdb\n" + tmp.newFile("x.txt") + "\n").getBytes());
		dm.loadAllDatabasesFromSaveFile(N, sav);
		assertEquals(5, dm.getNumberOfDatabase());
		assertEquals(both, saved());
		// Index 4 is b, after the built-ins and a.
		assertEquals("b.pcdb1", dm.getDatabases().get(4).getGameInfo(1).getWhite());
		// a favorites base that fails to load keeps its slot, so the list and the file stay whole
		Files.write(new File(tmp.getRoot(), "favorites.pcdb").toPath(), new byte[] {-128, 0, 0, 0});
		new File(tmp.getRoot(), "favorites.pcdb.idx").delete();
		dm.loadAllDatabasesFromSaveFile(N, sav);
		assertEquals(both, saved());
		assertEquals("History", dm.getHistoryBase().getFilename());
		// Removing from the list rewrites the save file but keeps the database file;
		// deleteDatabase below also removes the file and its .idx.
		dm.removeDatabase(3);
		assertEquals(b.getFile().getAbsolutePath() + "\n", saved());
		assertTrue(a.getFile().exists());
		dm.deleteDatabase(dm.getDatabases().get(3));
		assertEquals("", saved());
		assertFalse(b.getFile().exists());
		assertFalse(new File(b.getFile() + ".idx").exists());
		assertEquals(3, dm.getNumberOfDatabase());
	}

	@Test
	public void referenceAndByPath() throws Exception {
		assertNull(dm.getReferenceDatabase());
		PCDBDatabase a = pcdb("a.pcdb", 1), b = pcdb("b.pcdb", 2);
		dm.addDatabase(a);
		dm.addDatabase(b);
		// With a and b added, the reference database is b.
		assertSame(b, dm.getReferenceDatabase());
		assertSame(a, dm.getDatabaseByPath(a.getFile().getAbsolutePath()));
		IDatabase c = dm.getDatabaseByPath(pcdb("c.pcdb", 3).getFile().getAbsolutePath());
		assertEquals(3, c.getNumberOfGames());
		// c was opened by path, but the count stays at 5 (three built-ins, a and b), so the lookup
		// does not add it to the list.
		assertEquals(5, dm.getNumberOfDatabase());
	}

	@Test
	public void favoritesAndHistorySurviveReload() throws Exception {
		Game g = new Game();
		g.setTag("White", "Fav");
		dm.getFavoritesBase().addGame(g);
		PCDBDatabase a = pcdb("a.pcdb", 2), b = pcdb("b.pcdb", 1);
		dm.addDatabase(a);
		dm.addDatabase(b);
		HistoryBase h = (HistoryBase) dm.getHistoryBase();
		h.addGame(a, a.getGame(1));
		h.addGame(a, a.getGame(1));
		h.addGame(b, b.getGame(0));
		h.addGame(dm.getClipBase(), a.getGame(0));
		// Four additions give two entries: the repeated game of a counts once, and the game added
		// through the clipboard base is not kept.
		assertEquals(2, h.getNumberOfGames());
		dm.deleteDatabase(b);
		dm.loadAllDatabasesFromSaveFile(N, sav);
		assertEquals("Fav", dm.getFavoritesBase().getGameInfo(0).getWhite());
		IDatabase hist = dm.getHistoryBase();
		// After b is deleted and the manager reloaded, only the game of a is left in the history.
		assertEquals(1, hist.getNumberOfGames());
		assertEquals("a.pcdb1", hist.getGame(0).getInfo().getWhite());
		// The history entry carries today's date in yyyy.MM.dd form.
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), hist.getGameInfo(0).getDate());
	}

	@Test
	public void clipboardMapsIndices() throws Exception {
		PCDBDatabase a = pcdb("a.pcdb", 3);
		ClipboardBase clip = dm.getClipBase();
		// Clipboard index 0 maps to game 2 of a, and index 1 maps to game 0.
		clip.setClipboard(a, new int[] {2, 0});
		assertEquals(2, clip.getNumberOfGames());
		assertEquals("a.pcdb2", clip.getGame(0).getInfo().getWhite());
		assertEquals("a.pcdb0", clip.getGameInfo(1).getWhite());
		clip.deleteGame(0);
		// Deleting through the clipboard marks the mapped game in the source database.
		assertTrue(a.isGameMarkedDeleted(2));
		assertFalse(a.isGameMarkedDeleted(0));
	}
}
