package com.welrirel.perfectchessdb.actions;

import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.Move;
import com.welrirel.perfectchessdb.NullProgressNotifier;
import com.welrirel.perfectchessdb.book.OpeningStatistics;
import com.welrirel.perfectchessdb.book.Statistic;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchessdb.databases.SearchDatabase;
import com.welrirel.perfectchessdb.databases.pgn.PGNReader;
import com.welrirel.perfectchessdb.databases.pgn.PGNWriter;
import com.welrirel.perfectchessdb.search.SearchRule;
import com.welrirel.perfectchessdb.search.SearchRules;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Actions {

    /**
     * Walks back from the final position until refStats has an entry for the current position. If
     * none is found after stepping back every ply, the game is left at the start position, which
     * is itself never looked up.
     */
    public static void gotoLastMoveWithOpeningStatistic(Game game, OpeningStatistics refStats) {
        game.gotoEnd();
        Statistic s = null;
        for (int i = game.getNumOfPlies(); i > 0; i--) {
            s = refStats.getStatistic(game.getPosition());
            if (s != null) {
                break;
            } else {
                game.goBack();
            }
        }
    }

    /**
     * @return The highest rated game from the given reference database
     */
    public static Game searchForHighestRatedGameWithPosition(IDatabase referenceDatabase, Game game) {
        SearchRules rules = new SearchRules();
        rules.add(SearchRule.createPositionRules(game.getPosition()));
        SearchDatabase db = new SearchDatabase();
        db.search(new NullProgressNotifier(), referenceDatabase, rules);

        int maxElo = 0;
        int gameId = -1;
        for (int i = 0; i < db.getNumberOfGames(); i++) {
            GameInfo info = db.getGameInfo(i);
            // The rating is the sum of both players' Elo. Because maxElo starts at 0, games whose
            // summed Elo is 0 are never chosen.
            int elo = info.getWhiteElo() + info.getBlackElo();
            // Hits with the same date as the given game are skipped, so the game being studied is
            // not returned as its own best match.
            if (elo > maxElo && !info.getDate().equals(game.getInfo().getDate())) {
                gameId = i;
                maxElo = elo;
            }
        }
        // Returns null when the search finds no qualifying game.
        return gameId == -1 ? null : db.getGame(gameId);
    }

    /**
     * Builds one new game from the selected games and appends it to db. Each source game's main
     * line (variation index 0) is replayed from the merged game's start position.
     */
    public static void mergeGames(IDatabase db, int[] selectedIndices) {
        Game mergedGame = new Game();
        mergedGame.setTag("White", "Merged Game");
        Move move;
        for (int i : selectedIndices) {
            mergedGame.gotoStart();
            Game game = db.getGame(i);
            while (game.hasNextMove()) {
                move = game.goForwardAndGetMove(0);
                mergedGame.doMove(move, true);
            }
        }

        db.addGame(mergedGame);
    }

    /**
     * Returns null for null input. Otherwise it turns en dashes into hyphens, keeps only the
     * characters below code 127 and trims the result. If there is no Result tag, it prepends a header whose Result comes from the
     * trailing score. For example, "1. e4 e5 1-0" gets a header with Result "1-0". Text with no
     * recognised trailing score still gets a header.
     */
    public static String cleanupPGNString(String data) {
        String finalPGN = "";
        if (data != null) {
            data = data.replace((char) 8211, '-');
            for (int i = 0; i < data.length(); i++) {
                if (127 > data.charAt(i)) {
                    finalPGN += data.charAt(i);
                }
            }
            finalPGN = finalPGN.trim();
            if (!finalPGN.contains("[Result")) {
                Game game = new Game();
                if (finalPGN.endsWith("1-0")) {
                    game.setTag("Result", "1-0");
                } else if (finalPGN.endsWith("0-1")) {
                    game.setTag("Result", "0-1");
                } else if (finalPGN.endsWith("1/2-1/2")) {
                    game.setTag("Result", "1/2-1/2");
                }
                finalPGN = PGNWriter.getHeader(game) + "\n" + finalPGN;
            }
            return finalPGN;
        }
        return null;
    }

    public static boolean addGamesToDatabase(IDatabase db, String text) {
        try {
            text = Actions.cleanupPGNString(text);
            // After cleanup the text holds only characters below 127, so the platform default
            // charset encodes it byte for byte.
            InputStream inputStream = new ByteArrayInputStream(text.getBytes());
            PGNReader pgnReader = new PGNReader(inputStream, false);
            while (true) {
                // parseGame returning null marks the end of the input.
                Game game = pgnReader.parseGame();
                if (game != null) {
                    db.addGame(game);
                } else {
                    break;
                }
            }
            return true;
        } catch (Exception ex) {
            // Any failure, including null text, ends the import here and returns false. Games
            // added before the failure stay in db.
            ex.printStackTrace();
            return false;
        }
    }

}
