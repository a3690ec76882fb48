/*
 * Parses PGN text character by character. next() and unread() walk one buffered line at a time,
 * skipToTags() finds the next '[' at a line start, readTag() collects the tag pairs, and
 * readMoves() replays the movetext on a Game. parseMove() turns each SAN token into a Move for the
 * current position, and the tokens are cut by readToken(), readComment() and stripMoveNumber().
 * The fields line, pos and lineNumber are the only state and carry over between parseGame() calls,
 * so one reader returns game after game from the same stream.
 */
package com.welrirel.perfectchessdb.databases.pgn;

import com.welrirel.perfectchessdb.Chess;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.Move;
import com.welrirel.perfectchessdb.MoveGenerator;
import com.welrirel.perfectchessdb.Node;
import com.welrirel.perfectchessdb.Position;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads PGN games from a stream, one game per parseGame() call. Text in front of a game's first
 * tag line is passed over, so the stream may start a little before the game.
 */
public class PGNReader
{
	/** The suffixes that stand for NAGs 1 to 6. */
	private static final String[] SUFFIXES = {"!", "?", "!!", "??", "!?", "?!"};

	/** Characters that end a move token. */
	private static final String DELIMITERS = "{};()$!?[";

	private final MyLineNumberReader reader;

	/**
	 * The line being read, terminator included, and the position of its next character. They live
	 * in the object so that a game's last line is not lost to the next parseGame() call.
	 */
	private String line = "";
	/**
	 * pos equals line.length() from the start, so the first next() call reads the first line.
	 */
	private int pos = 0;
	/**
	 * Counts the lines read so far; it only feeds the illegal-move message.
	 */
	private int lineNumber = 0;

	public PGNReader(InputStream is, boolean utf8)
	{
		// ISO-8859-1 maps every byte to one character, so input that is not UTF-8 still decodes.
		reader = new MyLineNumberReader(new BufferedReader(new InputStreamReader(is, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1)));
	}

	/**
	 * Reads only the tag pairs of the game at the stream's position.
	 */
	public static GameInfo parseGameInfo(InputStream is, boolean utf8) throws IOException
	{
		// A throwaway reader: it stops after the tags, and the movetext is not parsed.
		PGNReader pgnReader = new PGNReader(is, utf8);
		GameInfo info = new GameInfo();
		// Without any tag line, the result is an empty GameInfo.
		if (pgnReader.skipToTags())
		{
			String[] tag;
			while ((tag = pgnReader.readTag()) != null)
			{
				info.setTag(tag[0], tag[1]);
			}
		}
		return info;
	}

	/**
	 * Returns the next game, or null when the input holds no further game. An illegal or
	 * unreadable move ends the game's moves; what was read is kept and the rest of the movetext is
	 * passed over.
	 */
	public Game parseGame() throws IOException
	{
		// This also passes over whatever the previous call left unread, such as the rest of a line
		// after the result.
		if (!skipToTags())
		{
			return null;
		}

		Game game = new Game();
		String[] tag;
		while ((tag = readTag()) != null)
		{
			game.setTag(tag[0], tag[1]);
		}

		// readMoves stops at the result, at '*', at the end of input, or at a '[' that it puts
		// back for the next call.
		readMoves(game);

		return game;
	}

	/**
	 * Moves on to the next line whose first visible character is '['.
	 */
	private boolean skipToTags() throws IOException
	{
		boolean lineStart = true;
		int c;
		while ((c = next()) >= 0)
		{
			// '[' counts only as the first visible character of a line; a bracket further along,
			// for example inside a comment, is passed over.
			if (c == '[' && lineStart)
			{
				// The bracket is put back so that readTag() sees it.
				unread(c);
				return true;
			}
			// Lines keep their terminator, so '\n' or '\r' marks the start of the next line; a
			// byte-order mark character is treated like whitespace, so a tag line behind one still
			// counts.
			if (c == '\n' || c == '\r')
			{
				lineStart = true;
			}
			else if (!Character.isWhitespace(c) && c != '\uFEFF')
			{
				lineStart = false;
			}
		}
		return false;
	}

	/**
	 * Reads one tag pair as name and value, or returns null when the next token is no tag.
	 */
	private String[] readTag() throws IOException
	{
		int c = skipWhitespace();
		// Anything else is put back for readMoves().
		if (c != '[')
		{
			unread(c);
			return null;
		}

		StringBuilder name = new StringBuilder();
		// The name ends at whitespace or at the opening quote; the next loop then skips to that
		// quote.
		while ((c = next()) >= 0 && !Character.isWhitespace(c) && c != '"')
		{
			name.append((char) c);
		}
		while (c >= 0 && c != '"')
		{
			c = next();
		}

		StringBuilder value = new StringBuilder();
		// Example: [White "A \"B\""] gives the name White and the value A "B".
		while ((c = next()) >= 0 && c != '"')
		{
			// a backslash escapes a quote or a backslash
			if (c == '\\')
			{
				c = next();
			}
			value.append((char) c);
		}
		// Skips to ']' so the next readTag() starts after this tag, even with text between the
		// closing quote and the bracket.
		while (c >= 0 && c != ']')
		{
			c = next();
		}

		return new String[] {name.toString(), value.toString()};
	}

	/**
	 * Reads the movetext up to the result, the end of input or the next game's tags. Variations
	 * are built as PCDBReaderV2 builds them: the node is remembered and the cursor steps back one
	 * move.
	 */
	private void readMoves(Game game) throws IOException
	{
		// Set only for the replay below; the matching call at the end turns it off again.
		game.setAlwaysAddMoves(true);

		// A stack of nodes to return to, one per open '(', so that nested variations unwind in
		// order.
		ArrayList<Node> lines = new ArrayList<Node>();
		// A comment in front of a variation's first move waits here for that move.
		String preComment = null;
		boolean variationStart = false;
		// After an illegal move, the rest of the movetext is still read token by token, so the
		// loop still stops at the result or the next tags, but nothing more is added to the game.
		boolean failed = false;

		int c;
		while ((c = skipWhitespace()) >= 0)
		{
			if (c == '[')
			{
				// the next game's tags: this game has no result
				unread(c);
				break;
			}
			else if (c == '*')
			{
				break;
			}
			else if (c == '{' || c == ';')
			{
				String comment = readComment(c);
				if (failed)
				{
					continue;
				}
				// Right after '(' the cursor stands on the move before the variation, so the
				// comment is held back for the variation's first move instead of going to that
				// earlier move.
				if (variationStart)
				{
					preComment = preComment == null ? comment : preComment + " " + comment;
				}
				else
				{
					Node node = game.getCurNode();
					// Several comments after one move are joined with a space.
					node.setPostMoveComment(node.getPostComment().length() == 0 ? comment : node.getPostComment() + " " + comment);
				}
			}
			else if (c == '(')
			{
				if (!failed)
				{
					// The current node is the move the variation replaces; stepping back one move
					// puts the position where that move was played, so the variation's first move
					// is played from the same position.
					lines.add(game.getCurNode());
					game.goBack();
					variationStart = true;
				}
			}
			else if (c == ')')
			{
				if (!failed && lines.size() > 0)
				{
					// Returns to the saved node so the main line goes on after the variation; a
					// pre-comment that never found a move is dropped.
					game.gotoNode(lines.remove(lines.size() - 1));
					variationStart = false;
					preComment = null;
				}
			}
			else if (c == '$' || c == '!' || c == '?')
			{
				// Example: "$14" reads the digits after '$' and gives 14; "!?" reads both marks
				// and gives its SUFFIXES index 4 plus 1, so 5.
				String nag = readToken(c, c == '$' ? "0123456789" : "!?", true);
				if (!failed)
				{
					short n = (short) (c == '$' ? Integer.parseInt(nag.substring(1)) : Arrays.asList(SUFFIXES).indexOf(nag) + 1);
					game.getCurNode().addNag(n);
				}
			}
			else
			{
				// Stops at whitespace or at a delimiter, which is put back and read as its own
				// token next.
				String token = readToken(c, DELIMITERS, false);
				if (token.equals("1-0") || token.equals("0-1") || token.equals("1/2-1/2"))
				{
					break;
				}
				// A token like "12." becomes empty and is skipped; "12.e4" keeps "e4".
				token = stripMoveNumber(token);
				if (failed || token.length() == 0)
				{
					continue;
				}

				Move move = parseMove(game.getPosition(), token);
				if (move == null)
				{
					failed = true;
					System.err.println("PGN line " + lineNumber + ": illegal move " + token + " in " + game.getInfo().getInfoString(false));
					continue;
				}

				// The new node becomes the current one, so a following comment, NAG or '(' refers
				// to this move.
				game.doMove(move, true);
				if (preComment != null)
				{
					game.getCurNode().setPreMoveComment(preComment);
					preComment = null;
				}
				// The first move ends the variation start, so later comments go after moves again.
				variationStart = false;
			}
		}

		game.setAlwaysAddMoves(false);
	}

	/**
	 * Returns the move that a SAN token names in the position, or null when it names no legal
	 * move. "--" is the null move.
	 */
	static Move parseMove(Position position, String san)
	{
		int side = position.getToPlay();

		// Check and mate marks are dropped; legality is decided by the move lookup, not by these
		// marks.
		while (san.endsWith("+") || san.endsWith("#"))
		{
			san = san.substring(0, san.length() - 1);
		}

		try
		{
			// This is checked before '-' is removed below, which would empty the token.
			if (san.equals("--"))
			{
				return Move.NULL_MOVE;
			}
			if (san.equals("O-O") || san.equals("0-0") || san.equals("O-O-O") || san.equals("0-0-0"))
			{
				// The three-character forms are the short castle.
				Move move = san.length() == 3 ? Move.getShortCastle(side) : Move.getLongCastle(side);
				return position.isLegalMove(move) ? move : null;
			}

			// With the capture and dash marks removed, "exd5" becomes "ed5" and "Nxf3" becomes
			// "Nf3".
			san = san.replace("x", "").replace("-", "");
			char first = san.charAt(0);
			// A lower-case first letter is a pawn's file; piece letters are upper case.
			if (Character.isLowerCase(first))
			{
				// pawn: "e4", "exd5", "e8=Q" or "e8Q"
				int promotionPiece = 0;
				char last = san.charAt(san.length() - 1);
				// A trailing letter is the promotion piece: "e8=Q" and "e8q" both give 4 and leave
				// "e8".
				if (Character.isLetter(last))
				{
					promotionPiece = Chess.charToPiece(Character.toUpperCase(last));
					san = san.substring(0, san.length() - 1).replace("=", "");
				}
				int to = Chess.strToSqi(san.substring(san.length() - 2));
				// The pawn's starting file comes from the first letter, so "ed5" means the e-pawn
				// to d5.
				return MoveGenerator.getPawnMove(position, first - 'a', to, promotionPiece, side);
			}

			// piece: letter, optional from column and/or row, destination
			int to = Chess.strToSqi(san.substring(san.length() - 2));
			int col = -1;
			int row = -1;
			// Characters between the piece letter and the destination narrow down the origin:
			// "Nbd7" sets col 1 and "R1a3" sets row 0, while -1 leaves it open.
			for (char ch : san.substring(1, san.length() - 2).toCharArray())
			{
				if (ch >= 'a' && ch <= 'h')
				{
					col = ch - 'a';
				}
				else if (ch >= '1' && ch <= '8')
				{
					row = ch - '1';
				}
			}
			return MoveGenerator.getPieceMove(position, Chess.charToPiece(first), col, row, to, side);
		}
		catch (RuntimeException e)
		{
			// Tokens too short for their form, such as a lone "Q", throw inside substring or
			// charAt and count as no legal move.
			return null;
		}
	}

	/**
	 * Removes a leading move number such as "12." or "12...", and lone dots.
	 */
	private static String stripMoveNumber(String token)
	{
		int i = 0;
		// Examples: "12." and "12..." give "", "12...e5" gives "e5", and "..." gives "".
		while (i < token.length() && Character.isDigit(token.charAt(i)))
		{
			i++;
		}
		if (i < token.length() && token.charAt(i) != '.')
		{
			// "0-0" is castling, not a number
			return token;
		}
		while (i < token.length() && token.charAt(i) == '.')
		{
			i++;
		}
		return token.substring(i);
	}

	/**
	 * Reads a {comment} up to its closing brace or a ;comment up to the end of its line.
	 */
	private String readComment(int open) throws IOException
	{
		if (open == ';')
		{
			// A ';' comment runs to the end of the current line; trim() removes the line's
			// terminator.
			String comment = line.substring(pos);
			pos = line.length();
			return comment.trim();
		}

		StringBuilder sb = new StringBuilder();
		int c;
		// A brace comment may span lines, and its inner line breaks are kept, since only the ends
		// are trimmed; without a closing brace, it runs to the end of input.
		while ((c = next()) >= 0 && c != '}')
		{
			sb.append((char) c);
		}
		return sb.toString().trim();
	}

	/**
	 * Reads a token that starts with c. With inSet it goes on while the characters are in chars,
	 * else until whitespace or one of chars.
	 */
	private String readToken(int c, String chars, boolean inSet) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append((char) c);
		// The inSet form reads NAGs ('$' and digits, or a run of '!' and '?'); the other form
		// reads moves and results.
		while ((c = next()) >= 0 && (inSet ? chars.indexOf(c) >= 0 : !Character.isWhitespace(c) && chars.indexOf(c) < 0))
		{
			sb.append((char) c);
		}
		// The stopping character is given back so that the caller's loop reads it next.
		unread(c);
		return sb.toString();
	}

	private int skipWhitespace() throws IOException
	{
		int c;
		// Returns the first character that is not whitespace, or -1 at the end of input.
		while ((c = next()) >= 0 && Character.isWhitespace(c))
		{
		}
		return c;
	}

	/**
	 * Returns the next character, or -1 at the end of input.
	 */
	private int next() throws IOException
	{
		if (pos >= line.length())
		{
			line = reader.readLine();
			pos = 0;
			lineNumber++;
			// Because lines keep their terminator, only the end of input gives an empty line here.
			if (line.length() == 0)
			{
				return -1;
			}
		}
		return line.charAt(pos++);
	}

	/**
	 * Gives back the character just read; it is always in the current line.
	 */
	private void unread(int c)
	{
		if (c >= 0)
		{
			// After next(), pos is at least 1, so stepping back stays inside the line; -1 is not
			// put back.
			pos--;
		}
	}
}
