/*
 * Represents a chess move as a stone, an origin square, a target square and a promotion piece,
 * plus ambiguity and capture flags that are set after construction. The factories hand back shared
 * castle instances, and toString recognises castling and the sentinels by reference, not by field
 * values. A move can be written as algebraic notation or as a from-to square string. It can also
 * be packed into a 16-bit short, which the static getters unpack.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;

public class Move implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * The three sentinels hold identical fields but are distinct objects, so they can be told
	 * apart only by reference, as toString does.
	 */
	public static final Move NULL_MOVE = new Move(0,0,0,0);
	public static final Move ILLEGAL_MOVE = new Move(0,0,0,0);
	public static final Move NO_MOVE = new Move(0,0,0,0);
	
	
	// King stone -6 is white, 6 is black; squares e1=4, g1=6, c1=2, e8=60, g8=62, c8=58
	public static final Move WHITE_SHORT_CASTLE = new Move(-6, 4, 6, 0);
	public static final Move WHITE_LONG_CASTLE = new Move(-6, 4, 2, 0);
	public static final Move BLACK_SHORT_CASTLE = new Move(6, 60, 62, 0);
	public static final Move BLACK_LONG_CASTLE = new Move(6, 60, 58, 0);
	

	private byte stone;
	private byte from;
	private byte to;
	private byte promotionPiece;
	private byte ambiguity;
	private boolean capture;

	/**
	 * King moves e1 to g1 or c1, or e8 to g8 or c8, return the shared castle constants so toString
	 * prints O-O or O-O-O. The all-zero check for NULL_MOVE runs only when the stone is not plus
	 * or minus 6.
	 */
	public static Move create(int stone, int from, int to, int promotionPiece){
		if(stone == -6 ){
			if(from==4 && to == 6){
				return WHITE_SHORT_CASTLE;
			}else if(from==4 && to == 2){
				return WHITE_LONG_CASTLE;
			}
		}else if(stone == 6){
			if(from==60 && to == 62){
				return BLACK_SHORT_CASTLE;
			}else if(from==60 && to == 58){
				return BLACK_LONG_CASTLE;
			}
		}
		else{
			if(from == 0 && to == 0 && promotionPiece==0)
				return NULL_MOVE;
		}

		return new Move(stone, from, to, promotionPiece);
	}
	
	/**
	 * Has the same castle mapping as the four-argument factory, but never returns NULL_MOVE, and
	 * the promotion piece is always 0.
	 */
	public static Move create(int stone, int from, int to){
		if(stone == -6 ){
			if(from==4 && to == 6){
				return WHITE_SHORT_CASTLE;
			}else if(from==4 && to == 2){
				return WHITE_LONG_CASTLE;
			}
		}else if(stone == 6){
			if(from==60 && to == 62){
				return BLACK_SHORT_CASTLE;
			}else if(from==60 && to == 58){
				return BLACK_LONG_CASTLE;
			}
		}
		

		return new Move(stone, from, to, 0);
	}

	
	
	/**
	 * Converts the target column and row to a square index, then defers to the four-argument
	 * factory.
	 */
	public static Move create(int stone, int from, int toCol,int toRow, short promotionPiece) {
		return Move.create(stone, from, Chess.coorToSqi(toCol, toRow), promotionPiece);
	}
	

	/**
	 * Values are narrowed to byte, which holds square indexes 0 to 63 without loss.
	 */
	private Move(int stone, int from, int to, int promotionPiece) {
		this.stone = (byte)stone;
		this.from = (byte)from;
		this.to = (byte)to;
		this.promotionPiece = (byte)promotionPiece;
	}


	


	public String toString(){
		String str;

		if (this == NULL_MOVE) 
			str = "--";
		else if (this == ILLEGAL_MOVE)
			str = "?";
		else if (this == WHITE_SHORT_CASTLE || this == BLACK_SHORT_CASTLE)
			str = "O-O";
		else if (this == WHITE_LONG_CASTLE || this == BLACK_LONG_CASTLE) 
			str = "O-O-O";
		else {

			str = "";

			// piece 5 is the pawn
			if(Chess.stoneToPiece(stone)!=5){
				str += Chess.stoneToChar(stone);

				// Ambiguity code 2 adds the origin column letter and code 1 adds the origin rank
				// number (row plus one), so row 0 gives "1". Any other code adds nothing.
				if(ambiguity==2)
					str += Chess.colToChar(Chess.sqiToCol(getFrom()));
				else if(ambiguity==1)
					str += Chess.sqiToRow(getFrom())+1;
			}

			// A pawn capture has no piece letter, so the origin column letter is placed before the
			// "x".
			if(capture){
				if(Chess.stoneToPiece(stone)==5)
					str += Chess.colToChar(Chess.sqiToCol(from));
				str += "x";
			}

			str += Chess.sqiToStr(getTo());

			if (promotionPiece != 0)
				str += "=" + Chess.pieceToChar(promotionPiece);

		}
		return str;
	}

	/**
	 * Builds the same notation as toString but leaves out the piece letter.
	 */
	public String toStringWithoutPiece(){
		String str;

		if (this == NULL_MOVE) 
			str = "--";
		else if (this == ILLEGAL_MOVE)
			str = "?";
		else if (this == WHITE_SHORT_CASTLE || this == BLACK_SHORT_CASTLE)
			str = "O-O";
		else if (this == WHITE_LONG_CASTLE || this == BLACK_LONG_CASTLE) 
			str = "O-O-O";
		else {

			str = "";


			if(Chess.stoneToPiece(stone)!=5){
				if(ambiguity==2)
					str += Chess.colToChar(Chess.sqiToCol(getFrom()));
				else if(ambiguity==1)
					str += Chess.sqiToRow(getFrom())+1;
			}

			if(capture){
				if(Chess.stoneToPiece(stone)==5)
					str += Chess.colToChar(Chess.sqiToCol(from));
				str += "x";
			}

			str += Chess.sqiToStr(getTo());

			if (promotionPiece != 0)
				str += "=" + Chess.pieceToChar(promotionPiece);

		}
		return str;
	}

	public int getStone(){
		return stone;
	}

	public byte getTo() {
		return to;
	}

	public byte getFrom( ) {
		return from;
	}

	public int getPromotionPiece() {
		return promotionPiece;
	}

	/**
	 * @param toPlay
	 * @return The long castle move.
	 */
	public static Move getLongCastle(int toPlay) {
		// 0 selects white, and any other value selects black.
		return toPlay==0 ? Move.WHITE_LONG_CASTLE : Move.BLACK_LONG_CASTLE;
	}

	/**
	 * @param toPlay
	 * @return The short castle move.
	 */
	public static Move getShortCastle(int toPlay) {
		return toPlay==0 ? Move.WHITE_SHORT_CASTLE : Move.BLACK_SHORT_CASTLE;
	}


	/**
	 * Promotion codes 1 to 4 map to N, B, R and Q; any other code adds no suffix.
	 */
	public String getStartEndSquareString() {
		char p = ' ';
		if(this.getPromotionPiece() == 1)
			p = 'N';
		else if(this.getPromotionPiece() == 2)
			p = 'B';
		else if(this.getPromotionPiece() == 3)
			p = 'R';
		else if(this.getPromotionPiece() == 4)
			p = 'Q';

		String str = Chess.sqiToStr(this.getFrom())+Chess.sqiToStr(this.getTo());

		if(p != ' ')
			str = str + p;

		return str;
	}

	public void setAmbiguity(byte ambiguity){
		this.ambiguity = ambiguity;
	}

	/**
	 * Returns the ambiguity code as used by toString, not a boolean.
	 */
	public byte isAmbigous(){
		return ambiguity;
	}

	public void setCapture(boolean capture) {
		this.capture=capture;
	}

	public boolean isCapture() {
		return capture;
	}

	// packs from (bits 10-15), to (bits 4-9) and promotion piece (bits 0-3)
	public short toShort(){
		short promoPiece = promotionPiece;
		short sFrom = from;
		short sTo = to;
		sFrom <<= 10;
		sTo <<= 4;
		return (short) (sFrom | sTo | promoPiece);
	}

	public static int getTo(short move){
		// Shifting left by 6 drops the origin bits, and shifting right by 10 brings the target
		// bits down. With 12736 this gives 28672, then 28. The mask with 63 clears sign extension.
		short to = (short) (move<<6);
		return (to>>10) & 63;
	}

	public static int getFrom(short move){
		// The arithmetic shift sign-extends when the origin is 32 or more, and the mask with 63
		// removes those copied bits. With 12736 this gives 12.
		short from = (short)(move>>10);
		return from & 63;
	}

	public static int getPromotionPiece(short move){
		// The left and right shifts by 12 keep only the low four bits, and the mask with 15
		// removes any sign extension.
		short promoPiece = (short) (move << 12);
		promoPiece = (short) (promoPiece >> 12);
		return promoPiece & 15;
	}
	
	
}
