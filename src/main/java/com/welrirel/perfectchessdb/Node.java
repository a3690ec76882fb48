/*
 * Holds one node of a move tree: the root carries a start or FEN position and no move, and each
 * child made by addMove holds the position after one move, linked back through leftNode and
 * forward through rightNodes. Annotations (comments, NAGs, square colors, arrows) are created only
 * when first set and dropped to null when cleared. Notation is built in stages: the move's
 * ambiguity is worked out once against the parent's move list, then a move number prefix, then the
 * move text, then a check or mate suffix.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;
import java.util.ArrayList;

public class Node implements Serializable {
  private static final long serialVersionUID = 1L;

  public Node leftNode = null;
  public ArrayList<Node> rightNodes = new ArrayList<Node>();

  private String preComment = "";
  private String postComment = "";

  private ArrayList<Short> nags = null;

  private byte[] color = null;

  private ArrayList<Arrow> arrows = null;

  private final Position position;

  private final Move move;
  
  private boolean ambiguityTested = false;

  public Node() {
    this.position = Position.START_POSITION;
    this.move = null;
  }

  /**
   * The stored move is taken from the resulting position's last move, not from the argument, so it
   * is the move object the position produced.
   */
  private Node(Node n, Move move) {
    this.leftNode = n;
    this.position = n.position.doMove(move);
    this.move = this.position.getLastMove();
  }

  public Node(String fen) {
    this.position = new Position(fen);
    this.move = null;
  }

  public int getNumberOfLines() {
    return this.rightNodes.size();
  }

  public Move getMove() {
    return this.move;
  }

  /**
   * Always appends a new child, even if an equal move is already among rightNodes, and returns
   * that child.
   */
  public Node addMove(Move addMove) {
    Node n = new Node(this, addMove);
    this.rightNodes.add(n);
    return n;
  }

  public Position getPosition() {
    return this.position;
  }

  public Node getLeftNode() {
    return this.leftNode;
  }

  public String getPreComment() {
    return preComment;
  }

  public String getPostComment() {
    return postComment;
  }

  public void setPostMoveComment(String comment) {
    this.postComment = comment;
  }

  public void setPreMoveComment(String comment) {
    this.preComment = comment;
  }

  /**
   * Values 1 to 6 form one group and 10 with 14 to 19 another, and a node keeps at most one value
   * from each group; adding 2 to [1, 20] gives [20, 2]. Other values are appended and may repeat.
   */
  public void addNag(short s) {
    if (nags == null) {
      nags = new ArrayList<Short>();
    }

    if (s >= 1 && s <= 6) {
      // Boxing to Short makes remove match by value; a plain short would widen to int and remove
      // by index.
      nags.remove(new Short((short) 1));
      nags.remove(new Short((short) 2));
      nags.remove(new Short((short) 3));
      nags.remove(new Short((short) 4));
      nags.remove(new Short((short) 5));
      nags.remove(new Short((short) 6));
    } else if (s == 10 || (s >= 14 && s <= 19)) {
      nags.remove(new Short((short) 10));
      nags.remove(new Short((short) 14));
      nags.remove(new Short((short) 15));
      nags.remove(new Short((short) 16));
      nags.remove(new Short((short) 17));
      nags.remove(new Short((short) 18));
      nags.remove(new Short((short) 19));
    }

    nags.add(s);
  }

  public ArrayList<Arrow> getArrows() {
    return arrows;
  }

  public ArrayList<Short> getNags() {
    return nags;
  }

  public void removeAllNags() {
    this.nags = null;
  }

  public boolean hasSquareColors() {
    return this.color != null;
  }

  /**
   * Needs hasSquareColors() to be true, since the array is null until a color is set.
   */
  public int getSquareColor(int sqi) {
    return this.color[sqi];
  }

  /**
   * sqi indexes a 64-entry board array; setting the color a square already has clears it to 0, so
   * repeating a call toggles it off.
   */
  public void setSquareColor(int sqi, int color) {
    if (this.color == null) {
      this.color = new byte[64];
    }
    if (this.color[sqi] == color) {
      this.color[sqi] = 0;
    } else {
      this.color[sqi] = (byte) color;
    }
  }

  public boolean isSquareGreen(int sqi) {
    return this.color[sqi] == 1;
  }

  public boolean isSquareYellow(int sqi) {
    return this.color[sqi] == 2;
  }

  public boolean isSquareRed(int sqi) {
    return this.color[sqi] == 3;
  }

  /**
   * Keeps at most one arrow per from/to pair: an identical arrow is removed and nothing is added,
   * a pair with another color is replaced, and a new pair is appended.
   */
  public void setColoredArrow(int from, int to, int color) {
    if (this.arrows == null) {
      this.arrows = new ArrayList<Arrow>();
    }

    for (int i = 0; i < this.arrows.size(); i++) {
      Arrow arrow = this.arrows.get(i);
      if (arrow.from == from && arrow.to == to && arrow.color == color) {
        this.arrows.remove(i);
        return;
      } else if (arrow.from == from && arrow.to == to) {
        this.arrows.remove(i);
        break;
      }
    }

    this.arrows.add(new Arrow(from, to, color));
  }

  public void removeAllArrows() {
    this.arrows = null;
  }

  public void removeAllColoredSquares() {
    this.color = null;
  }

  public int getPly() {
    return this.position.getPlyNumber();
  }

  public String getUnicodeNotation(boolean alwaysShowMoveNumber) {
    // The root node has no move, so it renders as an empty string.
    if (this.move == null) {
      return "";
    }

    String movestr = getNotationWithoutMove(alwaysShowMoveNumber);

    // piece 5 and castling moves get no piece symbol
    if ((Chess.stoneToPiece(this.move.getStone()) == 5) || this.move == Move.BLACK_LONG_CASTLE
        || this.move == Move.BLACK_SHORT_CASTLE || this.move == Move.WHITE_LONG_CASTLE
        || this.move == Move.WHITE_SHORT_CASTLE) {
    } else {
      movestr += Chess.stoneToUnicodeString(-Chess.stoneToPiece(this.move.getStone()));
    }

    movestr += this.move.toStringWithoutPiece();

    return movestr;
  }

  public String getPGNNotation(boolean alwaysShowMoveNumber) {
    String movestr = getNotationWithoutMove(alwaysShowMoveNumber);

    movestr += this.move.toString();

    return movestr;
  }
  
  /**
   * Runs the scan once per node and caches the result in ambiguityTested; the root is marked done
   * without touching any move.
   */
  private void setMoveAmbiguity() {
    if (this.getLeftNode() == null) {
      ambiguityTested = true;
      return;
    }

    if (ambiguityTested) {
      return;
    }
    
    boolean found = false;

    // Looks in the parent's move list for another move of the same stone from a different square
    // to the same target; a rival on the same column sets ambiguity 1, otherwise 2, and only the
    // first rival found counts.
    for (Move checkMove : this.leftNode.getPosition().getMoveList()) {
      if (checkMove.getFrom() == this.move.getFrom()) {
        continue;
      }

      if (checkMove.getStone() != this.move.getStone()) {
        continue;
      }

      if (checkMove.getTo() == this.move.getTo()) {
        if (Chess.sqiToCol(checkMove.getFrom()) == Chess.sqiToCol(this.move.getFrom())) {
          this.move.setAmbiguity((byte) 1);
          found = true;
          break;
        } else {
          this.move.setAmbiguity((byte) 2);
          found = true;
          break;
        }
      }
    }
    
    if (found == false) {
      this.move.setAmbiguity((byte) 0);
    }
    
    ambiguityTested = true;
  }

  private String getNotationWithoutMove(boolean alwaysShowMoveNumber) {
    setMoveAmbiguity();
    
    String movestr = "";

    // insert move number
    if (this.getPly() > 0 && Chess.isWhitePly(this.getPly())) {
      movestr += Chess.plyToMoveNumber(this.getPly()) + ". ";
    } else if (alwaysShowMoveNumber) {
      movestr += Chess.plyToMoveNumber(this.getPly()) + "... ";
    }

    return movestr;
  }

  public String getNotation(boolean uniCode, boolean alwaysShowMoveNumber) {
    String s = "";

    if (uniCode) {
      s += getUnicodeNotation(alwaysShowMoveNumber);
    } else {
      s += getPGNNotation(alwaysShowMoveNumber);
    }

    // Mate is tested first so a mating move gets "#" rather than "+".
    if (this.getPosition().isMate()) {
      s += "#";
    } else if (this.getPosition().isCheck()) {
      s += "+";
    }

    return s;
  }
}
