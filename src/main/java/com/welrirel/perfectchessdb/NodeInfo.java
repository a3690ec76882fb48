/*
 * Ties a node to a span of rendered text, its start, length and nesting level, so a character
 * offset can be mapped back to a node and its action run on a game.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;

public class NodeInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Node node;
  private final int level;

  private final int start;
  private final int length;
  
  private final NodeAction action;

  public NodeInfo(Node node, int level, int start, int length, NodeAction action) {
    super();
    this.node = node;
    this.level = level;
    this.start = start;
    this.length = length;
    this.action = action;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return start + length;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Both ends are inclusive: start 10 with length 4 matches offsets 10 through 14.
   */
  public boolean hasOffset(int characterOffset) {
    return characterOffset >= this.start && characterOffset <= this.getEnd();
  }

  public Node getNode() {
    return node;
  }
  
  /**
   * Only GOTO_NODE does anything; NONE leaves the game as it is.
   */
  public void executeAction(Game game) {
    if (action == NodeAction.GOTO_NODE) {
      game.gotoNode(node);
    }
  }

  public enum NodeAction {
    NONE, GOTO_NODE
  }

  public int getLength() {
    return length;
  }
}
