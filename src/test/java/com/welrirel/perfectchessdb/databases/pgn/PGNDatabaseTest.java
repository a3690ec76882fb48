/*
 * Exercises PGN input and output through PGNDatabase, PGNReader and PGNWriter. The covered cases
 * are loading a file with tags, comments, NAGs and nested variations, editing and compacting,
 * charset handling with and without a byte-order mark, and writing a game and reading it back.
 * Further cases are adding pasted text, converting to PCDB, recovering after an illegal move, and
 * special move forms. The helper open writes text to a file in the per-test TemporaryFolder and
 * loads it, while read parses one game straight from a byte stream.
 */
package com.welrirel.perfectchessdb.databases.pgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welrirel.perfectchessdb.DatabaseManager;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.Move;
import com.welrirel.perfectchessdb.NullProgressNotifier;
import com.welrirel.perfectchessdb.actions.Actions;
import com.welrirel.perfectchessdb.databases.IDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PGNDatabaseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Three games: the first mixes a leading comment, the NAG $1, a variation nested inside a
	 * variation and a "!?" suffix; the second starts from a FEN position; the third has a
	 * non-ASCII name and a semicolon comment that runs to the end of its line.
	 */
	private static final String GAMES = "[Event \"E1\"]\n[White \"A\"]\n[Result \"1-0\"]\n[Opening \"Ruy Lopez\"]\n\n"
			+ "{Start} 1. e4 e5 $1 2. Nf3 (2. f4 exf4 (2... d5) 3. Nf3) 2... Nc6 {good}\n3. Bb5 a6!? 1-0\n\n"
			+ "[Event \"E2\"]\n[FEN \"4k3/8/8/8/8/8/4P3/4K3 w - - 0 1\"]\n[Result \"*\"]\n\n1. e4 Kd7 *\n\n"
			+ "[Event \"E3\"]\n[White \"M\u00fcller\"]\n[Result \"0-1\"]\n\n1. d4 ; a rest-of-line comment\nd5 0-1\n";

	/** The first game as GameModel.getNotation shows it. */
	private static final String NOTATION = "Start 1. e4 e5! 2. Nf3 (2. f4 exf4 (2... d5 ) 3. Nf3 ) Nc6 good 3. Bb5 a6!? ";

	/**
	 * Always writes games.pgn, and TemporaryFolder.newFile throws if the file already exists, so a
	 * test can call open only once.
	 */
	private PGNDatabase open(String text) throws Exception
	{
		File file = folder.newFile("games.pgn");
		FileOutputStream out = new FileOutputStream(file);
		// UTF-8 byte-order mark
		out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
		// load must run before any count, info or game is read from the database.
		PGNDatabase db = new PGNDatabase(file.getPath());
		db.load(new NullProgressNotifier());
		return db;
	}

	private static Game read(String pgn) throws Exception
	{
		return new PGNReader(new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)), true).parseGame();
	}

	@Test
	public void loadReadEditAndCompactADatabase() throws Exception
	{
		PGNDatabase db = open(GAMES);
		assertEquals(3, db.getNumberOfGames());
		assertEquals("Ruy Lopez", db.getGameInfo(0).getTag("Opening"));
		assertEquals("M\u00fcller", db.getGameInfo(2).getWhite());
		// In this notation $1 shows as "!", and the move after a closed variation carries no move
		// number ("Nc6", not "2... Nc6").
		assertEquals(NOTATION, db.getGame(0).getNotation(false, true));
		Game fenGame = db.getGame(1);
		assertEquals("4k3/8/8/8/8/8/4P3/4K3 w - - 0 1", fenGame.getStartPosition().getFEN());
		assertEquals(2, fenGame.getNumOfPlies());
		// The semicolon comment ends at the line break, so d5 on the next line is still read as
		// Black's move, and the comment text shows up in the notation.
		assertEquals("1. d4 a rest-of-line comment d5 ", db.getGame(2).getNotation(false, true));

		Game added = new Game();
		added.setTag("White", "New");
		added.doMove("g1f3", true);
		db.addGame(added);
		Game first = db.getGame(0);
		first.setTag("White", "Changed");
		db.replaceGame(first);
		db.deleteGame(1);
		// The added game takes index 3, and deleteGame only marks game 1, so the count stays at 4
		// until compaction.
		assertEquals(4, db.getNumberOfGames());
		assertEquals("Changed", db.getGameInfo(0).getWhite());
		assertTrue(db.getGameInfo(1).isMarkedDeleted());
		assertEquals("1. Nf3 ", db.getGame(3).getNotation(false, true));

		// Compaction drops the marked game, so E3 moves from index 2 to 1 and the added game to 2,
		// while the replaced tag and the full move text of game 0 survive the rewrite.
		assertTrue(db.compact(new NullProgressNotifier()));
		assertEquals(3, db.getNumberOfGames());
		assertEquals("Changed", db.getGameInfo(0).getWhite());
		assertEquals(NOTATION, db.getGame(0).getNotation(false, true));
		assertEquals("E3", db.getGameInfo(1).getEvent());
		assertEquals("New", db.getGameInfo(2).getWhite());
	}

	@Test
	public void utf8FileWithAccentedNamesReadsBackEveryGame() throws Exception
	{
		// Runs once without a byte-order mark and once with one.
		for (boolean bom : new boolean[] {false, true})
		{
			File file = folder.newFile("utf8-" + bom + ".pgn");
			FileOutputStream out = new FileOutputStream(file);
			if (bom)
				out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
			for (int i = 0; i < 400; i++)
				out.write(("[White \"M\u00fcller" + i + ", J\u00fcrgen\"]\n[Black \"\u00d6zt\u00fcrk, \u00c7a\u011flar\"]\n\n1. e4 {sch\u00f6n} e5 2. Nf3 1-0\n\n").getBytes(StandardCharsets.UTF_8));
			out.close();
			PGNDatabase db = new PGNDatabase(file.getPath());
			db.load(new NullProgressNotifier());
			assertEquals(400, db.getNumberOfGames());
			// Games are decoded as UTF-8 only after a byte-order mark, else one byte per character.
			java.nio.charset.Charset charset = bom ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
			// Without a mark, each UTF-8 byte of "ö" reads as one Latin-1 character, so the
			// expected text is the UTF-8 bytes decoded as ISO-8859-1.
			String moves = new String("1. e4 sch\u00f6n e5 2. Nf3 ".getBytes(StandardCharsets.UTF_8), charset);
			byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
			String white = null;
			for (int i = 0; i < 400; i++)
			{
				white = new String(("M\u00fcller" + i + ", J\u00fcrgen").getBytes(StandardCharsets.UTF_8), charset);
				assertEquals(white, db.getGameInfo(i).getWhite());
				assertEquals(white, db.getGame(i).getInfo().getWhite());
				assertEquals(moves, db.getGame(i).getNotation(false, true));
				// getGameStartPosition is a byte offset into the whole file, mark included, and
				// must land on the "[" that opens the game's first tag.
				assertEquals('[', bytes[(int) db.getGameStartPosition(i)]);
			}
			// An added game and a compacted file keep the charset and the mark, also once reopened.
			Game added = new Game();
			added.setTag("White", "J\u00fcrgen");
			db.addGame(added);
			assertTrue(db.compact(new NullProgressNotifier()));
			db = new PGNDatabase(file.getPath());
			db.load(new NullProgressNotifier());
			// white still holds the name of game 399 from the last pass of the loop.
			assertEquals(white, db.getGameInfo(399).getWhite());
			assertEquals("J\u00fcrgen", db.getGameInfo(400).getWhite());
		}
	}

	@Test
	public void aWrittenGameReadsBack() throws Exception
	{
		Game game = new Game();
		// The embedded quotes have to be escaped by the writer and unescaped by the reader for
		// this name to come back unchanged.
		game.setTag("White", "W \"x\"");
		game.doMove("e2e4", true);
		game.setPostMoveComment("best");
		game.addNag(1);
		game.doMove("e7e5", true);
		game.goBack();
		// After goBack, a different move makes c5 a variation to e5 rather than replacing it, as
		// the expected "(... 1... c5 2. Nf3 )" shows.
		game.doMove("c7c5", true);
		game.setPreMoveComment("Sicilian");
		game.doMove("g1f3", true);

		StringWriter out = new StringWriter();
		PGNWriter writer = new PGNWriter(out);
		writer.write(game);
		writer.close();

		Game back = read(out.toString());
		assertEquals("1. e4! best e5 (Sicilian 1... c5 2. Nf3 ) ", back.getNotation(false, true));
		assertEquals(game.getNotation(false, true), back.getNotation(false, true));
		assertEquals("W \"x\"", back.getInfo().getWhite());
	}

	@Test
	public void pastedTextIsAddedToADatabase() throws Exception
	{
		// The file does not exist yet, so this loads an empty database at that path.
		PGNDatabase db = new PGNDatabase(new File(folder.getRoot(), "paste.pgn").getPath());
		db.load(new NullProgressNotifier());
		Actions.addGamesToDatabase(db, "1. e4 e5 2. Nf3 1\u20130");
		// Two games in one paste: the second has no result, so its movetext ends where the text
		// ends.
		Actions.addGamesToDatabase(db, "[White \"X\"]\n[Result \"*\"]\n\n1. d4 *\n[White \"Y\"]\n\n1. c4");
		assertEquals(3, db.getNumberOfGames());
		assertEquals("1-0", db.getGameInfo(0).getResultAsNormalString());
		assertEquals(3, db.getGame(0).getNumOfPlies());
		assertEquals("Y", db.getGameInfo(2).getWhite());
		assertEquals("1. c4 ", db.getGame(2).getNotation(false, true));
	}

	@Test
	public void convertsPGNToPCDB() throws Exception
	{
		DatabaseManager manager = new DatabaseManager();
		manager.getDatabases().add(open(GAMES));
		// Converts the database at index 0 of the manager into a PCDB named after the PGN file.
		IDatabase pcdb = manager.convertDatabase(new NullProgressNotifier(), 0);
		assertTrue(pcdb.getFile().getName().endsWith("games.pcdb"));
		assertEquals(3, pcdb.getNumberOfGames());
		assertEquals(NOTATION, pcdb.getGame(0).getNotation(false, true));
		assertEquals("4k3/8/8/8/8/8/4P3/4K3 w - - 0 1", pcdb.getGame(1).getStartPosition().getFEN());
	}

	@Test
	public void anIllegalMoveEndsOnlyItsGame() throws Exception
	{
		// Ke3 is illegal from e1, so game A keeps only 1. e4 e5 and skips the rest, including the
		// comment with brackets and the variation, while game B still parses as the next game.
		String text = "[Event \"A\"]\n\n1. e4 e5 2. Ke3 {see [x]} (2. Nf3 Nc6) Nc6 1-0\n\n[Event \"B\"]\n\n1. d4 *\n";
		PGNReader reader = new PGNReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), false);
		assertEquals("1. e4 e5 ", reader.parseGame().getNotation(false, true));
		Game next = reader.parseGame();
		assertEquals("B", next.getInfo().getEvent());
		assertEquals("1. d4 ", next.getNotation(false, true));
		// After the last game parseGame gives null.
		assertNull(reader.parseGame());
	}

	@Test
	public void readsDisambiguationEnPassantPromotionAndCastling() throws Exception
	{
		Game game = read("[FEN \"r3k3/3p2P1/8/4P3/8/5N2/8/RN2K2R w KQq - 0 1\"]\n\n"
				+ "1. Nbd2 d5 2. exd6 O-O-O 3. g8=Q Kb8 4. O-O *");
		assertEquals(7, game.getNumOfPlies());
		game.gotoEnd();
		assertEquals("1k1r2Q1/8/3P4/8/8/5N2/3N4/R4RK1 b - -", game.getPosition().getFENWithoutMoveNumber());
	}

	@Test
	public void readsANullMove() throws Exception
	{
		// "--" is read as a null move, the second ply.
		Game game = read("[Event \"N\"]\n\n1. e4 -- 2. d4 e5 *");
		assertEquals(4, game.getNumOfPlies());
		game.gotoMainLinePly(2);
		// The null move is the shared Move.NULL_MOVE instance, not a copy.
		assertSame(Move.NULL_MOVE, game.getLastMove());
		game.gotoEnd();
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/3PP3/8/PPP2PPP/RNBQKBNR w KQkq e6", game.getPosition().getFENWithoutMoveNumber());
	}
}
