/*
 * Builds an ECO table by running EcoFileGenerator as a separate JVM on a small pgn/eco.pgn in a
 * temporary folder, then loads the resulting eco.tab into EcoClassifier. It checks that
 * classification picks the deepest matching line, that the Opening and Variation tags form the
 * name, that the current ply is left unchanged, and that a position with no match gives null.
 */
package com.welrirel.perfectchessdb.eco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrirel.perfectchessdb.Game;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

public class EcoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void generateTableThenClassify() throws Exception {
		File pgn = folder.newFolder("pgn");
		Files.write(new File(pgn, "eco.pgn").toPath(), ("[ECO \"B00\"]\n[Opening \"King's pawn opening\"]\n\n1. e4 *\n\n"
				+ "[ECO \"C20\"]\n[Opening \"King's pawn game\"]\n\n1. e4 e5 *\n\n"
				+ "[ECO \"B20\"]\n[Opening \"Sicilian\"]\n[Variation \"defence\"]\n\n1. e4 c5 *\n").getBytes());
		// EcoFileGenerator is a program that works in its working folder.
		Process generator = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), EcoFileGenerator.class.getName()).directory(folder.getRoot()).inheritIO().start();
		// The generator must exit with status 0 and have written eco.tab into the folder it ran
		// in.
		assertEquals(0, generator.waitFor());
		EcoClassifier.load(new FileInputStream(new File(folder.getRoot(), "eco.tab")));

		Game game = new Game();
		for (String move : new String[] {"e2e4", "c7c5", "g1f3"}) {
			game.doMove(move, true);
		}
		EcoOpening opening = EcoClassifier.classify(game, false);
		// 1. e4 c5 2. Nf3 matches both B00 and B20, and the deeper B20 entry wins; its name is the
		// Opening and Variation tags joined by a space.
		assertEquals("B20", opening.code);
		assertEquals("Sicilian defence", opening.name);
		assertEquals(3, game.getCurrentPly());

		game.gotoStart();
		game.goForward();
		// At ply 1 only B00 matches, and since it has no Variation its name ends in a space.
		assertEquals("King's pawn opening ", EcoClassifier.classify(game, true).name);
		game.gotoStart();
		assertNull(EcoClassifier.classify(game, true));
	}
}
