/*
 * Builds each game as one string before writing it. getHeader() makes the tag lines, writeLine()
 * walks the move tree recursively for the main line and its variations, and append() places every
 * token, breaking lines at LINE_LENGTH. lineStart is the only state: write() resets it after the
 * header, so the header never counts toward the length of a movetext line.
 */
package com.welrirel.perfectchessdb.databases.pgn;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.Node;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Writes games as PGN: tag pairs, a blank line, the movetext with the result and a blank line.
 */
public class PGNWriter
{
	private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	/** Movetext lines are broken before they get longer than this. */
	private static final int LINE_LENGTH = 79;

	private final Writer writer;

	/** Where the movetext line being written starts. */
	private int lineStart;

	public PGNWriter(Writer writer)
	{
		this.writer = writer;
	}

	/**
	 * Returns the tag-pair lines. The seven roster tags (the first of GameInfo.ALL_TAGS) are always
	 * written; other tags only when they hold a value, and the FEN only for another start.
	 */
	public static String getHeader(Game game)
	{
		GameInfo info = game.getInfo();

		// The fixed tags come first in their ALL_TAGS order, then the game's other tags in
		// alphabetical order; a tag already in ALL_TAGS is not added twice.
		ArrayList<String> tags = new ArrayList<String>(Arrays.asList(GameInfo.ALL_TAGS));
		for (String tag : new TreeSet<String>(info.getTags()))
		{
			if (!tags.contains(tag))
			{
				tags.add(tag);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tags.size(); i++)
		{
			String tag = tags.get(i);
			// Missing roster tags are written empty, except Result, which gets "*".
			String value = info.getTag(tag, i < 7 ? (tag.equals(GameInfo.TAG_RESULT) ? "*" : "") : "");
			// Example: an empty extra tag, a "-" value, or a FEN equal to START_FEN is left out,
			// while an empty roster tag is still written.
			if (i < 7 || (value.length() > 0 && !value.equals("-") && !(tag.equals(GameInfo.TAG_FEN) && value.equals(START_FEN))))
			{
				// Backslashes are escaped before quotes, since the other order would double the
				// backslashes added for quotes; a"b is written as a\"b.
				sb.append("[" + tag + " \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Appends one game.
	 */
	public void write(Game game) throws IOException
	{
		StringBuilder sb = new StringBuilder(getHeader(game));
		sb.append('\n');
		// Line lengths are measured from here, so the header lines do not count.
		lineStart = sb.length();

		Node root = game.getRootNode();
		// The root's comment is the comment in front of the first move.
		if (root.getPostComment().length() > 0)
		{
			append(sb, "{" + root.getPostComment() + "}");
		}
		if (root.rightNodes.size() > 0)
		{
			// Only the root's first child starts the main line; its siblings are written as
			// variations after it.
			writeLine(sb, root.rightNodes.get(0), true);
		}
		append(sb, game.getInfo().getTag(GameInfo.TAG_RESULT, "*"));
		sb.append("\n\n");

		writer.write(sb.toString());
	}

	/**
	 * Writes a line from node n on, in the order of GameModel.getNotation. With siblings, the
	 * variations of a move follow it in parentheses; the first move of a variation leaves its
	 * siblings to the line that holds them.
	 */
	private void writeLine(StringBuilder sb, Node n, boolean siblings)
	{
		// This flag asks getNotation for a move number on the first move and again after every
		// comment or variation.
		boolean moveNumber = true;
		while (n != null)
		{
			if (n.getPreComment().length() > 0)
			{
				append(sb, "{" + n.getPreComment() + "}");
				moveNumber = true;
			}

			append(sb, n.getNotation(false, moveNumber));
			moveNumber = false;

			if (n.getNags() != null)
			{
				for (short nag : n.getNags())
				{
					append(sb, "$" + nag);
				}
			}

			if (n.getPostComment().length() > 0)
			{
				append(sb, "{" + n.getPostComment() + "}");
				moveNumber = true;
			}

			if (siblings)
			{
				// A node's alternatives are the other children of its parent, with index 0 being
				// the node itself. The recursive call passes false because its first node is one
				// of these alternatives, whose siblings are written here.
				for (int i = 1; i < n.leftNode.rightNodes.size(); i++)
				{
					append(sb, "(");
					writeLine(sb, n.leftNode.rightNodes.get(i), false);
					// Appended directly so that no space comes before ')'.
					sb.append(')');
					moveNumber = true;
				}
			}
			// Only the first node of a variation skips its siblings; the later moves write theirs.
			siblings = true;

			n = n.rightNodes.size() > 0 ? n.rightNodes.get(0) : null;
		}
	}

	/**
	 * Appends a token after a space, or on a new line when the line would get too long. A token
	 * right after "(" gets no space.
	 */
	private void append(StringBuilder sb, String token)
	{
		// A token at the start of a line or right after '(' gets no separator.
		if (sb.length() > lineStart && sb.charAt(sb.length() - 1) != '(')
		{
			// Example: with 75 characters on the line, "Nf3" needs 75 + 1 + 3 = 79 and fits, while
			// "Nxf3" needs 80 and starts a new line; a token longer than the limit is never split.
			if (sb.length() - lineStart + 1 + token.length() > LINE_LENGTH)
			{
				sb.append('\n');
				lineStart = sb.length();
			}
			else
			{
				sb.append(' ');
			}
		}
		sb.append(token);
	}

	public void close() throws IOException
	{
		writer.close();
	}
}
