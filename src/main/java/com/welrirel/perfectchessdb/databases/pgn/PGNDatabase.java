/*
 * Keeps a game database as a plain PGN text file, with a game index file (path + ".idx") of byte
 * offsets and a search index file (path + ".tix"). load must run first. It creates a missing file,
 * reads the byte-order mark to choose UTF-8 or ISO-8859-1, and scans the file into the index only
 * when no index exists. Games are read by skipping to an indexed offset and parsing with
 * PGNReader. Added or replaced games are appended, and their index entries point at the new text.
 * compact rewrites the file without deleted games and rebuilds the index. currentGameIndex holds
 * the position for next/previous browsing.
 */
package com.welrirel.perfectchessdb.databases.pgn;

import com.welrirel.perfectchessdb.DatabaseManager;
import com.welrirel.perfectchessdb.FileUtils;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.IProgressNotifier;
import com.welrirel.perfectchessdb.databases.GameIndexFactory;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchessdb.databases.IGameIndex;
import com.welrirel.perfectchessdb.databases.SearchIndexFile;
import com.welrirel.perfectchessdb.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The PGN database class.
 *
 */
public class PGNDatabase implements IDatabase
{
	/**
	 * Reassigned by compact after the file is replaced.
	 */
	private File databaseFile;

	private IGameIndex gameIndex;
	private SearchIndexFile searchIndexFile;

	/**
	 * -1 means no game is current, and both hasNextGame and hasPreviousGame then return false.
	 */
	private int currentGameIndex = -1;

	/**
	 * Set from the byte-order mark. It chooses the charset for both reading games and openWriter.
	 */
	private boolean utf8 = false;

	/**
	 * Only assigned here, so isReadOnly always reports true.
	 */
	private boolean readOnly = true;

	private String path;

	/**
	 * Only stores the path; no file is touched until load.
	 */
	public PGNDatabase(String path) throws IOException
	{
		this.path = path;
	}

	@Override
	public void load(IProgressNotifier notifier) throws IOException
	{
		databaseFile = new File(path);

		if (!databaseFile.exists())
		{
			databaseFile.createNewFile();
		}

		gameIndex = GameIndexFactory.getGameIndex(path + ".idx");

		// The byte-order mark decides how games are decoded, also when the index exists already.
		UnicodeBOMInputStream bomStream = new UnicodeBOMInputStream(new FileInputStream(databaseFile));
		utf8 = bomStream.getBOM() == UnicodeBOMInputStream.BOM.UTF_8;
		bomStream.close();

		// An existing index is used as it is, so the full scan runs only when there is no index.
		if (!gameIndex.exists())
		{
			createIndexFile(notifier, databaseFile);
		}

		searchIndexFile = new SearchIndexFile(path + ".tix");

		notifier.madeProgress(100);
	}

	public void createIndexFile(final IProgressNotifier notifier, File file) throws IOException
	{
		boolean canceled = false;

		try
		{
			gameIndex.clear();
			gameIndex.setNumberOfGames(0);

			FileInputStream fis = new FileInputStream(databaseFile);

			UnicodeBOMInputStream ubis = new UnicodeBOMInputStream(fis);
			// Skipping the mark keeps it out of the first line, so the first tag line still starts
			// with '['.
			ubis.skipBOM();

			utf8 = ubis.getBOM() == UnicodeBOMInputStream.BOM.UTF_8;

			// ISO-8859-1 turns every byte into one char, so a line's length equals its byte count
			// even in a UTF-8 file; for example, the two bytes of "é" count as 2. This keeps
			// seekPos a true byte offset.
			MyLineNumberReader mlnr = new MyLineNumberReader(new BufferedReader(new InputStreamReader(ubis, StandardCharsets.ISO_8859_1)));

			String readLine = mlnr.readLine();
			// Offsets count from the start of the file, byte-order mark included, as games are read
			// by skipping from there.
			long seekPos = ubis.getBOM().bytes.length;
			int numberOfGames = 0;

			boolean firstGame = true;
			boolean newGame = true;
			boolean inHeaderSection = false;

			int len = readLine.length();
			while (true)
			{
				readLine = readLine.trim();
				// Inside a header, blank lines take this branch too. That way the blank line
				// between tags and moves never sets newGame, and only a blank line after the
				// movetext does.
				if (inHeaderSection || readLine.length() > 0)
				{
					// A line starts a new game only if it follows a blank line (or is the first
					// game) and looks like a tag. It must be longer than 4 characters, begin with
					// '[' and end with a quote and ']', as in [Event "X"]. Later tags in the same
					// header do not count, because newGame stays false until the next blank line
					// outside a header.
					if (((newGame == false) && (firstGame == false)) || (readLine.length() <= 4) || (readLine.charAt(0) != '[') || (readLine.charAt(readLine.length() - 1) != ']') || (readLine.charAt(readLine.length() - 2) != '"'))
					{
						if (readLine.length() > 0)
						{
							if (!readLine.startsWith("["))
							{
								inHeaderSection = false;
							}
						}
					}
					else
					{
						gameIndex.addGameToIndex(seekPos, false);
						numberOfGames++;

						newGame = false;
						inHeaderSection = true;
						firstGame = false;
					}
				}
				else
				{
					newGame = true;
				}

				// The untrimmed length is added, including the line ending that MyLineNumberReader
				// keeps, so the offset lands on the next line's first byte.
				seekPos += len;

				// Progress is reported in bytes, and a true return cancels the scan.
				if (notifier.madeProgress(len))
				{
					canceled = true;
					break;
				}

				readLine = mlnr.readLine();

				len = readLine.length();

				// MyLineNumberReader returns an empty string only at end of file, because a blank
				// line still carries its line ending.
				if ((readLine == null) || (len == 0))
				{
					break;
				}
			}
			ubis.close();
			fis.close();
			mlnr.close();

			// A canceled scan deletes its partial index; otherwise the counted games are stored.
			if (canceled)
			{
				gameIndex.delete();
			}
			else
			{
				gameIndex.setNumberOfGames(numberOfGames);
			}

		}
		catch (final Exception e)
		{
			e.printStackTrace();
			// A failed scan removes its partial index as a canceled one does, and the caller is told.
			gameIndex.delete();
			throw new IOException(e);
		}
	}

	@Override
	public Game getStaticGame(int index)
	{
		return getGame(index);
	}

	@Override
	public Game getGame(int index)
	{
		Game game = null;

		// Indexes at or past the possibly capped count return null, as does any read or parse
		// failure.
		if (index < getNumberOfGames())
		{
			try
			{
				final long gamePos = gameIndex.getGameStartPosition(index);

				FileInputStream fis;
				fis = new FileInputStream(databaseFile);
				try
				{
					// The offset counts from the file start, including any byte-order mark, which
					// matches how createIndexFile counted it.
					fis.skip(gamePos);

					game = new PGNReader(fis, utf8).parseGame();
					game.gotoStart();
					// A game just read from disk has no unsaved edits.
					game.setModified(false);
					game.setIndex(index);
				}
				finally
				{
					fis.close();
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}

		return game;
	}

	@Override
	public GameInfo getGameInfo(int index)
	{
		GameInfo info = null;

		if (index >= getNumberOfGames())
		{
			info = null;
		}
		else
		{
			try
			{
				boolean delflag = gameIndex.isGameMarkedDeleted(index);
				FileInputStream fis = new FileInputStream(databaseFile);
				try
				{
					final long gamePos = gameIndex.getGameStartPosition(index);
					fis.skip(gamePos);

					info = PGNReader.parseGameInfo(fis, utf8);
					// The counter is one-based, so index 0 shows as game 1.
					info.setCounter(index + 1);
					info.setMarkedAsDeleted(delflag);
				}
				finally
				{
					fis.close();
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}

		return info;
	}

	@Override
	public long getNumberOfGames()
	{
		// Without the full version, the count is capped; an index of 12000 games reports 5000.
		return DatabaseManager.getInstance().getFullVersion() || gameIndex.getNumberOfGames() <= 5000 ? gameIndex.getNumberOfGames() : 5000;
	}

	@Override
	public boolean hasNextGame()
	{
		// With 5000 games, the last game that has a next one is index 4998.
		return currentGameIndex != -1 && (currentGameIndex < (getNumberOfGames() - 1));
	}

	@Override
	public boolean hasPreviousGame()
	{
		return currentGameIndex != -1 && currentGameIndex > 0;
	}

	@Override
	public Game getNextGame()
	{
		Game game = null;
		if (hasNextGame())
		{
			// The position moves before the game is read, so it advances even if the read returns
			// null.
			setCurrentGameIndex(currentGameIndex + 1);
			game = getStaticGame(currentGameIndex);
		}

		return game;
	}

	@Override
	public Game getPreviousGame()
	{
		Game game = null;
		if (hasPreviousGame())
		{
			setCurrentGameIndex(currentGameIndex - 1);
			game = getStaticGame(currentGameIndex);
		}

		return game;
	}

	@Override
	public String getFilename()
	{
		return databaseFile.getName();
	}

	@Override
	public String getDate()
	{
		return new Date(databaseFile.lastModified()).toLocaleString();
	}

	@Override
	public File getFile()
	{
		return databaseFile;
	}

	@Override
	public DatabaseType getType()
	{
		return DatabaseType.PGN;
	}

	@Override
	public void replaceGame(Game game)
	{
		try
		{
			// The file length before appending is where the new text will begin.
			final long startPosOfNewGame = databaseFile.length();
			Writer fw = openWriter(databaseFile, true);
			PGNWriter pgn = new PGNWriter(fw);

			try
			{
				pgn.write(game);
			}
			finally
			{
				fw.close();
			}

			game.setModified(false);

			// The entry now points at the appended copy, and the old text stays in the file until
			// compact.
			gameIndex.replaceGameIndex(game.getIndex(), startPosOfNewGame);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void addGame(Game game)
	{
		try
		{
			// The new game takes the count before it was added, so the first game gets index 0.
			game.setIndex((int) getNumberOfGames());

			final long startPosOfNewGame = databaseFile.length();
			Writer fw = openWriter(databaseFile, true);
			PGNWriter pgn = new PGNWriter(fw);

			try
			{
				pgn.write(game);
			}
			finally
			{
				fw.close();
			}

			// Registered at the offset where its text was appended.
			gameIndex.addGameToIndex(startPosOfNewGame, true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void delete()
	{
		// Removes the PGN file and both index files.
		if (databaseFile.exists())
			databaseFile.delete();

		gameIndex.delete();

		searchIndexFile.delete();
	}

	@Override
	public void deleteGame(int index)
	{
		// Only the index entry is affected; the game's text stays in the file until compact leaves
		// it out.
		gameIndex.deleteGame(index);
	}

	public void printStats()
	{
		gameIndex.printStats();
	}

	@Override
	public boolean compact(final IProgressNotifier notifier)
	{
		try
		{
			File temp = File.createTempFile("temp", ".pgn");
			Writer fw = openWriter(temp, false);
			// The byte-order mark is kept, so the new file is decoded as the old one.
			if (utf8)
				fw.write('\uFEFF');
			PGNWriter pgn = new PGNWriter(fw);

			boolean canceled = false;

			try
			{
				// Deleted games are skipped and do not count toward progress.
				for (int i = 0; i < getNumberOfGames(); i++)
				{
					if (!gameIndex.isGameMarkedDeleted(i))
					{
						pgn.write(getStaticGame(i));

						canceled = notifier.madeProgress(1);

						if (canceled)
							break;
					}
				}
			}
			finally
			{
				pgn.close();
			}

			if (canceled)
			{
				temp.delete();
				return false;
			}

			// The original must be gone before the temporary file can take its name. If renaming
			// fails, the content is copied over instead.
			boolean deleted = databaseFile.delete();

			// replace
			if (!deleted)
			{
				Logger.getInstance().e("COULDNT DELETE FILE!");
				return false;
			}

			boolean renamed = temp.renameTo(databaseFile);

			if (!renamed)
			{
				FileUtils.copyFile(temp.getAbsolutePath(), databaseFile.getAbsolutePath());
				temp.delete();
			}

			// A fresh File object for the same path is used for the replaced file.
			databaseFile = new File(databaseFile.getAbsolutePath());

			// Every offset has changed, so the index is rebuilt by scanning the new file.
			createIndexFile(notifier, databaseFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Opens a writer in the charset games are read with: UTF-8 after a byte-order mark, else one
	 * byte per character.
	 */
	private Writer openWriter(File file, boolean append) throws IOException
	{
		return new OutputStreamWriter(new FileOutputStream(file, append), utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}

	@Override
	public void setCurrentGameIndex(int index)
	{
		currentGameIndex = index;
	}

	@Override
	public boolean hasSearchIndex()
	{
		return searchIndexFile.isCreated();
	}

	@Override
	public void createSearchIndex(IProgressNotifier notifier)
	{
		searchIndexFile.create(notifier, this);
	}

	@Override
	public long getGameStartPosition(int index)
	{
		return gameIndex.getGameStartPosition(index);
	}

	@Override
	public boolean isGameMarkedDeleted(int index)
	{
		return gameIndex.isGameMarkedDeleted(index);
	}

	@Override
	public long readNumberOfGamesFromIndexFile()
	{
		return gameIndex.readNumberOfGamesFromIndexFile();
	}

	@Override
	public SearchIndexFile getSearchIndex()
	{
		return searchIndexFile;
	}

	@Override
	public void moveGame(int fromIndex, int toIndex)
	{
	}

	@Override
	public boolean isReadOnly()
	{
		return readOnly;
	}

	@Override
	public Game reloadCurrentGame()
	{
		// Rereads the current game from disk, which drops any edits held in memory.
		return (currentGameIndex == -1) ? null : getGame(currentGameIndex);
	}
}
