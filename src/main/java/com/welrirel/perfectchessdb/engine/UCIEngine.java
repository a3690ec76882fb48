/*
 * Drives an external UCI engine process through UciProcessIO. start runs the uci/isready handshake
 * and sets analyse mode and the thread count, analyzePosition runs a timed search, and
 * startAnalysis runs an infinite search whose output a ReadThread polls every 500 ms, passing
 * observers a table of eval, moves, depth and nps per line. Commands and replies share one queue,
 * so stopAnalysis must end the reader and drain the queue before any synchronous waitForAnswer
 * runs. fen, whiteToMove and multipv keep the running analysis so addLine and removeLine can
 * restart it.
 */
package com.welrirel.perfectchessdb.engine;

import com.welrirel.perfectchessdb.Chess;
import com.welrirel.perfectchessdb.Move;
import com.welrirel.perfectchessdb.Position;
import com.welrirel.perfectchessdb.logging.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.Observable;
import java.util.Vector;

public class UCIEngine extends Observable
{
	private UciProcessIO	engine;

	private boolean			isStarted		= false;

	private String			name			= "Engine";

	/**
	 * A forced mate is scored as plus or minus this value, with the sign giving the winning side
	 * from White's view.
	 */
	public static double	MATE			= 99999;

	private ReadThread		readThread		= null;

	private boolean			analysisRunning	= false;

	/**
	 * Number of principal variations requested; it sizes the slot array in sendLines, and
	 * removeLine keeps it at 1 or more.
	 */
	private short			multipv			= 1;

	/**
	 * FEN of the running analysis, from which convertMoves replays each reported line.
	 */
	private String			fen;

	private boolean			whiteToMove;

	private String			enginePath;

	private String			lastEval;

	private String			lastMoves;

	public UCIEngine(String path)
	{
		enginePath = path;
	}

	public void start() throws Exception
	{
		if (isStarted) return;

		engine = new UciProcessIO();
		engine.initialize(enginePath);
		sendToEngine("uci");
		Vector<String> answer = waitForAnswer("uciok");
		for (String line : answer)
		{
			if (line.contains("id name"))
			{
				name = line.substring("id name ".length());
			}
		}
		sendToEngine("isready");
		waitForAnswer("readyok");
		sendToEngine("setoption name UCI_AnalyseMode value true");

		// Requests one search thread per available processor.
		int cores = Runtime.getRuntime().availableProcessors();
		sendToEngine("setoption name Threads value " + cores);

		isStarted = true;
	}

	public void quit()
	{
		if (!isStarted) return;
		stopAnalysis();
		Logger.getInstance().d("UCI quit");
		sendToEngine("quit");
	}

	public BestMoveWithEvaluation analyzePosition(String fen, long time, boolean whiteToMove)
	{
		// A running infinite search is stopped first because its replies would mix into this
		// synchronous wait.
		boolean wasAnalysisRunning = analysisRunning;
		if (wasAnalysisRunning) stopAnalysis();
		sendToEngine("ucinewgame");
		sendToEngine("isready");
		waitForAnswer("readyok");
		sendToEngine("position fen " + fen);
		sendToEngine("isready");
		waitForAnswer("readyok");
		sendToEngine("go movetime " + time);
		Collection<String> answer = waitForAnswer("bestmove");

		BestMoveWithEvaluation result = new BestMoveWithEvaluation();
		// answer is reversed, so the first score found comes from the last info line before
		// bestmove.
		for (String line : answer)
		{
			if (line.indexOf("score cp") != -1)
			{
				// Skips "score cp "; for example "score cp -35 nodes" gives -0.35, which becomes
				// 0.35 with Black to move so the value is from White's side.
				String valueString = line.substring(line.indexOf("score cp") + 9).split(" ")[0];
				Double value = Double.parseDouble(valueString) / 100.;
				if (!whiteToMove) value = -value;
				result.eval = value;
				break;
			}
			else if (line.indexOf("score mate") != -1)
			{
				// a positive mate distance is a win for the side to move
				int mateInMoves =
						Integer.parseInt(line.substring(line.indexOf("score mate") + 11).split(" ")[0]);
				// With White to move, mate 3 gives MATE and mate -2 gives -MATE; with Black to
				// move the signs flip.
				if (whiteToMove)
				{
					if (mateInMoves > 0) result.eval = MATE;
					else result.eval = -MATE;
				}
				else
				{
					if (mateInMoves > 0) result.eval = -MATE;
					else result.eval = MATE;
				}
				break;
			}
		}

		for (String line : answer)
		{
			if (!line.startsWith("bestmove")) continue;
			Logger.getInstance().d("UCI BESTMOVE = " + line);
			// Skips "bestmove "; for example "bestmove e2e4 ponder e7e5" gives e2e4.
			String move = line.substring(9).split(" ")[0];
			if ("NULL".equals(move))
			{
				result.move = null;
			}
			else
			{
				result.move = move;
			}
			break;
		}

		if (wasAnalysisRunning)
		{
			// The resumed analysis starts from the position after result.move.
			String fenOfMove = new Position(fen).doMove(result.move).getFEN();
			startAnalysis(fenOfMove, !whiteToMove);
		}

		return result;
	}

	public void startAnalysis(String fen, boolean whiteToMove)
	{
		// Only one ReadThread may read the queue, so any previous search is stopped first.
		stopAnalysis();

		analysisRunning = true;
		this.fen = fen;
		this.whiteToMove = whiteToMove;
		sendToEngine("ucinewgame");
		// Each isready/readyok pair makes sure the engine has taken the preceding command before
		// the next one is sent.
		sendToEngine("isready");
		waitForAnswer("readyok");
		sendToEngine("position fen " + fen);
		sendToEngine("isready");
		waitForAnswer("readyok");
		sendToEngine("go infinite");
		readThread = new ReadThread(whiteToMove);
		readThread.start();
	}

	/**
	 * The queue is drained after the thread has ended so stale info lines do not reach the next
	 * analysis and only this thread reads the engine's replies. readyok confirms the engine has
	 * settled after stop.
	 */
	public void stopAnalysis()
	{
		analysisRunning = false;
		if (readThread != null)
		{
			sendToEngine("stop");
			readThread.close();
			try
			{
				readThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			while (engine.isSomethingToRead())
				engine.readLine(); // flush queue
			sendToEngine("isready");
			waitForAnswer("readyok");
			readThread = null;
		}
	}

	public boolean isAnalysisRunning()
	{
		return analysisRunning;
	}

	/**
	 * Drains all queued replies, keeping for each multipv slot only the newest info line that has
	 * a score and a pv and no bound, then notifies observers once if any line matched; "info depth
	 * 12 multipv 2 score cp 10 pv ..." lands in lines[1].
	 */
	private void sendLines(boolean whiteToMove)
	{
		boolean something = false;
		String[] lines = new String[multipv];
		while (engine.isSomethingToRead())
		{
			String tline = engine.readLine();
			if (tline != null && tline.startsWith("info") && tline.contains("score")
					&& tline.contains(" pv") && !tline.contains("bound"))
			{
				something = true;
				int pv = 1;
				int idx = tline.indexOf("multipv ");
				if (idx != -1)
				{
					try
					{
						// The multipv number ends at the next space, and a line with a non-numeric
						// value there is skipped.
						pv = Integer.parseInt(tline.substring(idx + 8, tline.indexOf(" ", idx + 8)));
					}
					catch (NumberFormatException e)
					{
						continue;
					}
				}
				lines[pv - 1] = tline;
			}
		}
		if (something)
		{
			setChanged();
			notifyObservers(parseLine(lines, whiteToMove));
		}
	}

	/**
	 * Parses the lines sent from the engine into eval, moves, depth and nps per line.
	 * 
	 * @param lines
	 * @param whiteToMove
	 *            true, if white is to move; otherwise the eval is negated
	 * @return
	 */
	private String[][] parseLine(String[] lines, boolean whiteToMove)
	{
		String[][] info = new String[lines.length][4];
		for (int i = 0; i < multipv; i++)
		{
			// Slots with no line in this poll stay null in the result.
			if (lines[i] == null) continue;

			if (lines[i].indexOf("score cp") != -1)
			{
				String valueString = lines[i].substring(lines[i].indexOf("score cp") + 9).split(" ")[0];
				Double value = Double.parseDouble(valueString) / 100.;
				if (!whiteToMove) value = -value;
				info[i][0] = value + "";
			}
			else if (lines[i].indexOf("score mate 0") != -1)
			{
				// A mate-0 line blanks its row and skips parsing moves, depth and nps.
				info[i][0] = "";
				info[i][1] = "";
				info[i][2] = "";
				info[i][3] = "";
				continue;
			}
			else if (lines[i].indexOf("score mate") != -1)
			{
				int mateInMoves =
						Integer.parseInt(lines[i].substring(lines[i].indexOf("score mate") + 11).split(" ")[0]);
				// Mate distance is shown unsigned, so mate -4 shows as #4.
				info[i][0] = "#" + Math.abs(mateInMoves);
			}

			// lastIndexOf passes the "pv" inside "multipv", so the text after idx + 2 is the move
			// list.
			int idx = lines[i].lastIndexOf("pv");
			if (i == 0)
			{
				lastEval = info[0][0];
				lastMoves = lines[i].substring(idx + 2);
			}
			info[i][1] = convertMoves(lines[i].substring(idx + 2));

			if (lines[i].indexOf("depth ") != -1)
			{
				info[i][2] = lines[i].substring(lines[i].indexOf("depth ") + 6).split(" ")[0];
			}
			if (lines[i].indexOf("nps ") != -1)
			{
				info[i][3] = lines[i].substring(lines[i].indexOf("nps") + 4).split(" ")[0];
			}
		}
		return info;
	}

	private String convertMoves(String moves)
	{
		// Replays the long-algebraic moves from fen to build display text: castles and moves whose
		// stone maps to piece 5 use Move's own text, and every other move gets a Unicode glyph for
		// the negated absolute stone plus the move without its piece, after its ambiguity is set.
		String[] splitMoves = moves.split("\\s");
		Position pos = new Position(fen);
		String str = "";
		for (int i = 0; i < splitMoves.length; i++)
		{
			// Tokens of three chars or fewer, such as empty strings left by split, are skipped.
			if (splitMoves[i].length() <= 3) continue;

			Position newPos = pos.doMove(splitMoves[i]);
			if (newPos.getLastMove() != null)
			{
				Move move = newPos.getLastMove();
				if (Chess.stoneToPiece(move.getStone()) == 5
						|| move == Move.BLACK_LONG_CASTLE || move == Move.BLACK_SHORT_CASTLE
						|| move == Move.WHITE_LONG_CASTLE || move == Move.WHITE_SHORT_CASTLE)
				{
					str += newPos.getLastMove() + " ";
				}
				else
				{
					setMoveAmbiguity(pos, move);
					str +=
							Chess.stoneToUnicodeString(-Math.abs(newPos.getLastMove().getStone()))
									+ newPos.getLastMove().toStringWithoutPiece() + " ";
				}
			}
			pos = newPos;
		}
		return str.trim();
	}

	/**
	 * The first other legal move of the same stone to the same target decides the result: 1 if its
	 * from-square shares a column, otherwise 2; with no such move, 0.
	 */
	private void setMoveAmbiguity(Position position, Move move)
	{
		boolean found = false;
		for (Move checkMove : position.getMoveList())
		{
			if (checkMove.getFrom() == move.getFrom()) continue;
			if (checkMove.getStone() != move.getStone()) continue;
			if (checkMove.getTo() == move.getTo())
			{
				if (Chess.sqiToCol(checkMove.getFrom()) == Chess.sqiToCol(move.getFrom()))
				{
					move.setAmbiguity((byte) 1);
				}
				else
				{
					move.setAmbiguity((byte) 2);
				}
				found = true;
				break;
			}
		}
		if (!found)
		{
			move.setAmbiguity((byte) 0);
		}
	}

	private void sendToEngine(String command)
	{
		Logger.getInstance().d("UCI sendToEngine " + command);
		engine.writeLine(command);
	}

	/**
	 * Warte maximal 10 Sekunden auf Antwort vom Engineprozess.
	 * 
	 * @param untilstr
	 * @return the received lines in reverse order
	 */
	private Vector<String> waitForAnswer(String untilstr)
	{
		Logger.getInstance().d("UCI waitForAnswer " + untilstr);
		Vector<String> lines = new Vector<String>();
		long startTime = System.currentTimeMillis();
		// Polls every 10 ms for at most 10 seconds, and on timeout returns whatever arrived
		// without the target line.
		while (10000 + startTime > System.currentTimeMillis())
		{
			if (engine.isSomethingToRead())
			{
				String line = engine.readLine();
				Logger.getInstance().d("UCI " + line);
				lines.add(line);
				if (line != null && line.startsWith(untilstr)) break;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// Reversed so that callers scan the newest lines first.
		Collections.reverse(lines);
		return lines;
	}

	public String getCurrentLine()
	{
		return lastMoves;
	}

	public String getCurrentEval()
	{
		return lastEval;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * MultiPV can be changed only by stopping and restarting the search, and nothing happens when
	 * no analysis is running.
	 */
	public void addLine()
	{
		if (analysisRunning)
		{
			stopAnalysis();
			multipv++;
			sendToEngine("setoption name MultiPV value " + multipv);
			startAnalysis(fen, whiteToMove);
		}
	}

	public void removeLine()
	{
		if (analysisRunning)
		{
			stopAnalysis();
			multipv--;
			if (multipv < 1) multipv = 1;
			sendToEngine("setoption name MultiPV value " + multipv);
			startAnalysis(fen, whiteToMove);
		}
	}

	private class ReadThread extends Thread
	{
		private boolean	closed	= false;

		private boolean	whiteToMove;

		public ReadThread(boolean whiteToMove)
		{
			this.whiteToMove = whiteToMove;
		}

		@Override
		public void run()
		{
			// isAlive is always true inside run, so the loop ends through close or an interrupt.
			while (!closed && isAlive() && !isInterrupted())
			{
				sendLines(whiteToMove);
				try
				{
					sleep(500);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}

		public void close()
		{
			closed = true;
			// The interrupt wakes the 500 ms sleep, so the join in stopAnalysis returns promptly.
			interrupt();
		}
	}
}
