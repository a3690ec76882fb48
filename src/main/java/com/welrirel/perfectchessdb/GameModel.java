/*
 * Holds a chess game as a tree of Node objects, with a cursor (curNode) that the navigation
 * methods move along parent and child links and that every edit acts on. Each node's rightNodes
 * list holds its continuations: index 0 is the main line and later indices are variations, while
 * leftNode points back toward the root. getNotation and traverse walk the tree depth-first in the
 * same order, printing or reporting each move and then its sibling variations. getNotation also
 * records where each move lands in the text, so the offset lookups can map a caret position back
 * to a node. Edits set the modified flag; navigation does not.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class GameModel implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Counter written by the anonymous listener in getNumberOfNodes, which cannot assign a local
	 * variable; it is reset before each count.
	 */
	private int allNodes = 0;
	private Node root = null;
	private Node curNode = null;
	/**
	 * Text spans from the latest getNotation call, in text order; the offset lookups read this
	 * list, so they are only as current as that call.
	 */
	private Vector<NodeInfo> nodeInfoList = new Vector<NodeInfo>();
	private boolean modified = false;
	/**
	 * When true, doMove skips the search for a matching existing continuation and always adds a
	 * new node.
	 */
	private boolean alwaysAddMoves = false;

	public GameModel() {
		super();
		root = new Node();
		curNode = root;
	}
	
	public GameModel(String startpos) {
		super();
		root = new Node(startpos);
		curNode = root;
	}
	
	public Node getRootNode() {
		return root;
	}

	/**
	 * Returns false only when already at the root. With goToJunction, it steps back past nodes
	 * with a single continuation and stops on the first node that has variations, or at the root.
	 */
	public boolean goBack(boolean goToJunction) {
		boolean bMoved = true;
		if (curNode == root)
			bMoved = false;
		else {
			if (goToJunction) {
				// walk back until a node with more than one continuation (or the root) is reached
				while (true) {
					if (curNode == root)
						break;
					curNode = curNode.getLeftNode();
					if (curNode.rightNodes.size() > 1)
						break;
				}
			}
			else
				curNode = curNode.leftNode;
		}

		return bMoved;
	}

	public boolean goForward(int line) {
		boolean bMoved = false;

		if (curNode.rightNodes.size() > line) {
			curNode = curNode.rightNodes.get(line);
			bMoved = true;
		}

		return bMoved;
	}

	public void goBackToStartOfLine() {
		while (curNode.getNumberOfLines() == 1)
			curNode = curNode.getLeftNode();
	}

	public String getNotation(boolean useUnicode, boolean inLine) {
		nodeInfoList.clear();
		StringBuilder builder = new StringBuilder();
		String comments = root.getPostComment();
		if (comments.length() > 0) {
			if(!inLine)
				builder.append(comments + "\n");
			else
				builder.append(comments + " ");
		}
		if (root.rightNodes.size() > 0) {
			addVariationNotation(builder,  0, root.rightNodes.get(0), true, useUnicode, inLine);
		}

		return builder.toString();
	}

	/**
	 * level is the nesting depth: 0 is the main line, and each deeper level is wrapped in
	 * parentheses.
	 */
	private void addVariationNotation(StringBuilder builder, int level, Node n, boolean firstMove, boolean useUnicode, boolean inLine) {
		// Opens with "(" at depths above 0, and the caller appends the closing ")". Only the first
		// node of each call gets first=true for Node.getNotation.
		boolean first = true;
		if (level > 0)
			builder.append("(");
		while (n != null) {
			String comments = n.getPreComment();
			if(comments.length() > 0)
				builder.append(comments + " ");
			
			String moveNotation = n.getNotation(useUnicode, first);
			first = false;
			if (n.getNags() != null)
				for (Short s : n.getNags()) {
					moveNotation += NAG.getShortString(s);
				}
			// The start is the builder length before the move text is appended, and the span
			// covers the move plus its NAG suffixes but not the trailing space or comments; e.g.
			// "Nf3!" written at offset 12 spans 12 to 16.
			NodeInfo nodeInfo = new NodeInfo(n, level, builder.length(), moveNotation.length(),
					NodeInfo.NodeAction.GOTO_NODE);
			nodeInfoList.add(nodeInfo);
			builder.append(moveNotation + " ");
			
			comments = n.getPostComment();
			if(comments.length() > 0)
				builder.append(comments + " ");
			
			// Right after n is printed, its siblings at indices 1 and up are printed as nested
			// variations. A variation's own first node is called with firstMove false, so it does
			// not print its siblings again, which would repeat the enclosing line; later nodes
			// reset the flag.
			if (firstMove) {
				for (int i = 1; i < n.leftNode.rightNodes.size(); i++) {
					// Only on the main line and when not inline does the first variation start on
					// a new line.
					if(!inLine && i == 1 && level == 0)
						builder.append("\n");
					addVariationNotation(builder,level + 1, n.leftNode.rightNodes.get(i), false, useUnicode, false);
					if (inLine || level > 0)
						builder.append(") ");
					else
						builder.append(")\n");
				}	
			}
			firstMove = true;

			if (n.rightNodes.size() > 0) {
				n = n.rightNodes.get(0);
			}
			else
				n = null;
		}
	}

	public void gotoStart() {
		curNode = root;
	}

	public boolean hasNextMove() {
		return curNode.rightNodes.size() > 0;
	}

	public boolean hasPreviousMove() {
		return (curNode != root);
	}

	public Position getPosition() {
		return curNode.getPosition();
	}

	public Move getLastMove() {
		return curNode.getPosition().getLastMove();
	}

	/**
	 * Matches by the packed short encoding and returns -1 when no continuation of the current node
	 * matches.
	 */
	public int getLineForMove(Move move) {
		for (int i = 0; i < getCurNode().rightNodes.size(); i++) {
			Move m = getNextMove(i);
			if (m.toShort() == move.toShort())
				return i;
		}
		return -1;
	}

	/**
	 * Counts the main line only, following index 0 from the root; a game with no moves gives 0.
	 */
	public int getNumOfPlies() {
		Node n = root;
		int ply = 0;
		while (n.rightNodes.size() > 0) {
			n = n.rightNodes.get(0);
			ply++;
		}

		return ply;
	}

	/**
	 * Unpacks the short into from, to and promotion, and takes the moving stone from the current
	 * position's from-square, so the cursor must be on the position the move is played from.
	 */
	boolean doMove(short m) {
		Move move = Move.create(getPosition().getStone(Move.getFrom(m)),
				Move.getFrom(m), Move.getTo(m), Move.getPromotionPiece(m));

		return doMove(move);
	}

	/**
	 * Always appends a new continuation, even if an equal move already exists there.
	 */
	boolean doVariationMove(Move move) {
		modified = true;
		curNode = curNode.addMove(move);
		return true;
	}
	
	/**
	 * Returns true when a new node was created. Otherwise an existing continuation with the same
	 * from, to and promotion piece is reused, and the cursor just moves onto it, leaving modified
	 * untouched.
	 */
	boolean doMove(Move move) {
		boolean bMadeNewMove = true;
		if (!alwaysAddMoves) {
			int i = 0;

			for (Node node : curNode.rightNodes) {
				if (move.getFrom() == node.getMove().getFrom()
						&& move.getTo() == node.getMove().getTo()
						&& move.getPromotionPiece() == node.getMove()
								.getPromotionPiece()) {
					curNode = curNode.rightNodes.get(i);
					bMadeNewMove = false;
					break;
				}
				i++;
			}
		}

		if (bMadeNewMove) {
			modified = true;
			curNode = curNode.addMove(move);
		}

		return bMadeNewMove;
	}

	public Move getNextMove(int line) {
		if (line < curNode.rightNodes.size())
			return curNode.rightNodes.get(line).getMove();

		return null;
	}

	public Vector<NodeInfo> getNodeInfoList() {
		return nodeInfoList;
	}

	public void gotoNode(Node node) {
		curNode = node;
	}

	public Node getCurNode() {
		return curNode;
	}

	public NodeInfo getNodeInfoOfNode(Node node) {
		for (NodeInfo nodeInfo : nodeInfoList) {
			if (nodeInfo.getNode() == node)
				return nodeInfo;
		}

		return null;
	}

	/**
	 * Returns the last span that ends before caretPos; since spans are in text order, this is the
	 * move just left of the caret, or null if there is none.
	 */
	public NodeInfo getPreviousNodeInfoOfOffset(int caretPos) {
		NodeInfo lastNodeInfo = null;
		for (NodeInfo nodeInfo : nodeInfoList) {
			if (caretPos > nodeInfo.getEnd())
				lastNodeInfo = nodeInfo;
		}

		return lastNodeInfo;
	}

	/**
	 * The start is inclusive and the end exclusive: for a span from 12 to 16, offsets 12 to 15
	 * match.
	 */
	public NodeInfo getNodeInfoOfOffset(int offset) {
		for (NodeInfo nodeInfo : nodeInfoList) {
			if (offset >= nodeInfo.getStart() && offset < nodeInfo.getEnd())
				return nodeInfo;
		}

		return null;
	}

	public void setPreMoveComment(String comment) {
		modified = true;
		curNode.setPreMoveComment(comment);
	}

	public void setPostMoveComment(String comment) {
		modified = true;
		curNode.setPostMoveComment(comment);
	}

	public String getPreMoveComment() {
		return curNode.getPreComment();
	}

	public String getPostMoveComment() {
		return curNode.getPostComment();
	}

	/**
	 * goForward does nothing past the end of the main line, so a ply beyond its length stops at
	 * the last move.
	 */
	public void gotoMainLinePly(int ply) {
		gotoStart();
		for (int i = 0; i < ply; i++)
			goForward(0);
	}

	/**
	 * Clears annotations along the main line and drops every variation on it by keeping only index
	 * 0 of each node's continuations; the main line length stays the same, so the loop bound does
	 * not shift while it runs.
	 */
	public void uncomment() {
		Node n = root;
		for (int i = 0; i <= getNumOfPlies(); i++) {
			n.removeAllNags();
			n.setPostMoveComment("");
			n.setPreMoveComment("");
			n.removeAllArrows();
			n.removeAllColoredSquares();
			if (n.rightNodes.size() > 0) {
				Node tmpNode = n.rightNodes.get(0);
				n.rightNodes.clear();
				n.rightNodes.add(tmpNode);
				n = tmpNode;
			}
		}
		modified = true;
	}

	public void addNag(int nag) {
		modified = true;
		curNode.addNag((short) nag);
	}

	public String[] getAllVariationMoveStrings() {
		String[] moves = new String[curNode.rightNodes.size()];
		for (int i = 0; i < curNode.rightNodes.size(); i++)
			moves[i] = curNode.rightNodes.get(i).getMove().toString();
		return moves;
	}

	/**
	 * The root itself is never reported; notifyMove starts at its first child.
	 */
	public void traverse(IGameTraverseListener listener) {
		if (root.rightNodes.size() != 0)
			traverseVariation(listener, 0, root.rightNodes.get(0), true);
	}

	private void traverseVariation(IGameTraverseListener listener,
			int level, Node n, boolean firstMove) {
		// Each variation is bracketed by notifyLineStart and notifyLineEnd; the main line is not.
		if (level > 0)
			listener.notifyLineStart();
		while (n != null) {

			listener.notifyMove(n);

			if (firstMove) {
				for (int i = 1; i < n.leftNode.rightNodes.size(); i++) {
					traverseVariation(listener, level + 1,
							n.leftNode.rightNodes.get(i), false);
				}
			}
			firstMove = true;

			if (n.rightNodes.size() > 0) {
				n = n.rightNodes.get(0);
			} else
				n = null;
		}
		if (level > 0)
			listener.notifyLineEnd();
	}

	/**
	 * Walks back from the cursor while each node is the main continuation of its parent. The first
	 * node that is not becomes n, the start of the variation holding the cursor, and it is
	 * unlinked from its parent. If the walk reaches the root, the cursor was on the main line and
	 * all moves are removed. The cursor ends on that parent or on the root.
	 */
	public void deleteCurrentLine() {
		modified = true;
		boolean found = false;
		Node requestedNode = curNode;
		Node n = curNode;
		Node parentNode;
		while (goBack(false)) {
			parentNode = curNode;
			if (parentNode.rightNodes.get(0) != requestedNode) {
				found = true;
				break;
			}

			requestedNode = parentNode;
			n = parentNode;
		}

		if (found) {
			int i = 0;
			for (i = 0; i < n.leftNode.rightNodes.size(); i++) {
				Node rightNode = n.leftNode.rightNodes.get(i);
				if (rightNode == n)
					break;
			}
			n.leftNode.rightNodes.remove(i);
		} else {
			root.rightNodes = new ArrayList<Node>();
		}

	}

	public void deleteToEndOfCurrentLine() {
		modified = true;
		// Cuts off every continuation after the cursor and keeps the cursor node.
		curNode.rightNodes = new ArrayList<Node>();
	}

	/**
	 * The cursor becomes the new root, so every later walk from the root begins at this position.
	 */
	public void deleteAllPreviousMoves() {
		modified = true;
		if (curNode.getLeftNode() != null)
			curNode.leftNode = null;
		root = curNode;
	}

	/**
	 * Counts every move in all variations, excluding the root.
	 */
	public int getNumberOfNodes() {
		allNodes = 0;
		traverse(new IGameTraverseListener() {

			@Override
			public void notifyMove(Node node) {
				allNodes++;
			}

			@Override
			public void notifyLineStart() {
			}

			@Override
			public void notifyLineEnd() {
			}

		});
		return allNodes;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean goBack() {
		return goBack(false);
	}

	public String getFirstComment() {
		return root.getPostComment();
	}

	/**
	 * Finds the start of the variation holding the cursor in the same way as deleteCurrentLine and
	 * swaps it one place up among its siblings, leaving the cursor on that variation's parent. On
	 * the main line nothing changes and the cursor is restored.
	 */
	public void promoteVariation() {
		modified = true;
		boolean found = false;
		Node startNode = curNode;
		Node requestedNode = curNode;
		Node n = curNode;
		Node parentNode;
		while (goBack(false)) {
			parentNode = curNode;
			if (parentNode.rightNodes.get(0) != requestedNode) {
				found = true;
				break;
			}

			requestedNode = parentNode;
			n = parentNode;
		}

		if (found) {
			int i = 0;
			// found means n is not at index 0, so i is at least 1 here.
			for (i = 0; i < n.leftNode.rightNodes.size(); i++) {
				Node rightNode = n.leftNode.rightNodes.get(i);
				if (rightNode == n)
					break;
			}
			
			// move the variation one place up among its siblings
			n.leftNode.rightNodes.add(i - 1, n.leftNode.rightNodes.get(i));
			// Adding at i-1 shifts the original to i+1; e.g. [A,B,C] with C at index 2 becomes
			// [A,C,B,C], then [A,C,B].
			n.leftNode.rightNodes.remove(i + 1);
		} else {
			curNode = startNode;
		}
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void removeAllNags() {
		modified = true;
		curNode.removeAllNags();
	}

	public void setSquareColor(int sqi, int squareColor) {
		modified = true;
		curNode.setSquareColor(sqi, squareColor);
	}

	public void setColoredArrow(int fromSqi, int toSqi, int arrowColor) {
		modified = true;
		curNode.setColoredArrow(fromSqi, toSqi, arrowColor);
	}

	public void setAlwaysAddMoves(boolean alwaysAddMoves) {
		this.alwaysAddMoves = alwaysAddMoves;
	}

	/**
	 * Returns the ply of the last main-line move that carries the NAG, or -1 if none does.
	 */
	public int getLastPlyOfNAG(int nag) {
		int lastPlyOfNAG = -1;
		Node n = root;
		while (n.rightNodes.size() > 0) {
			n = n.rightNodes.get(0);
			if (n.getNags() != null && n.getNags().contains((short) nag))
				lastPlyOfNAG = n.getPly();
		}
		return lastPlyOfNAG;
	}
	
	/**
	 * Works like the method above but only counts plies for which Chess.sideToPlayForPly equals
	 * color.
	 */
	public int getLastPlyOfNAG(int nag, int color) {
		int lastPlyOfNAG = -1;
		Node n = root;
		while (n.rightNodes.size() > 0) {
			n = n.rightNodes.get(0);
			if (n.getNags() != null && Chess.sideToPlayForPly(n.getPly()) == color && n.getNags().contains((short) nag))
				lastPlyOfNAG = n.getPly();
		}
		return lastPlyOfNAG;
	}

	public void gotoEnd() {
		while(goForward(0));
	}

	/**
	 * Compares only position hash codes along the main line and returns -1 if none matches.
	 */
	public int getLastPlyOfPosition(Position pos) {
		int lastPlyOfPosition = -1;
		Node n = root;
		while (n.rightNodes.size() > 0) {
			n = n.rightNodes.get(0);
			if (n.getPosition().getHashCode() == pos.getHashCode())
				lastPlyOfPosition = n.getPly();
		}
		return lastPlyOfPosition;
	}
}
