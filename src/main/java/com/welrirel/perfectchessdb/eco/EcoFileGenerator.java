/*
 * Builds the eco.tab table that EcoClassifier.load reads by loading pgn/eco.pgn and writing one
 * record per game: the hash of the game's final position, then the ECO tag and the Opening plus
 * Variation text, each as an int length followed by two-byte chars.
 */
package com.welrirel.perfectchessdb.eco;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.NullProgressNotifier;
import com.welrirel.perfectchessdb.Position;
import com.welrirel.perfectchessdb.databases.pgn.PGNDatabase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class EcoFileGenerator
{
	public static void main(String[] args)
	{
		try
		{
			// The old table is deleted first because RandomAccessFile in rw mode overwrites
			// without truncating, so a shorter new table would keep stale bytes at its end.
			new File("eco.tab").delete();
			PGNDatabase ecoBase = new PGNDatabase("pgn/eco.pgn");
			ecoBase.load(new NullProgressNotifier());

			RandomAccessFile rFile = new RandomAccessFile("eco.tab", "rw");

			for (int i = 0; i < ecoBase.getNumberOfGames(); i++)
			{
				Game game = ecoBase.getStaticGame(i);
				game.gotoEnd();

				String code = game.getInfo().getTag("ECO");
				String name =
						game.getInfo().getTag("Opening") + " " + game.getInfo().getTag("Variation", "");

				Position pos = game.getPosition();
				rFile.writeLong(pos.getHashCode());
				rFile.writeInt(code.length());
				rFile.writeChars(code);
				rFile.writeInt(name.length());
				rFile.writeChars(name);
			}

			rFile.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
