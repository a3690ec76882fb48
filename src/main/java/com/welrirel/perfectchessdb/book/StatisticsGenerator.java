/*
 * Builds the opening-statistics book from a game database. create walks every game, adds the first
 * plies positions of games from the standard start to a map of gatherers keyed by position hash,
 * drops entries seen fewer than minCount times and writes the sorted file that OpeningStatistics
 * reads. The notifier can stop the walk, and a cancelled run writes no file.
 */
package com.welrirel.perfectchessdb.book;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.IProgressNotifier;
import com.welrirel.perfectchessdb.Position;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchessdb.logging.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StatisticsGenerator {
	private HashMap<Long, StatisticGatherer> book = new HashMap<Long, StatisticGatherer>();
	private boolean canceled = false;
	
	public StatisticsGenerator() {
	}

	private void add(Position position, int result, int elo) {
		if (book.containsKey(position.getHashCode())) {
			//Already contains this position
			book.get(position.getHashCode()).add(result, elo);
		}
		else {
			StatisticGatherer s = new StatisticGatherer();
			s.add(result, elo);
			book.put(position.getHashCode(), s);
		}
	}

	private void saveToFile(File file) throws Exception {
		//Sort
		List<Long> sortedKeys=new LinkedList<Long>(book.keySet());
		// Longs sort as signed values, which is the order the signed comparisons in
		// OpeningStatistics.getStatistic expect.
		Collections.sort(sortedKeys);

		FileOutputStream fos = new FileOutputStream(file);
		DataOutputStream dos = new DataOutputStream(fos);
		try {
			// All keys are written first, then the records in the same order, giving 16 bytes per
			// entry.
			for (Long key : sortedKeys)
				dos.writeLong(key);
			for (Long key : sortedKeys) {
				StatisticGatherer s = book.get(key);
				dos.writeInt(s.getCounter());
				dos.writeShort(s.getAverageELO());
				dos.writeByte(s.getAverageWhiteResult());
				dos.writeByte(s.getAverageBlackResult());
			}
		} finally {
			dos.close();
			fos.close();
		}
	}
	
	private void addPGNToBook(IProgressNotifier notifier, IDatabase database, int plies) {
		long games = database.getNumberOfGames();
		for (int i=0;i<games;++i) {
			// Only count games with a result (0 white wins, 1 draw, 2 black wins)
			GameInfo info = database.getGameInfo(i);
			if ((info.getResult() != 0) && (info.getResult() != 2) && (info.getResult() != 1))
				notifier.madeProgress(1);
			else {
				if (info.getWhiteElo() == 0 || info.getBlackElo() == 0)
					notifier.madeProgress(1);//Only add games with having both ELOs
				else {
					Game game = database.getStaticGame(i);
					addGameToBook(game, plies);
					// Only this branch checks the notifier's answer; true stops the loop and makes
					// create skip writing.
					canceled = notifier.madeProgress(1);
					if (canceled)
						break;	
				}
			}
		}
	}
	
	private void addGameToBook(Game game, int plies) {
		//Only games starting from the standard start position are added
		game.gotoStart();
		if (game.getPosition().getFEN().equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
			for (int i=0;i<plies;++i) {
				// The Elo added is that of the side to move in this position: white's when
				// getToPlay() is 1, black's otherwise.
				if (game.getPosition().getToPlay() == 1)
					add(game.getPosition(), game.getInfo().getResult(), game.getInfo().getWhiteElo());
				else
					add(game.getPosition(), game.getInfo().getResult(), game.getInfo().getBlackElo());
				// Stops at the game's last move, so short games add fewer than plies positions;
				// plies 0 adds none.
				if (!game.goForward())
					break;
			}
		}
	}

	public String create(IProgressNotifier notifier, IDatabase database, File bookFile, int plies, int minCount) throws Exception {
		addPGNToBook(notifier, database, plies);
		if (!canceled) {
			//Remove everything below minCount
			int counter = 0;
			Iterator<Long> iter = book.keySet().iterator();
			while(iter.hasNext()) {
				Long key = iter.next();
				// With minCount 1 or lower nothing is removed, since every stored gatherer has
				// counted at least one game.
				if (book.get(key).getCounter() < minCount) {
					++counter;
					iter.remove();
				}
			}
			Logger.getInstance().i(counter+" removed from book because below minCount");
			saveToFile(bookFile);
			return "Wrote "+book.size()+" positions to file "+bookFile.getName();
		}
		else
			return "Canceled book creation";
	}
}
