/*
 * Generates the legal moves for one side of a chess position, and looks up single moves by piece,
 * destination and an optional origin file or rank. Most create methods scan all 64 squares for the
 * mover's stones and build candidate moves. Each candidate goes to addMove, which applies it to a
 * new position through getPositionAfterMove and keeps it only when CheckChecker finds the mover's
 * king not attacked. The create methods append to the list they are given and return that same
 * list, so getLegalMoves chains them. As the literals show, white stones are negative and black
 * stones positive, and side 0 is white, which moves toward higher rows.
 */
package com.welrirel.perfectchessdb;

import java.util.ArrayList;

/**
 * The MoveGenerator creates the legal moves in a given {@link Position}; moves that would leave the own king attacked
 * are dropped.<br/>
 *
 */
public class MoveGenerator {

  /**
   * Reused list for the pawn move lookup.
   */
  private static ArrayList<Move> moves = new ArrayList<Move>();

  /**
   * Finds a pawn move.
   * 
   * @param column
   *          the from column of the move. -1 means don't care.
   * @param toSqi
   *          the square index of the destination square.
   * @param promoPiece
   *          the promotion piece.
   * @param sideToPlay
   *          the color to move.
   * @return the move found, or null.
   */
  public static Move getPawnMove(final Position pos, final int column, final int toSqi, final int promoPiece,
      final int sideToPlay) {
    // The static list is shared by every call of this method. Clearing it first drops the moves of
    // the previous lookup, and the returned Move is an element of it.
    moves.clear();
    // Piece 5 is the pawn, and the stone carries the mover's colour, e.g. -5 for white and 5 for
    // black, as createPawnMoves sets them.
    final int stone = Chess.pieceToStone(5, sideToPlay); // pawn
    moves = createPawnMoves(moves, pos, sideToPlay);
    // Only legal pawn moves are in the list, so any match already leaves the king safe. A column
    // of -1 accepts any origin; otherwise the origin file must match, e.g. column 4 selects only
    // the capture from file 4 when two pawns can reach toSqi.
    for (final Move move : moves)
      if (move.getStone() == stone && move.getTo() == toSqi && move.getPromotionPiece() == promoPiece)
        if (column == -1 || Chess.sqiToCol(move.getFrom()) == column)
          return move;
    // Also reached when promoPiece is nonzero for a non-promoting step, since generated pawn moves
    // carry promotion 0 unless they reach the last rank.
    return null;
  }

  /**
   * Finds a non-pawn move.
   * 
   * @param piece
   *          the {@link Chess} piece of the move.
   * @param column
   *          the from column of the move. -1 means don't care.
   * @param row
   *          the from row of the move. -1 means don't care.
   * @param toSqi
   *          the square index of the destination square.
   * @param sideToPlay
   *          the color to move.
   * @return the move found, or null.
   */
  public static Move getPieceMove(final Position pos, final int piece, final int column, final int row, final int toSqi,
      final int sideToPlay) {
    // A local list is used here, separate from the static one in getPawnMove.
    final int stone = Chess.pieceToStone(piece, sideToPlay);
    ArrayList<Move> moves = new ArrayList<Move>();
    // A queen needs both ray generators, each called with the queen stone so that rooks and
    // bishops of the same colour are not scanned. Pawns (5) and unknown numbers fall to the error
    // branch, which leaves the list empty, so null is returned.
    if (piece == 4) { // queen
      moves = createOrthogonalMoves(moves, Chess.pieceToStone(4, sideToPlay), pos, sideToPlay);
      moves = createDiagonalMoves(moves, Chess.pieceToStone(4, sideToPlay), pos, sideToPlay);
    } else if (piece == 3) // rook
      moves = createOrthogonalMoves(moves, Chess.pieceToStone(3, sideToPlay), pos, sideToPlay);
    else if (piece == 2) // bishop
      moves = createDiagonalMoves(moves, Chess.pieceToStone(2, sideToPlay), pos, sideToPlay);
    else if (piece == 1) // knight
      moves = createKnightMoves(moves, pos, sideToPlay);
    else if (piece == 6) // king
      moves = createKingMoves(moves, pos, sideToPlay);
    else
      System.err.println("Unsupported piece???");
    // Column and row narrow the origin independently. With both at -1 the first match in
    // generation order wins, e.g. of two knights able to reach the square, the one found first in
    // the 0..63 scan.
    for (final Move move : moves)
      if (move.getStone() == stone && move.getTo() == toSqi)
        if (column == -1 || Chess.sqiToCol(move.getFrom()) == column)
          if (row == -1 || Chess.sqiToRow(move.getFrom()) == row)
            return move;
    return null;
  }

  /**
   * Create the legal moves in the given position.
   * 
   * @return the list of legal moves.
   */
  public static ArrayList<Move> getLegalMoves(final Position pos, final int sideToPlay) {
    // Moves come out in the fixed order pawns, queen, rook, bishop, knight, king, with castling
    // last among the king moves.
    ArrayList<Move> moves = new ArrayList<Move>();
    moves = createPawnMoves(moves, pos, sideToPlay);
    moves = createOrthogonalMoves(moves, Chess.pieceToStone(4, sideToPlay), pos, sideToPlay);
    moves = createDiagonalMoves(moves, Chess.pieceToStone(4, sideToPlay), pos, sideToPlay);
    moves = createOrthogonalMoves(moves, Chess.pieceToStone(3, sideToPlay), pos, sideToPlay);
    moves = createDiagonalMoves(moves, Chess.pieceToStone(2, sideToPlay), pos, sideToPlay);
    moves = createKnightMoves(moves, pos, sideToPlay);
    moves = createKingMoves(moves, pos, sideToPlay);
    return moves;
  }

  /**
   * Adds the move to the list of moves if it is not suicidal.
   * 
   * @param moves
   *          The list of moves to add to.
   * @param move
   *          The move to possibly add.
   * @param pos
   *          The position before the move is applied.
   */
  private static void addMove(final ArrayList<Move> moves, final Move move, final Position pos) {
    // The king tested is that of pos.getToPlay(), the side recorded in the position, not a
    // sideToPlay argument of the caller.
    final int sideToMove = pos.getToPlay();
    final Position posAfterMove = getPositionAfterMove(pos, move);
    // Moves that leave the own king attacked, such as moves of pinned pieces or king steps into
    // check, are dropped without notice.
    if (!CheckChecker.isKingAttacked(posAfterMove, sideToMove))
      // everything ok. The move is legal.
      moves.add(move);
  }

  /**
   * Returns a new position as if the given move would be applied to the position.
   * 
   * @param pos
   *          The position before moving.
   * @param move
   *          The move to apply.
   * @return The new position after the move.
   */
  private static Position getPositionAfterMove(final Position pos, final Move move) {
    final int sideToMove = pos.getToPlay();
    // All edits below go to this new Position. Only stones and the side to play are set here;
    // castling rights and the en-passant square are not touched by this method.
    final Position posAfterMove = new Position(pos);
    posAfterMove.setToPlay(Chess.otherPlayer(sideToMove));
    // Castling moves are recognised by identity with the shared constants and placed directly. For
    // example, white short castling empties e1 and h1 and puts the rook on f1 and the king on g1.
    if (move == Move.WHITE_SHORT_CASTLE) {
      posAfterMove.setStone(Chess.coorToSqi(4, 0), 0);
      posAfterMove.setStone(Chess.coorToSqi(7, 0), 0);
      posAfterMove.setStone(Chess.coorToSqi(5, 0), -3); // white rook
      posAfterMove.setStone(Chess.coorToSqi(6, 0), -6); // white king
    } else if (move == Move.BLACK_SHORT_CASTLE) {
      posAfterMove.setStone(Chess.coorToSqi(4, 7), 0);
      posAfterMove.setStone(Chess.coorToSqi(7, 7), 0);
      posAfterMove.setStone(Chess.coorToSqi(5, 7), 3); // black rook
      posAfterMove.setStone(Chess.coorToSqi(6, 7), 6); // black king
    } else if (move == Move.WHITE_LONG_CASTLE) {
      posAfterMove.setStone(Chess.coorToSqi(4, 0), 0);
      posAfterMove.setStone(Chess.coorToSqi(0, 0), 0);
      posAfterMove.setStone(Chess.coorToSqi(3, 0), -3);
      posAfterMove.setStone(Chess.coorToSqi(2, 0), -6);
    } else if (move == Move.BLACK_LONG_CASTLE) {
      posAfterMove.setStone(Chess.coorToSqi(4, 7), 0);
      posAfterMove.setStone(Chess.coorToSqi(0, 7), 0);
      posAfterMove.setStone(Chess.coorToSqi(3, 7), 3);
      posAfterMove.setStone(Chess.coorToSqi(2, 7), 6);
    } else if (move == Move.NULL_MOVE || move == Move.NO_MOVE || move == Move.ILLEGAL_MOVE) {
      // nothing to do here
    } else {
      final int from = move.getFrom();
      final int to = move.getTo();
      // A pawn arriving on an empty square clears the square one rank behind its target, and this
      // test reads the target before it is overwritten below. In an en-passant capture this
      // removes the passed pawn, e.g. white from e5 (36) to d6 (43) clears 35, d5. In a single
      // push 43-8 is the from square, which is emptied anyway. In a double push it is the skipped
      // square, which had to be empty, so plain pushes are unaffected.
      if (Chess.stoneToPiece(move.getStone()) == 5 && posAfterMove.getStone(move.getTo()) == 0) {
        // pawn moves to an empty square: clear the square behind it (en-passant capture)
        if (sideToMove == 0)
          posAfterMove.setStone(move.getTo() - 8, 0);
        else
          posAfterMove.setStone(move.getTo() + 8, 0);
      }
      // Promotion numbers 1 to 4 become a stone of the mover's colour. Otherwise the moving stone
      // itself lands, replacing any captured stone.
      if (move.getPromotionPiece() != 0)
        posAfterMove.setStone(to, Chess.pieceToStone(move.getPromotionPiece(), sideToMove));
      else
        posAfterMove.setStone(to, move.getStone());
      // The origin is cleared last. From and to differ for every move built in this class, so this
      // never erases the arriving stone.
      posAfterMove.setStone(from, 0);
    }
    return posAfterMove;
  }

  /**
   * Both kings are located with findKing. The enemy king's square is used to reject squares next
   * to it before the attack check in addMove.
   */
  private static ArrayList<Move> createKingMoves(final ArrayList<Move> moves, final Position pos, final int sideToPlay) {
    int x, y;
    final int stone = Chess.pieceToStone(6, sideToPlay);
    final int sqi = pos.findKing(sideToPlay);
    final int enemyKingSqi = pos.findKing(Chess.otherPlayer(sideToPlay));
    final int col = Chess.sqiToCol(sqi);
    final int row = Chess.sqiToRow(sqi);

    // Each of the eight neighbour squares must pass three tests (on the board, no own stone, not
    // next to the enemy king) before addMove checks for attacks. For example, a king on (0,0)
    // rejects the five offsets that use col-1 or row-1.
    x = col - 1;
    y = row;
    if (isCoordOnBoard(x, y) && !isStoneOfColor(pos, x, y, sideToPlay) && distanceToEnemyKingOK(enemyKingSqi, x, y))
      addMove(moves, Move.create(stone, sqi, x, y, (short) 0), pos);

    x = col + 1;
    y = row;
    if (isCoordOnBoard(x, y) && !isStoneOfColor(pos, x, y, sideToPlay) && distanceToEnemyKingOK(enemyKingSqi, x, y))
      addMove(moves, Move.create(stone, sqi, x, y, (short) 0), pos);

    x = col;
    y = row + 1;
    if (isCoordOnBoard(x, y) && !isStoneOfColor(pos, x, y, sideToPlay) && distanceToEnemyKingOK(enemyKingSqi, x, y))
      addMove(moves, Move.create(stone, sqi, x, y, (short) 0), pos);

    x = col;
    y = row - 1;
    if (isCoordOnBoard(x, y) && !isStoneOfColor(pos, x, y, sideToPlay) && distanceToEnemyKingOK(enemyKingSqi, x, y))
      addMove(moves, Move.create(stone, sqi, x, y, (short) 0), pos);

    x = col - 1;
    y = row - 1;
    if (isCoordOnBoard(x, y) && !isStoneOfColor(pos, x, y, sideToPlay) && distanceToEnemyKingOK(enemyKingSqi, x, y))
      addMove(moves, Move.create(stone, sqi, x, y, (short) 0), pos);

    x = col + 1;
    y = row - 1;
    if (isCoordOnBoard(x, y) && !isStoneOfColor(pos, x, y, sideToPlay) && distanceToEnemyKingOK(enemyKingSqi, x, y))
      addMove(moves, Move.create(stone, sqi, x, y, (short) 0), pos);

    x = col - 1;
    y = row + 1;
    if (isCoordOnBoard(x, y) && !isStoneOfColor(pos, x, y, sideToPlay) && distanceToEnemyKingOK(enemyKingSqi, x, y))
      addMove(moves, Move.create(stone, sqi, x, y, (short) 0), pos);

    x = col + 1;
    y = row + 1;
    if (isCoordOnBoard(x, y) && !isStoneOfColor(pos, x, y, sideToPlay) && distanceToEnemyKingOK(enemyKingSqi, x, y))
      addMove(moves, Move.create(stone, sqi, x, y, (short) 0), pos);

    // Castling requires a remaining right, no current check, empty squares between king and rook,
    // and a target not next to the enemy king. The king is then moved one and two squares to test
    // the square it crosses and the square it lands on.
    if (pos.hasAnyCastleRights()) {
      if (!pos.isCheck()) {
        if (sideToPlay == 0)
          if (pos.isWhiteShortCastleAllowed())
            if (pos.getStone(5) == 0) // f1
              if (pos.getStone(6) == 0) // g1
                if (distanceToEnemyKingOK(enemyKingSqi, 6, 0)) {
                  // These test positions move only the king, with the three-argument Move.create
                  // from e1 (4) to f1 (5) and g1 (6), and both must be unattacked. addMove then
                  // checks the full castled position with the rook on f1.
                  final Position posAfterMove = getPositionAfterMove(pos, Move.create(-6, 4, 5)); // e1-f1
                  final Position posAfterMove2 = getPositionAfterMove(pos, Move.create(-6, 4, 6)); // e1-g1
                  if (!CheckChecker.isKingAttacked(posAfterMove, sideToPlay))
                    if (!CheckChecker.isKingAttacked(posAfterMove2, sideToPlay))
                      addMove(moves, Move.WHITE_SHORT_CASTLE, pos);
                }

        if (sideToPlay == 0)
          if (pos.isWhiteLongCastleAllowed())
            if (pos.getStone(3) == 0) // d1
              if (pos.getStone(2) == 0) // c1
                if (pos.getStone(1) == 0) // b1
                  if (distanceToEnemyKingOK(enemyKingSqi, 2, 0)) {
                    // Are the squares the king passes free of checks?
                    final Position posAfterMove = getPositionAfterMove(pos, Move.create(-6, 4, 3));
                    // On the long side b1 must be empty, but only d1 and c1 are tested for
                    // attacks, since the king does not cross b1.
                    final Position posAfterMove2 = getPositionAfterMove(pos, Move.create(-6, 4, 2));
                    if (!CheckChecker.isKingAttacked(posAfterMove, sideToPlay))
                      if (!CheckChecker.isKingAttacked(posAfterMove2, sideToPlay))
                        addMove(moves, Move.WHITE_LONG_CASTLE, pos);
                  }

        if (sideToPlay == 1)
          if (pos.isBlackShortCastleAllowed())
            if (pos.getStone(61) == 0) // f8
              if (pos.getStone(62) == 0) // g8
                if (distanceToEnemyKingOK(enemyKingSqi, 6, 7)) {
                  // Black mirrors white on row 7, where e8 is 60, f8 61 and g8 62, and the black
                  // king stone is 6.
                  final Position posAfterMove = getPositionAfterMove(pos, Move.create(6, 60, 61)); // e8-f8
                  final Position posAfterMove2 = getPositionAfterMove(pos, Move.create(6, 60, 62)); // e8-g8
                  if (!CheckChecker.isKingAttacked(posAfterMove, sideToPlay))
                    if (!CheckChecker.isKingAttacked(posAfterMove2, sideToPlay))
                      addMove(moves, Move.BLACK_SHORT_CASTLE, pos);
                }

        if (sideToPlay == 1)
          if (pos.isBlackLongCastleAllowed())
            if (pos.getStone(59) == 0) // d8
              if (pos.getStone(58) == 0) // c8
                if (pos.getStone(57) == 0) // b8
                  if (distanceToEnemyKingOK(enemyKingSqi, 2, 7)) {
                    // Are the squares the king passes free of checks?
                    final Position posAfterMove = getPositionAfterMove(pos, Move.create(6, 60, 59));
                    // The black king crosses d8 (59) and lands on c8 (58); b8 (57) only has to be
                    // empty.
                    final Position posAfterMove2 = getPositionAfterMove(pos, Move.create(6, 60, 58));
                    if (!CheckChecker.isKingAttacked(posAfterMove, sideToPlay))
                      if (!CheckChecker.isKingAttacked(posAfterMove2, sideToPlay))
                        addMove(moves, Move.BLACK_LONG_CASTLE, pos);
                  }
      }
    }
    return moves;
  }

  /**
   * Returns true when (col, row) is at least two columns or two rows away from the enemy king at
   * sqi, so the two kings would not touch. Example: with the enemy king on (4,3), square (5,4)
   * gives false and (6,4) gives true.
   */
  private static boolean distanceToEnemyKingOK(final int sqi, final int col, final int row) {
    final int enemyCol = Chess.sqiToCol(sqi);
    final int enemyRow = Chess.sqiToRow(sqi);
    return col > (enemyCol + 1) || col < (enemyCol - 1) || row > (enemyRow + 1) || row < (enemyRow - 1);
  }

  /**
   * For each of the mover's knights, tries the eight L-shaped offsets. A target must be on the
   * board and must not hold an own stone, so an enemy stone there is taken as a capture with no
   * extra test.
   */
  private static ArrayList<Move> createKnightMoves(final ArrayList<Move> moves, final Position pos, final int sideToPlay) {
    // Knight stones are -1 for white and 1 for black, following the sign rule for colours.
    int stone = -1; // white knight
    if (sideToPlay == 1)
      stone = 1; // black knight
    for (int sqi = 0; sqi < 64; sqi++) {
      final int col = Chess.sqiToCol(sqi);
      final int row = Chess.sqiToRow(sqi);
      if (pos.getStone(sqi) == stone) {
        if (isCoordOnBoard(col - 2, row + 1))
          if (!isStoneOfColor(pos, col - 2, row + 1, sideToPlay))
            addMove(moves, Move.create(stone, sqi, col - 2, row + 1, (short) 0), pos);
        if (isCoordOnBoard(col - 2, row - 1))
          if (!isStoneOfColor(pos, col - 2, row - 1, sideToPlay))
            addMove(moves, Move.create(stone, sqi, col - 2, row - 1, (short) 0), pos);
        if (isCoordOnBoard(col - 1, row + 2))
          if (!isStoneOfColor(pos, col - 1, row + 2, sideToPlay))
            addMove(moves, Move.create(stone, sqi, col - 1, row + 2, (short) 0), pos);
        if (isCoordOnBoard(col - 1, row - 2))
          if (!isStoneOfColor(pos, col - 1, row - 2, sideToPlay))
            addMove(moves, Move.create(stone, sqi, col - 1, row - 2, (short) 0), pos);
        if (isCoordOnBoard(col + 2, row + 1))
          if (!isStoneOfColor(pos, col + 2, row + 1, sideToPlay))
            addMove(moves, Move.create(stone, sqi, col + 2, row + 1, (short) 0), pos);
        if (isCoordOnBoard(col + 2, row - 1))
          if (!isStoneOfColor(pos, col + 2, row - 1, sideToPlay))
            addMove(moves, Move.create(stone, sqi, col + 2, row - 1, (short) 0), pos);
        if (isCoordOnBoard(col + 1, row + 2))
          if (!isStoneOfColor(pos, col + 1, row + 2, sideToPlay))
            addMove(moves, Move.create(stone, sqi, col + 1, row + 2, (short) 0), pos);
        if (isCoordOnBoard(col + 1, row - 2))
          if (!isStoneOfColor(pos, col + 1, row - 2, sideToPlay))
            addMove(moves, Move.create(stone, sqi, col + 1, row - 2, (short) 0), pos);
      }
    }
    return moves;
  }

  /**
   * For every pawn of the mover, creates single pushes, double pushes from the start row when both
   * squares ahead are empty, diagonal captures, promotions and en-passant captures. Direction is
   * +1 row for white and -1 for black.
   */
  private static ArrayList<Move> createPawnMoves(final ArrayList<Move> moves, final Position pos, final int sideToPlay) {
    int stone = -5; // white pawn
    int direction = 1;
    if (sideToPlay == 1) {
      stone = 5; // black pawn
      direction = -1;
    }
    for (int sqi = 0; sqi < 64; sqi++) {
      final int col = Chess.sqiToCol(sqi);
      final int row = Chess.sqiToRow(sqi);
      if (pos.getStone(sqi) == stone) {
        // forward moves
        if (isCoordOnBoard(col, row + direction))
          if (pos.getStone(col, row + direction) == 0) {
            // A white pawn below row 6, or a black pawn above row 1, cannot reach the last rank
            // with this step. Otherwise, e.g. white on row 6 stepping to row 7, four moves are
            // added with promotion pieces 1 to 4.
            if ((sideToPlay == 0 && row < 6) || (sideToPlay == 1 && row > 1))
              addMove(moves, Move.create(stone, sqi, col, row + direction, (short) 0), pos);
            else {
              addMove(moves, Move.create(stone, sqi, col, row + direction, (short) 1), pos);
              addMove(moves, Move.create(stone, sqi, col, row + direction, (short) 2), pos);
              addMove(moves, Move.create(stone, sqi, col, row + direction, (short) 3), pos);
              addMove(moves, Move.create(stone, sqi, col, row + direction, (short) 4), pos);
            }
          }

        // double forward moves
        if ((sideToPlay == 0 && row == 1) || (sideToPlay == 1 && row == 6)) {
          // path empty?
          if (pos.getStone(Chess.coorToSqi(col, row + direction)) == 0)
            // field to jump empty?
            if (pos.getStone(Chess.coorToSqi(col, direction * 2 + row)) == 0)
              addMove(moves, Move.create(stone, sqi, col, direction * 2 + row, (short) 0), pos);
        }

        // left side captures
        if (isCoordOnBoard(col - 1, row + direction)) {
          // The bounds check above keeps col-1 on the board before the square is read by
          // coordinates.
          final int captureStone = pos.getStone(col - 1, row + direction);
          // Only enemy stones can be captured here. An empty diagonal square is taken only through
          // the en-passant branch below.
          if (captureStone != 0)
            if (Chess.stoneHasColor(captureStone, Chess.otherPlayer(sideToPlay)))
              if ((sideToPlay == 0 && row < 6) || (sideToPlay == 1 && row > 1))
                addMove(moves, Move.create(stone, sqi, col - 1, row + direction, (short) 0), pos);
              else {
                addMove(moves, Move.create(stone, sqi, col - 1, row + direction, (short) 1), pos);
                addMove(moves, Move.create(stone, sqi, col - 1, row + direction, (short) 2), pos);
                addMove(moves, Move.create(stone, sqi, col - 1, row + direction, (short) 3), pos);
                addMove(moves, Move.create(stone, sqi, col - 1, row + direction, (short) 4), pos);
              }
        }

        // right side captures
        if (isCoordOnBoard(col + 1, row + direction)) {
          final int captureStone = pos.getStone(col + 1, row + direction);
          if (captureStone != 0)
            if (Chess.stoneHasColor(captureStone, Chess.otherPlayer(sideToPlay)))
              if ((sideToPlay == 0 && row < 6) || (sideToPlay == 1 && row > 1))
                addMove(moves, Move.create(stone, sqi, col + 1, row + direction, (short) 0), pos);
              else {
                addMove(moves, Move.create(stone, sqi, col + 1, row + direction, (short) 1), pos);
                addMove(moves, Move.create(stone, sqi, col + 1, row + direction, (short) 2), pos);
                addMove(moves, Move.create(stone, sqi, col + 1, row + direction, (short) 3), pos);
                addMove(moves, Move.create(stone, sqi, col + 1, row + direction, (short) 4), pos);
              }
        }

        // en-passant
        final int sqiEP = pos.getSqiEP();
        // A value of -1 means there is no en-passant square. The pawn may capture onto it only
        // from an adjacent file and from the rank just before it, e.g. a white pawn at (4,4) with
        // sqiEP at (3,5). The target is empty, so getPositionAfterMove removes the passed pawn.
        if (sqiEP != -1) {
          if (col < 7)
            if (col + 1 == Chess.sqiToCol(sqiEP))
              if (row + direction == Chess.sqiToRow(sqiEP)) { // pawn right
                addMove(moves, Move.create(stone, sqi, col + 1, row + direction, (short) 0), pos);
              }
          if (col > 0)
            if (col - 1 == Chess.sqiToCol(sqiEP))
              if (row + direction == Chess.sqiToRow(sqiEP)) { // pawn left
                addMove(moves, Move.create(stone, sqi, col - 1, row + direction, (short) 0), pos);
              }
        }
      }
    }
    return moves;
  }

  /**
   * Walks the four orthogonal rays from each square that holds exactly this stone. The stone is
   * passed in, so queens and rooks share this code.
   */
  private static ArrayList<Move> createOrthogonalMoves(ArrayList<Move> moves, final int stone, final Position pos,
      final int sideToPlay) {
    for (int sqi = 0; sqi < 64; sqi++) {
      final int col = Chess.sqiToCol(sqi);
      final int row = Chess.sqiToRow(sqi);
      if (pos.getStone(sqi) == stone) {
        int x;
        // Each ray stops before an own stone, and it stops after the first other stone, which has
        // already been added as a capture.
        for (x = col - 1; x >= 0; x--) {
          if (isStoneOfColor(pos, x, row, sideToPlay))
            break;
          addMove(moves, Move.create(stone, sqi, x, row, (short) 0), pos);
          if (pos.getStone(x, row) != 0)
            break;
        }
        for (x = col + 1; x <= 7; x++) {
          if (isStoneOfColor(pos, x, row, sideToPlay))
            break;
          addMove(moves, Move.create(stone, sqi, x, row, (short) 0), pos);
          if (pos.getStone(x, row) != 0)
            break;
        }
        // In the vertical rays x is a row, not a column. Example: a rook at (0,0) with an enemy
        // stone at (0,3) gets (0,1), (0,2) and (0,3) upward.
        for (x = row + 1; x <= 7; x++) {
          if (isStoneOfColor(pos, col, x, sideToPlay))
            break;
          addMove(moves, Move.create(stone, sqi, col, x, (short) 0), pos);
          if (pos.getStone(col, x) != 0)
            break;
        }
        for (x = row - 1; x >= 0; x--) {
          if (isStoneOfColor(pos, col, x, sideToPlay))
            break;
          addMove(moves, Move.create(stone, sqi, col, x, (short) 0), pos);
          if (pos.getStone(col, x) != 0)
            break;
        }
      }
    }
    return moves;
  }

  /**
   * Works like createOrthogonalMoves on the four diagonals, with x as the distance along the ray;
   * isCoordOnBoard already implies the x <= 7 bound.
   */
  private static ArrayList<Move> createDiagonalMoves(ArrayList<Move> moves, final int stone, final Position pos,
      final int sideToPlay) {
    for (int sqi = 0; sqi < 64; sqi++) {
      final int col = Chess.sqiToCol(sqi);
      final int row = Chess.sqiToRow(sqi);
      if (pos.getStone(sqi) == stone) {
        int x = 1;
        // The loop condition stops before an own stone or the board edge, and the break below
        // stops after the first capture. Example: a bishop at (2,0) going up-left reaches (1,1)
        // and (0,2), then col -1 ends the ray.
        while (x <= 7 && isCoordOnBoard(col - x, row + x) && !isStoneOfColor(pos, col - x, row + x, sideToPlay)) {
          addMove(moves, Move.create(stone, sqi, col - x, row + x, (short) 0), pos);
          if (pos.getStone(Chess.coorToSqi(col - x, row + x)) != 0)
            break;
          x++;
        }

        x = 1;
        while (x <= 7 && isCoordOnBoard(col + x, row + x) && !isStoneOfColor(pos, col + x, row + x, sideToPlay)) {
          addMove(moves, Move.create(stone, sqi, col + x, row + x, (short) 0), pos);
          if (pos.getStone(Chess.coorToSqi(col + x, row + x)) != 0)
            break;
          x++;
        }

        x = 1;
        while (x <= 7 && isCoordOnBoard(col - x, row - x) && !isStoneOfColor(pos, col - x, row - x, sideToPlay)) {
          addMove(moves, Move.create(stone, sqi, col - x, row - x, (short) 0), pos);
          if (pos.getStone(Chess.coorToSqi(col - x, row - x)) != 0)
            break;
          x++;
        }

        x = 1;
        while (x <= 7 && isCoordOnBoard(col + x, row - x) && !isStoneOfColor(pos, col + x, row - x, sideToPlay)) {
          addMove(moves, Move.create(stone, sqi, col + x, row - x, (short) 0), pos);
          if (pos.getStone(Chess.coorToSqi(col + x, row - x)) != 0)
            break;
          x++;
        }
      }
    }
    return moves;
  }

  /**
   * Empty squares belong to no colour, so they give false and count as free targets for the
   * generators.
   */
  private static boolean isStoneOfColor(final Position pos, final int col, final int row, final int color) {
    final int stone = pos.getStone(Chess.coorToSqi(col, row));
    if (stone == 0)
      return false;
    return Chess.stoneHasColor(stone, color);
  }

  /**
   * Accepts only columns and rows 0..7. The generators test squares reached by an offset with this
   * before reading them.
   */
  private static boolean isCoordOnBoard(final int col, final int row) {
    if (col < 0 || col > 7 || row < 0 || row > 7)
      return false;
    return true;
  }

  /**
   * Tests if the given move is legal in the given position.
   * 
   * @param move
   *          the move to test.
   * @return true if it is legal.
   */
  public static boolean isLegalMove(final Position position, final Move move, final int sideToPlay) {
    // Builds the whole legal list and compares field by field rather than by reference, so a Move
    // created elsewhere with the same stone, origin, target and promotion piece is recognised.
    final ArrayList<Move> moves = getLegalMoves(position, sideToPlay);
    for (final Move m : moves)
      if (move.getStone() == m.getStone() && move.getTo() == m.getTo() && move.getPromotionPiece() == m.getPromotionPiece() && move.getFrom() == m.getFrom())
        return true;
    // Also reached when only the promotion piece differs, e.g. the right target with promotion 0
    // where the pawn must promote.
    return false;
  }

}
