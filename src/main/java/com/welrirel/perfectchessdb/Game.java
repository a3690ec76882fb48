/*
 * Wraps one chess game as a tag set (`GameInfo`) plus a move tree with a current node
 * (`GameModel`), and forwards navigation, move entry and annotation edits to the model. Most
 * mutating calls then tell the registered listeners what changed by passing an
 * `IGameChangedListener.Type`. Whether the model changed, or only the current position moved,
 * decides which type is sent. Whether the game has variations, comments or symbols is computed by
 * one traversal on first query and cached. The listener set is not serialized and is created
 * lazily.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Vector;

public class Game implements Serializable{
	public enum State{
		ONGOING,
		CHECKMATE,
		STALEMATE,
		DRAW_BY_INSUFFICIENT_MATERIAL,
		DRAW_BY_REPETITION
	}

	private static final long serialVersionUID = 1L;
	private GameInfo info = new GameInfo();
	private GameModel model = new GameModel();
	boolean isNew = false;
	/**
	 * Holds -10 until `setIndex` is called; nothing here interprets the value.
	 */
	private int index = -10;
	/**
	 * Null means not yet computed; `checkForCommentsAndVariations` sets all three together, and
	 * they keep that value until it runs again.
	 */
	private Boolean hasVariations = null, hasComments = null, hasSymbols = null; 
	/**
	 * Transient, so it is null after deserialization; `addListener`, `notifyListeners` and
	 * `removeListener` each handle null.
	 */
	private transient HashSet<IGameChangedListener> listeners = null;
	private boolean supressNotifications;

	public void setNew(boolean isNew){
		this.isNew = isNew;
	}

	public boolean isNew(){
		return isNew;
	}

	public boolean isModified(){
		return model.isModified() || info.isModified();
	}

	public void setIndex(int i){
		index = i;
	}

	public int getIndex(){
		return index;
	}		

	public GameInfo getInfo() {
		return info;
	}

	/**
	 * Always reports `MODEL_CHANGED_FORWARD` when not silent, whatever the model did.
	 */
	public void doVariationMove(Move move, boolean silent) {
		model.doVariationMove(move);
		if (!silent)
			notifyListeners(IGameChangedListener.Type.MODEL_CHANGED_FORWARD);
	}

	public void doMove(Move move, boolean silent){
		// A true result from `model.doMove` is reported as `MODEL_CHANGED_FORWARD`, and false as
		// plain `FORWARD`.
		boolean changed = model.doMove(move);
		if (!silent){
			if (changed)
				notifyListeners(IGameChangedListener.Type.MODEL_CHANGED_FORWARD);
			else
				notifyListeners(IGameChangedListener.Type.FORWARD);
		}
	}

	/**
	 * Unlike `doMove`, this always notifies, and reports `MODEL_CHANGED` or `POSITION_CHANGED`
	 * instead of the forward types.
	 */
	public void doMoveAndUpdate(Move move) {
		boolean changed = model.doMove(move);
		if (changed) {
			notifyListeners(IGameChangedListener.Type.MODEL_CHANGED);
		} else {
			notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);
		}
	}

	public void doMove(short move) {
		boolean changed = model.doMove(move);
		if (changed)
			notifyListeners(IGameChangedListener.Type.MODEL_CHANGED_FORWARD);
		else
			notifyListeners(IGameChangedListener.Type.FORWARD);

	}

	/**
	 * Parses coordinate text such as "e2e4" or "e7e8q": chars 0-1 give the from square and 2-3 the
	 * to square. A fifth char, upper-cased, gives the promotion piece. The moving stone is read
	 * from the current position at the from square. A null string does nothing.
	 */
	public void doMove(String string, boolean silent) {
		if (string != null){
			int promotionPiece = 0;
			if (string.length() == 5){
				promotionPiece = Chess.charToPiece(string.toUpperCase().charAt(4));
			}
			int from = Chess.strToSqi(string.substring(0, 2));
			int to = Chess.strToSqi(string.substring(2,4));
			doMove(Move.create(model.getPosition().getStone(from), from, to, promotionPiece), silent);
		}
	}

	public void setTag(String tag, String value){
		// A null value or "-" is dropped with no tag change and no notification.
		if (value == null || value.equals("-"))
			return;
		// A FEN tag rebuilds the model from that FEN, discarding the current move tree before the
		// tag is stored.
		if (tag.equals(GameInfo.TAG_FEN)){
			model = new GameModel(value);
			info.setTag(tag, value);
		} else
			info.setTag(tag, value);
		// `MODEL_CHANGED` is sent for every accepted tag, not only FEN.
		notifyListeners(IGameChangedListener.Type.MODEL_CHANGED);
	}

	public void traverse(IGameTraverseListener listener){
		model.traverse(listener);
	}

	public void setModified(boolean b){
		model.setModified(b);
		info.setModified(b);
	}

	/**
	 * Sends no notification and leaves `index` and the cached `has*` flags as they were.
	 */
	public void clear(){
		info = new GameInfo();
		model = new GameModel();
	}

	public Position getStartPosition() {
		return model.getRootNode().getPosition();
	}

	/**
	 * Gets the game state this is either over or not, if there is a check mate stale mate an draw by repetition or
	 * insufficient material
	 */
	public State getGameState(){

		State state;

		// Checks run in order mate, stalemate, insufficient material, repetition; the first that
		// holds decides the state. For example, a mate that is also a third repetition reports
		// `CHECKMATE`.
		if (model.getPosition().isMate())
			state = State.CHECKMATE;
		else
			if (model.getPosition().isStaleMate())
				state = State.STALEMATE;
			else
				if (model.getPosition().isDrawByInsufficientMaterial())
					state = State.DRAW_BY_INSUFFICIENT_MATERIAL;
				else{
					// check for draw by repetition
					{
						// Counts the current position plus every earlier node on the path back to
						// the root that has the same hash. A position reached twice before gives
						// 3, and more often gives more. Sibling variations are not looked at.
						int counter = 1;
						long hashcode = model.getPosition().getHashCode();
						Node n = model.getCurNode();					
						while(n.leftNode != null){
							n = n.leftNode;
							if (hashcode == n.getPosition().getHashCode())
								counter++;
						}
						if (counter >= 3)
							state = State.DRAW_BY_REPETITION;
						else
							state = State.ONGOING;
					}
				}
		return state;
	}

	public int getNumOfPlies() {
		return model.getNumOfPlies();
	}

	public String getFirstComment() {
		return model.getFirstComment();
	}

	public boolean hasNextMove() {
		return model.hasNextMove();
	}

	public boolean goBack() {
		boolean moved = model.goBack();
		if (moved)
			notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);
		return moved;
	}

	public boolean goForward() {
		boolean moved = model.goForward(0);
		if (moved)
			notifyListeners(IGameChangedListener.Type.FORWARD);
		return moved;
	}

	public boolean goForward(int line) {
		boolean moved = model.goForward(line);
		if (moved)
			notifyListeners(IGameChangedListener.Type.FORWARD);
		return moved;
	}

	public void gotoNode(Node node){
		model.gotoNode(node);
		notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);
	}

	public boolean gotoPosition(Position position) {
		// -1 means the position was not found; the method then returns false without moving or
		// notifying. Otherwise it jumps to that ply along the main line.
		int ply = model.getLastPlyOfPosition(position);
		if (ply != -1) {
			model.gotoMainLinePly(ply);
			notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);
			return true;
		}
		return false;
	}

	public String getPreMoveComment() {
		return model.getPreMoveComment();
	}

	public String getPostMoveComment() {
		return model.getPostMoveComment();
	}

	public int getLineForMove(Move move) {
		return model.getLineForMove(move);
	}

	public void gotoStart() {
		model.gotoStart();
		notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);
	}

	public void gotoEnd() {
		model.gotoEnd();
		notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);	
	}

	public Node getCurNode() {
		return model.getCurNode();
	}

	public int getLastPlyOfPosition(Position pos) {
		return model.getLastPlyOfPosition(pos);
	}

	public Position getPosition() {
		return model.getCurNode().getPosition();
	}

	public Move goForwardAndGetMove(int line) {
		// The move is read before advancing, because after `goForward` the next move would be the
		// one after it. No listener is notified here.
		Move m = model.getNextMove(line);
		model.goForward(line);
		return m;
	}

	public Move getNextMove(int line) {
		return model.getNextMove(line);
	}

	public Move getLastMove() {
		return model.getLastMove();
	}

	public int getCurrentPly() {
		return model.getCurNode().getPly();
	}

	public int getNumOfPliesInCurrentLine() {
		Node startNode = getCurNode();

		int ply = startNode.getPly();
		while (goForward())
			ply++;
		gotoNode(startNode);	

		return ply;
	}

	/**
	 * Walks `leftNode` toward the root and stops at the first ancestor that has more than one
	 * `rightNode` and whose ply gives the requested side to play. The current node itself is never
	 * tested. If no ancestor matches, it lands on the root, and it always returns true.
	 */
	public boolean gotoLastJunction(int sideToPlay) {
		Node n = getCurNode();
		while(n != model.getRootNode()) {
			n = n.leftNode;
			if (n.rightNodes.size() > 1){
				if (sideToPlay == Chess.sideToPlayForPly(n.getPly()))
					break;
			}
		}
		gotoNode(n);
		return true;
	}

	public int getLastPlyOfNAG(int nag) {
		return model.getLastPlyOfNAG(nag);
	}

	public int getLastPlyOfNAG(int nag, int sideToPlay) {
		return model.getLastPlyOfNAG(nag, sideToPlay);
	}

	public void setAlwaysAddMoves(boolean b) {
		model.setAlwaysAddMoves(b);
	}

	public void setPreMoveComment(String comment) {
		model.setPreMoveComment(comment);
		notifyListeners(IGameChangedListener.Type.COMMENTS_CHANGED);
	}

	public void setPostMoveComment(String comment) {
		model.setPostMoveComment(comment);
		notifyListeners(IGameChangedListener.Type.COMMENTS_CHANGED);
	}

	public void uncomment() {
		model.uncomment();
		notifyListeners(IGameChangedListener.Type.COMMENTS_CHANGED);
	}

	public void addNag(int nag) {
		model.addNag(nag);
		notifyListeners(IGameChangedListener.Type.COMMENTS_CHANGED);	
	}

	public void gotoMainLinePly(int ply) {
		model.gotoMainLinePly(ply);
		notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);
	}

	public void setColoredArrow(int fromSQI, int toSQI, int color) {
		model.setColoredArrow(fromSQI, toSQI, color);
		notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);

	}

	public void setSquareColor(int sqi, int color) {
		model.setSquareColor(sqi, color);
		notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);
	}

	public Node getRootNode() {
		return model.getRootNode();
	}

	public void deleteCurrentLine() {
		model.deleteCurrentLine();
		notifyListeners(IGameChangedListener.Type.MODEL_CHANGED);
	}

	public void deleteToEndOfCurrentLine() {
		model.deleteToEndOfCurrentLine();
		notifyListeners(IGameChangedListener.Type.MODEL_CHANGED);
	}

	public void deleteAllPreviousMoves() {
		model.deleteAllPreviousMoves();
		// After earlier moves are removed, the FEN tag is rewritten from the current node's
		// position.
		info.setTag(GameInfo.TAG_FEN, model.getCurNode().getPosition().getFEN());		
		notifyListeners(IGameChangedListener.Type.MODEL_CHANGED);
	}

	public void goBack(boolean b) {
		model.goBack(b);
		notifyListeners(IGameChangedListener.Type.POSITION_CHANGED);
	}

	public boolean hasPreviousMove() {
		return model.hasPreviousMove();
	}

	public void promoteVariation() {
		model.promoteVariation();
		notifyListeners(IGameChangedListener.Type.MODEL_CHANGED);
	}

	public void removeAllNags() {
		model.removeAllNags();
		notifyListeners(IGameChangedListener.Type.COMMENTS_CHANGED);		
	}

	/**
	 * Computed on first call; later calls return the cached value.
	 */
	public boolean hasVariations() {
		if (hasVariations == null)
			checkForCommentsAndVariations();
		return hasVariations;
	}

	public boolean hasComments() {
		if (hasComments == null)
			checkForCommentsAndVariations();
		return hasComments;
	}

	public boolean hasSymbols() {
		if (hasSymbols == null)
			checkForCommentsAndVariations();
		return hasSymbols;
	}

	/**
	 * Resets all three flags, then sets comments from the root's pre- and post-comments. In the
	 * traversal, any commented node sets `hasComments`, any non-null nags set `hasSymbols`, and
	 * any line start sets `hasVariations`.
	 */
	public void checkForCommentsAndVariations() {
		hasVariations = false;
		hasComments = (getRootNode().getPostComment().length() > 0 || getRootNode().getPreComment().length() > 0);			
		hasSymbols = false;
		traverse(new IGameTraverseListener() {			
			@Override
			public void notifyMove(Node node) {
				if (node.getPostComment().length() > 0 || node.getPreComment().length() > 0)
					hasComments = true;
				if (node.getNags() != null)
					hasSymbols = true;
			}

			@Override
			public void notifyLineStart() {
				hasVariations = true;
			}

			@Override
			public void notifyLineEnd() {
			}
		});

	}

	public String[] getAllVariationMoveStrings() {
		return model.getAllVariationMoveStrings();
	}

	public NodeInfo getNodeInfoOfOffset(int offset) {
		return model.getNodeInfoOfOffset(offset);
	}
	
	public NodeInfo getPreviousNodeInfoOfOffset(int offset){
		return model.getPreviousNodeInfoOfOffset(offset);
	}

	public Vector<NodeInfo> getNodeInfoList() {
		return model.getNodeInfoList();
	}

	public String getNotation(boolean useUnicode, boolean inLine) {
		return model.getNotation(useUnicode, inLine);
	}

	public NodeInfo getNodeInfoOfNode(Node node) {
		return model.getNodeInfoOfNode(node);
	}

	public int getNumberOfNodes() {
		return model.getNumberOfNodes();
	}

	/**
	 * Stored in a `HashSet`, so adding an equal listener twice still notifies it once.
	 */
	public void addListener(IGameChangedListener listener) {
		if (listeners == null)
			listeners = new HashSet<IGameChangedListener>();
		listeners.add(listener);
	}

	private void notifyListeners(IGameChangedListener.Type type) {
		// Nothing is sent while suppressed; `HashSet` iteration gives no defined listener order.
		if (supressNotifications || listeners == null)
			return;
		for (IGameChangedListener listener : listeners)
			listener.changed(type);
	}

	public void removeListener(IGameChangedListener listener) {
		if (listeners == null)
			return;
		listeners.remove(listener);
	}

	/**
	 * Stays in effect until called again with false.
	 */
	public void supressNotifications(boolean wheter) {
		supressNotifications = wheter;
	}

	/**
	 * Returns the live set itself, or null if no listener was ever added.
	 */
	public HashSet<IGameChangedListener> getListeners() {
		return listeners;
	}	
}
