/*
 * Serializes a Game into a BufferedRandomAccessFile as one record, bracketed by beginWrite and
 * endWrite. The record is a length-prefixed header of all GameInfo tags joined by '$', then a
 * stream of shorts, then a GAME_END marker. The stream starts with the root node's first comment,
 * square colors and arrows, followed by each move and its annotations in the order the game's
 * traverse call reports lines. Text and lists sit between begin/end marker pairs. A colored square
 * or an arrow is packed into one short through Move.create with a zero first argument.
 */
package com.welrirel.perfectchessdb.databases.pcdb;

import com.welrirel.perfectchessdb.Arrow;
import com.welrirel.perfectchessdb.BufferedRandomAccessFile;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.IGameTraverseListener;
import com.welrirel.perfectchessdb.Move;
import com.welrirel.perfectchessdb.Node;

import java.io.IOException;

public class PCDBWriterV1 implements IPCDBWriter
{
	/**
	 * Reused for every header and cleared in writeHeader, so no text from an earlier game carries
	 * over.
	 */
	private StringBuilder builder = new StringBuilder(100);

	@Override
	public void write(final BufferedRandomAccessFile rFile, Game game) throws IOException
	{
		try
		{
			// If any step below throws, endWrite is not reached and the exception goes back to the
			// caller.
			rFile.beginWrite();

			writeHeader(rFile, game);
			writeMoves(rFile, game);
			// Written after the last LINE_END that the traversal emits, so a reader knows where
			// this game's record stops.
			rFile.writeShort(GAME_END);

			rFile.endWrite();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	private void writeHeader(final BufferedRandomAccessFile rFile, Game game) throws IOException
	{
		try
		{
			GameInfo info = game.getInfo();
			builder.setLength(0);
			for (String tag : GameInfo.ALL_TAGS)
			{
				// The standard start position is stored as "-", the same as a missing tag, so
				// ordinary games do not repeat the full FEN.
				if ("FEN".equals(tag) && info.getTag("FEN").equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"))
				{
					builder.append("-$");
				}
				else
				{
					builder.append(info.getTag(tag, "-"));
					builder.append("$");
				}
			}
			// Drops the trailing separator, so tags "A" and "B" give "A$B" rather than "A$B$".
			builder.deleteCharAt(builder.length() - 1);
			byte[] headerBytes = builder.toString().getBytes("UTF-8");
			// The prefix is a count of UTF-8 bytes, not characters; for example, "é" counts as 2.
			rFile.writeInt(headerBytes.length);
			rFile.write(headerBytes);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	private void writeMoves(final BufferedRandomAccessFile rFile, Game game) throws IOException
	{
		try
		{
			Node root = game.getRootNode();

			// first comment for root node
			if (game.getFirstComment().length() > 0)
			{
				rFile.writeShort(POST_COMMENT_BEGIN);
				// The text has no length prefix, so POST_COMMENT_END is what closes it for a
				// reader.
				rFile.writeChars(game.getFirstComment());
				rFile.writeShort(POST_COMMENT_END);
			}

			if (root.hasSquareColors())
			{
				rFile.writeShort(SQUARES_BEGIN);
				// Only squares with a color above zero are written, each as a move from that
				// square to itself carrying the color.
				for (int i = 0; i < 64; i++)
				{
					if (root.getSquareColor(i) > 0)
					{
						rFile.writeShort(Move.create(0, i, i, root.getSquareColor(i)).toShort());
					}
				}
				rFile.writeShort(SQUARES_END);
			}

			// A null list writes nothing, while an empty list still writes the
			// ARROWS_BEGIN/ARROWS_END pair.
			if (root.getArrows() != null)
			{
				rFile.writeShort(ARROWS_BEGIN);
				for (Arrow arrow : root.getArrows())
				{
					rFile.writeShort(Move.create(0, arrow.from, arrow.to, arrow.color).toShort());
				}
				rFile.writeShort(ARROWS_END);
			}

		}
		catch (final IOException e)
		{
			e.printStackTrace();
			// A failed root block ends the write, so nothing of the game is written.
			throw e;
		}

		// Each line the traversal reports is wrapped in LINE_BEGIN/LINE_END, so variations nest in
		// the order traverse visits them.
		game.traverse(new IGameTraverseListener()
		{
			@Override
			public void notifyLineStart()
			{
				try
				{
					rFile.writeShort(LINE_BEGIN);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void notifyMove(Node node)
			{
				try
				{
					// The move comes first, followed by its annotations in a fixed order:
					// pre-comment, post-comment, NAGs, squares, arrows. A reader must expect that
					// order.
					rFile.writeShort(node.getMove().toShort());
					if (node.getPreComment().length() > 0)
					{
						rFile.writeShort(PRE_COMMENT_BEGIN);
						rFile.writeChars(node.getPreComment());
						rFile.writeShort(PRE_COMMENT_END);
					}
					if (node.getPostComment().length() > 0)
					{
						rFile.writeShort(POST_COMMENT_BEGIN);
						rFile.writeChars(node.getPostComment());
						rFile.writeShort(POST_COMMENT_END);
					}

					if (node.getNags() != null)
					{
						rFile.writeShort(NAG_BEGIN);
						for (short nag : node.getNags())
						{
							rFile.writeShort(nag);
						}
						rFile.writeShort(NAG_END);
					}

					if (node.hasSquareColors())
					{
						rFile.writeShort(SQUARES_BEGIN);
						for (int i = 0; i < 64; i++)
						{
							if (node.getSquareColor(i) > 0)
							{
								rFile.writeShort(Move.create(0, i, i, node.getSquareColor(i)).toShort());
							}
						}
						rFile.writeShort(SQUARES_END);
					}

					if (node.getArrows() != null)
					{
						rFile.writeShort(ARROWS_BEGIN);
						for (Arrow arrow : node.getArrows())
						{
							rFile.writeShort(Move.create(0, arrow.from, arrow.to, arrow.color).toShort());
						}
						rFile.writeShort(ARROWS_END);
					}
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void notifyLineEnd()
			{
				try
				{
					rFile.writeShort(LINE_END);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
