/*
 * Annotates a game with engine analysis. Each main-line ply is evaluated through
 * getPositionEvaluation, which scores mate, stalemate and insufficient material itself and asks
 * the stored UCI engine otherwise. analyzeGame and analyzeBlunders walk the plies in order and
 * compare the evaluation before and after each ply via compareResults, from the mover's side. They
 * mark mistakes and blunders with NAGs and insert an engine best line as a variation, plus a
 * refutation line in analyzeBlunders. Both clear existing comments first, turn on always-add-moves
 * while working, and report one unit of progress per ply to an optional notifier that can cancel.
 */
package com.welrirel.perfectchessdb.analysis;

import com.welrirel.perfectchessdb.Chess;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.IProgressNotifier;
import com.welrirel.perfectchessdb.Move;
import com.welrirel.perfectchessdb.Node;
import com.welrirel.perfectchessdb.Position;
import com.welrirel.perfectchessdb.engine.BestMoveWithEvaluation;
import com.welrirel.perfectchessdb.engine.UCIEngine;

public class Analysis {

    /**
     * Engine used for every evaluation these methods request; it is set once by the constructor.
     */
    private UCIEngine engine;

    private static enum Eval {
        WHITE_WINNING, WHITE_ADVANTAGE, WHITE_EDGE, DRAW, BLACK_EDGE, BLACK_ADVANTAGE, BLACK_WINNING
    }

    public Analysis(UCIEngine engine) {
        this.engine = engine;
    }

    /**
     * analysisTime is passed unchanged to every engine call; variationDepth is the length of the
     * inserted best line, counting its first move.
     */
    public void analyzeGame(IProgressNotifier notifier, Game game, int analysisTime, int variationDepth) {
        boolean canceled = false;

        game.uncomment();
        game.gotoStart();
        game.setAlwaysAddMoves(true);

        double blunderThreshold = 2;   // Eval difference contributing to a *blunder* (2.0)
        double mistakeThreshold = 0.8; // Eval difference contributing to a *mistake* (0.8)

        // Starts as DRAW, so a neutral first evaluation adds no NAG; after that a NAG is added
        // only when the evaluation class changes from the previous ply.
        Eval lastPositionEval = Eval.DRAW;
        // Evaluation of the starting position; each loop pass evaluates the position after its ply
        // and hands it on as the next pass's before-ply value.
        BestMoveWithEvaluation lastBestMoveWithEval = getPositionEvaluation(game.getPosition(), analysisTime);

        for (int i = 0; i < game.getNumOfPlies(); i++) {
            // Side to move before the ply, needed so compareResults can measure the change from
            // the mover's point of view.
            int wasToPlay = game.getPosition().getToPlay();

            game.goForward(0);

            Move playerMove = game.getLastMove();
            String playerMoveString = playerMove.getStartEndSquareString();

            BestMoveWithEvaluation bestMove = getPositionEvaluation(game.getPosition(), analysisTime);

            // Put !-notation due to position evaluation
            if (lastBestMoveWithEval.eval >= blunderThreshold) {
                // The before-ply evaluation picks the class: 2.0 or more is White winning, above
                // 0.8 is White advantage, the same mirrored for Black, and anything from -0.8 to
                // 0.8 inclusive falls to the draw branch; the NAG goes on the move just played.
                if (lastPositionEval != Eval.WHITE_WINNING) {
                    game.addNag(18);
                }
                lastPositionEval = Eval.WHITE_WINNING;
            } else if (lastBestMoveWithEval.eval <= -blunderThreshold) {
                if (lastPositionEval != Eval.BLACK_WINNING) {
                    game.addNag(19);
                }
                lastPositionEval = Eval.BLACK_WINNING;
            } else if (lastBestMoveWithEval.eval < blunderThreshold && lastBestMoveWithEval.eval > mistakeThreshold) {
                if (lastPositionEval != Eval.WHITE_ADVANTAGE) {
                    game.addNag(16);
                }
                lastPositionEval = Eval.WHITE_ADVANTAGE;
            } else if (lastBestMoveWithEval.eval > -blunderThreshold && lastBestMoveWithEval.eval < -mistakeThreshold) {
                if (lastPositionEval != Eval.BLACK_ADVANTAGE) {
                    game.addNag(17);
                }
                lastPositionEval = Eval.BLACK_ADVANTAGE;
            } else {
                if (lastPositionEval != Eval.DRAW) {
                    game.addNag(10);
                }
                lastPositionEval = Eval.DRAW;
            }

            // Put !-notation due to my actually played move
            double delta = compareResults(lastBestMoveWithEval.eval, bestMove.eval, wasToPlay);
            // Example: White to play, before 1.0, after -0.5 gives delta -1.5, which is below -0.8
            // but not below -2, so a single ? is added, unless the played move equals the engine's
            // suggestion in start-end square form.
            if (delta < -mistakeThreshold && !playerMoveString.equals(lastBestMoveWithEval.move)) {
                if (delta < -blunderThreshold) {
                    game.addNag(4); // ??
                } else {
                    game.addNag(2); // ?
                }

                // Steps back to the position before the flagged move so the best line branches
                // from there.
                game.goBack();

                // Only add the best line when no variation exists here yet
                if (game.getNextMove(1) == null) {
                    // Saved so the cursor can return to the branching point after walking the
                    // variation.
                    Node startNode = game.getCurNode();
                    game.doMove(lastBestMoveWithEval.move, false);
                    game.setPreMoveComment("Best line");

                    BestMoveWithEvaluation variationMove = lastBestMoveWithEval;
                    // The first variation move is the engine suggestion already played above, so
                    // only variationDepth - 1 more are requested; depth 3 yields three moves. A
                    // null move ends the line early.
                    for (int j = 0; j < variationDepth - 1; j++) {
                        variationMove = getPositionEvaluation(game.getPosition(), analysisTime);
                        if (variationMove.move != null) {
                            game.doMove(variationMove.move, false);
                        } else {
                            break;
                        }
                    }
                    // Comments the end of the line with the last evaluation obtained, which is the
                    // pre-ply evaluation if no further move was requested.
                    game.setPostMoveComment("" + variationMove.eval);
                    game.gotoNode(startNode);
                    game.goForward(0);

                    game.gotoNode(startNode);
                }

                // Go forward back to the played moves
                game.goForward(0);
            }
            // The after-ply evaluation becomes the before-ply value for the next ply.
            lastBestMoveWithEval = bestMove;

            if (notifier != null) {
                // A true return from madeProgress stops the analysis after the current ply.
                canceled = notifier.madeProgress(1);
            }

            if (canceled) return;
        }
        game.setAlwaysAddMoves(false);
    }

    public void analyzeBlunders(IProgressNotifier notifier, Game game, int analysisTime, int variationDepth, int bThreshold, int mThreshold) {
        boolean canceled = false;

        game.uncomment();
        game.gotoStart();
        game.setAlwaysAddMoves(true);

        // Thresholds arrive in tenths, so 20 and 8 give the same 2.0 and 0.8 that analyzeGame
        // uses.
        double blunderThreshold = bThreshold / 10.0; // Eval difference contributing to a *blunder*
        double mistakeThreshold = mThreshold / 10.0; // Eval difference contributing to a *mistake*

        // Each holds the last ply index whose before-ply evaluation fell in that class, or -1 if
        // none; NAGs are placed after the loop, so each class is marked at most once.
        int lastWhiteWinning = -1;
        int lastBlackWinning = -1;
        int lastWhiteAdvantage = -1;
        int lastBlackAdvantage = -1;
        // Draw markers start at ply 0, so both draw NAGs are always placed, at ply 0 when no
        // neutral evaluation was seen for that side.
        int lastWhiteDraw = 0;
        int lastBlackDraw = 0;

        BestMoveWithEvaluation lastBestMoveWithEval = getPositionEvaluation(game.getPosition(), analysisTime);

        for (int i = 0; i < game.getNumOfPlies(); i++) {
            int wasToPlay = game.getPosition().getToPlay();

            game.goForward();

            Move playerMove = game.getLastMove();
            String playerMoveString = playerMove.getStartEndSquareString();

            BestMoveWithEvaluation bestMove = getPositionEvaluation(game.getPosition(), analysisTime);
            // Every played move gets its after-ply evaluation as a post-move comment.
            game.setPostMoveComment("" + bestMove.eval);

            // Remember the last ply of each evaluation class for later annotation
            if (lastBestMoveWithEval.eval >= 2.0) {
                lastWhiteWinning = i;
            } else if (lastBestMoveWithEval.eval <= -2.0) {
                lastBlackWinning = i;
            } else if (lastBestMoveWithEval.eval < 2.0 && lastBestMoveWithEval.eval > 0.8) {
                lastWhiteAdvantage = i;
            } else if (lastBestMoveWithEval.eval > -2.0 && lastBestMoveWithEval.eval < -0.8) {
                lastBlackAdvantage = i;
            } else {
                // Neutral evaluations are tracked separately according to whose ply it was.
                if (Chess.isWhitePly(i)) {
                    lastWhiteDraw = i;
                } else {
                    lastBlackDraw = i;
                }
            }

            // Put !-notation due to my actually played move
            double delta = compareResults(lastBestMoveWithEval.eval, bestMove.eval, wasToPlay);
            if (delta < -mistakeThreshold && !playerMoveString.equals(lastBestMoveWithEval.move)) {
                if (delta < -blunderThreshold) {
                    game.addNag(4); // ??
                } else {
                    game.addNag(2); // ?
                }

                game.goBack();

                // Only add the best line when no variation exists here yet
                if (game.getNextMove(1) == null) {
                    Node startNode = game.getCurNode();
                    game.doMove(lastBestMoveWithEval.move, true);
                    game.setPreMoveComment("Best line");
                    game.setPostMoveComment("" + lastBestMoveWithEval.eval);
                    BestMoveWithEvaluation variationMove;
                    // Each engine move in the best line gets its own evaluation comment.
                    for (int j = 0; j < variationDepth - 1; j++) {
                        variationMove = getPositionEvaluation(game.getPosition(), analysisTime);
                        if (variationMove.move != null) {
                            game.doMove(variationMove.move, true);
                            game.setPostMoveComment("" + variationMove.eval);
                        } else {
                            break;
                        }
                    }
                    // Returns to the branching point and steps onto the played move, so the
                    // refutation starts from the position that move reached.
                    game.gotoNode(startNode);
                    game.goForward();
                    // Unlike the best line, this loop asks the engine for all variationDepth
                    // moves; only the first is labelled Refutation.
                    for (int j = 0; j < variationDepth; j++) {
                        variationMove = getPositionEvaluation(game.getPosition(), analysisTime);
                        if (variationMove.move != null) {
                            game.doMove(variationMove.move, true);
                            if (j == 0) {
                                game.setPreMoveComment("Refutation");
                            }
                            game.setPostMoveComment("" + variationMove.eval);
                        } else {
                            break;
                        }
                    }
                    game.gotoNode(startNode);
                }

                // Go forward back to the played moves
                game.goForward();
            }
            lastBestMoveWithEval = bestMove;

            if (notifier != null) {
                canceled = notifier.madeProgress(1);
            }

            if (canceled) return;
        }

        // gotoMainLinePly moves to the recorded ply so that addNag marks that move.
        if (lastWhiteWinning != -1) {
            game.gotoMainLinePly(lastWhiteWinning);
            game.addNag(18);
        }
        if (lastBlackWinning != -1) {
            game.gotoMainLinePly(lastBlackWinning);
            game.addNag(19);
        }
        if (lastWhiteAdvantage != -1) {
            game.gotoMainLinePly(lastWhiteAdvantage);
            game.addNag(16);
        }
        if (lastBlackAdvantage != -1) {
            game.gotoMainLinePly(lastBlackAdvantage);
            game.addNag(17);
        }
        game.gotoMainLinePly(lastWhiteDraw);
        game.addNag(10);
        game.gotoMainLinePly(lastBlackDraw);
        game.addNag(10);

        game.setAlwaysAddMoves(false);
    }

    /**
     * A positive delta means the position improved for the side that moved. Example: Black to
     * play, before -1.0, after 1.5 gives -2.5, a blunder at the default 2.0 threshold.
     */
    public double compareResults(double before, double after, int wasToPlay) {
        double delta;
        if (wasToPlay == 0) // White to play
        {
            delta = after - before;
        } else {
            delta = before - after;
        }
        return delta;
    }

    /**
     * At mate the score goes against the side to move: White to move gives -MATE. Stalemate and
     * insufficient material use the default constructor without asking the engine; every other
     * position goes to the engine as FEN with the given time.
     */
    public BestMoveWithEvaluation getPositionEvaluation(Position position, int time) {

        boolean whiteToPlay;
        if (position.getToPlay() == 0) {
            whiteToPlay = true;
        } else {
            whiteToPlay = false;
        }

        BestMoveWithEvaluation bestMoveWithEvaluation = null;

        if (position.isMate()) {
            if (whiteToPlay) {
                bestMoveWithEvaluation = new BestMoveWithEvaluation(Double.valueOf(-UCIEngine.MATE));
            } else {
                bestMoveWithEvaluation = new BestMoveWithEvaluation(Double.valueOf(UCIEngine.MATE));
            }
        } else if (position.isStaleMate() || position.isDrawByInsufficientMaterial()) {
            bestMoveWithEvaluation = new BestMoveWithEvaluation();
        } else {
            bestMoveWithEvaluation = engine.analyzePosition(position.getFEN(), time, whiteToPlay);
        }

        return bestMoveWithEvaluation;
    }


}
