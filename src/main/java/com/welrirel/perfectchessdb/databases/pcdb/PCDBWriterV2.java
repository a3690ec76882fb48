/*
 * Serializes a Game into a BufferedRandomAccessFile as one record, bracketed by beginWrite and
 * endWrite. The header is a fixed sequence of fields: ten strings written with writeUTF, the two
 * Elo values as shorts, and the FEN. The move stream follows: the root's first comment, square
 * colors and arrows, then each move with its annotations as the game's traverse call reports
 * lines. A GAME_END marker closes the record. Colored squares and arrows are packed into single
 * shorts through Move.create with a zero first argument.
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

public class PCDBWriterV2 implements IPCDBWriter
{

	@Override
	public void write(final BufferedRandomAccessFile dos, Game game) throws IOException
	{
		try
		{
			// If any step below throws, endWrite is not reached and the exception is rethrown to
			// the caller.
			dos.beginWrite();

			writeHeader(dos, game);
			writeMoves(dos, game);
			dos.writeShort(GAME_END);

			dos.endWrite();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	private void writeHeader(final BufferedRandomAccessFile dos, Game game) throws IOException
	{
		try
		{
			GameInfo info = game.getInfo();
			// The fields carry no names, so a reader must take them in exactly this order: event,
			// site, date, round, white, black, ECO, annotator, category, result, the Elo values,
			// then the FEN.
			dos.writeUTF(info.getEvent());
			dos.writeUTF(info.getSite());
			dos.writeUTF(info.getDate());
			dos.writeUTF(info.getRound());
			dos.writeUTF(info.getWhite());
			dos.writeUTF(info.getBlack());
			dos.writeUTF(info.getEco());
			dos.writeUTF(info.getAnnotator());
			// The category is stored as its toString text.
			dos.writeUTF(info.getCategory().toString());
			dos.writeUTF(info.getResultAsNormalString());
			// Each rating takes two bytes, unlike the string fields around it.
			dos.writeShort(info.getWhiteElo());
			dos.writeShort(info.getBlackElo());
			// The standard start position is written as "-" to keep ordinary games short.
			if (info.getFEN().equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"))
			{
				dos.writeUTF("-");
			}
			else
			{
				dos.writeUTF(info.getFEN());
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	private void writeMoves(final BufferedRandomAccessFile dos, Game game) throws IOException
	{
		try
		{
			Node root = game.getRootNode();

			// first comment for root node
			if (game.getFirstComment().length() > 0)
			{
				dos.writeShort(POST_COMMENT_BEGIN);
				// The text has no length prefix here, so POST_COMMENT_END is what closes it.
				dos.writeChars(game.getFirstComment());
				dos.writeShort(POST_COMMENT_END);
			}

			if (root.hasSquareColors())
			{
				dos.writeShort(SQUARES_BEGIN);
				// All 64 squares are scanned, and only those with a color above zero are written,
				// each as a move from the square to itself.
				for (int i = 0; i < 64; i++)
				{
					if (root.getSquareColor(i) > 0)
					{
						dos.writeShort(Move.create(0, i, i, root.getSquareColor(i)).toShort());
					}
				}
				dos.writeShort(SQUARES_END);
			}

			// A null list writes nothing, while an empty list still writes the
			// ARROWS_BEGIN/ARROWS_END pair.
			if (root.getArrows() != null)
			{
				dos.writeShort(ARROWS_BEGIN);
				for (Arrow arrow : root.getArrows())
				{
					dos.writeShort(Move.create(0, arrow.from, arrow.to, arrow.color).toShort());
				}
				dos.writeShort(ARROWS_END);
			}

		}
		catch (final IOException e)
		{
			e.printStackTrace();
			// Without the root block, the write ends and nothing of the game is written.
			throw e;
		}

		// LINE_BEGIN and LINE_END mark each line the traversal reports, so nested variations
		// appear as nested pairs.
		game.traverse(new IGameTraverseListener()
		{
			@Override
			public void notifyLineStart()
			{
				try
				{
					dos.writeShort(LINE_BEGIN);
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
					// After the move, its annotations follow in a fixed order: pre-comment,
					// post-comment, NAGs, squares, arrows.
					dos.writeShort(node.getMove().toShort());
					if (node.getPreComment().length() > 0)
					{
						dos.writeShort(PRE_COMMENT_BEGIN);
						dos.writeChars(node.getPreComment());
						dos.writeShort(PRE_COMMENT_END);
					}
					if (node.getPostComment().length() > 0)
					{
						dos.writeShort(POST_COMMENT_BEGIN);
						dos.writeChars(node.getPostComment());
						dos.writeShort(POST_COMMENT_END);
					}

					if (node.getNags() != null)
					{
						dos.writeShort(NAG_BEGIN);
						for (short nag : node.getNags())
						{
							dos.writeShort(nag);
						}
						dos.writeShort(NAG_END);
					}

					if (node.hasSquareColors())
					{
						dos.writeShort(SQUARES_BEGIN);
						for (int i = 0; i < 64; i++)
						{
							if (node.getSquareColor(i) > 0)
							{
								dos.writeShort(Move.create(0, i, i, node.getSquareColor(i)).toShort());
							}
						}
						dos.writeShort(SQUARES_END);
					}

					if (node.getArrows() != null)
					{
						dos.writeShort(ARROWS_BEGIN);
						for (Arrow arrow : node.getArrows())
						{
							dos.writeShort(Move.create(0, arrow.from, arrow.to, arrow.color).toShort());
						}
						dos.writeShort(ARROWS_END);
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
					dos.writeShort(LINE_END);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

}
