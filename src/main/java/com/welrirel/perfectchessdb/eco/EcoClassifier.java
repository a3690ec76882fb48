/*
 * Maps position hashes to ECO openings held in one static table shared by all callers. load fills
 * the table from records made of a long hash, then an int length and that many chars of ECO code,
 * then an int length and that many chars of name. classify walks a game backwards, from its end or
 * from the current node, and returns the first tabled opening it meets, or null if none is found.
 * Because the walk starts at the latest move, the deepest matching position wins, and the game is
 * put back on its starting node afterwards.
 */
package com.welrirel.perfectchessdb.eco;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.Node;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class EcoClassifier
{
	private static HashMap<Long, EcoOpening> ecos = new HashMap<Long, EcoOpening>();

	public static void load(InputStream is)
	{
		try
		{
			DataInputStream dis = new DataInputStream(is);
			// Records are read only while the stream reports bytes available, and a later record
			// with the same hash replaces an earlier one.
			while (dis.available() > 0)
			{
				EcoOpening opening = new EcoOpening();
				long hash = dis.readLong();
				int length = dis.readInt();
				for (int i = 0; i < length; i++)
				{
					opening.code += dis.readChar();
				}
				length = dis.readInt();
				for (int i = 0; i < length; i++)
				{
					opening.name += dis.readChar();
				}
				ecos.put(hash, opening);
			}
			dis.close();
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static EcoOpening classify(Game game, boolean classifyToCurrentPosition)
	{
		EcoOpening opening = null;
		game.supressNotifications(true);
		Node curNode = game.getCurNode();
		if (!classifyToCurrentPosition) {
			game.gotoEnd();
		}
		do
		{
			long hashCode = game.getPosition().getHashCode();
			if (ecos.get(hashCode) != null)
			{
				opening = ecos.get(hashCode);
				break;
			}
		}
		while (game.goBack());
		game.gotoNode(curNode);
		game.supressNotifications(false);
		return opening;
	}
}
