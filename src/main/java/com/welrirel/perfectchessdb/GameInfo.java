/*
 * Holds a game's header as a map of tag names to strings, with the category kept as a separate
 * parsed object, plus a counter and deleted and modified flags. `reset` fills the standard tags
 * with empty values, "*" as the result and the standard start FEN. Readers turn raw values into
 * display forms: result symbols and codes, numeric ratings and "White - Black" summaries. `getTag`
 * with a default treats null, empty and "-" as absent.
 */
package com.welrirel.perfectchessdb;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class GameInfo implements Serializable{
	/**
	 * Lists 13 tag names.
	 */
	public static final String[] ALL_TAGS = {"Event", "Site", "Date", "Round", "White", "Black", "Result", "WhiteElo", "BlackElo", "ECO" , "FEN", "Annotator", "Category"};

	public static final String TAG_ECO = "ECO";

	public static final String TAG_BLACK = "Black";

	public static final String TAG_WHITE = "White";

	public static final String TAG_BLACK_ELO = "BlackElo";

	public static final String TAG_WHITE_ELO = "WhiteElo";

	public static final String TAG_RESULT = "Result";

	public static final String TAG_CATEGORY = "Category";

	public static final String TAG_DATE = "Date";

	public static final String TAG_EVENT = "Event";

	public static final String TAG_FEN = "FEN";

	public static final String TAG_ROUND = "Round";

	public static final String TAG_SITE = "Site";

	private static final long serialVersionUID = 1L;
	public static final String TAG_ANNOTATOR = "Annotator";

	private HashMap<String, String> tags = new HashMap<String, String>();
	/**
	 * Stays -1 until `setCounter` is called.
	 */
	private int counter = -1;
	private boolean markedDeleted = false;
	private boolean modified = false;
	private Category category = null;

	public GameInfo() {
		reset();
	}

	/**
	 * Copies counter, deleted flag, modified flag, every tag entry and the category flags.
	 */
	public GameInfo(GameInfo info){
		this.counter = info.getCounter();
		this.markedDeleted = info.isMarkedDeleted();
		this.modified = info.isModified();
		// The category is copied by round-tripping its string form, so the two instances do not
		// share one `Category` object.
		this.category = new Category();
		this.category.parse(info.category.toString());
		for(String tag : info.tags.keySet()){
			tags.put(tag, info.tags.get(tag));
		}
	}

	public void setTag(String tag, String value){
		// Null is ignored and does not mark the info modified. A Category value is kept both as a
		// raw string in the map and parsed into `category`.
		if (value != null){ 
			tags.put(tag, value);
			if (tag.equals(TAG_CATEGORY))
				category.parse(value);	
			modified = true;
		}
	}
	public String getWhite(){
		return getTag(TAG_WHITE, "");
	}
	public String getBlack(){
		return getTag(TAG_BLACK, "");
	}
	public String getResultAsString(){
		// Only a draw is rewritten, as "½-½". Any other value, such as the "*" that `reset`
		// stores, is returned unchanged.
		final String result = tags.get(TAG_RESULT);
		if (result.equals("1-0"))
			return "1-0";
		else if (result.equals("0-1"))
			return "0-1";
		else if (result.equals("1/2-1/2"))
			return "½-½";
		else
			return tags.get(TAG_RESULT);
	}
	public String getResultAsNormalString(){
		return tags.get(TAG_RESULT);
	}
	public int getCounter(){
		return counter;
	}
	public int getResult(){
		// Maps "1-0" to 0, "1/2-1/2" to 1 and "0-1" to 2, and any other value, including "*", to
		// 3.
		final String result = tags.get(TAG_RESULT);
		if (result.equals("1-0"))
			return 0;
		else if (result.equals("0-1"))
			return 2;
		else if (result.equals("1/2-1/2"))
			return 1;
		else
			return 3;
	}
	public int getWhiteElo(){
		// An empty, missing or "-" tag defaults to "0" and yields 0; non-numeric text yields -1.
		// For example, "2500" gives 2500 and "abc" gives -1.
		int i = -1;
		try{
			i = Integer.parseInt(getTag(TAG_WHITE_ELO,"0"));

		}catch (NumberFormatException e) {}
		return i;
	}	
	public String getWhiteEloAsString(){
		// The first parse only validates. A blank tag passes via the "0" default, but the second
		// `getTag` then returns "". For example, "2500" gives "2500" and "abc" gives "".
		String s = "";
		try{
			Integer.parseInt(getTag(TAG_WHITE_ELO,"0"));
		}catch (NumberFormatException e) {
			return s;
		}
		s = getTag(TAG_WHITE_ELO, "");
		return s;
	}
	public int getBlackElo(){
		int i = -1;
		try{
			i = Integer.parseInt(getTag(TAG_BLACK_ELO,"0"));

		}catch (NumberFormatException e) {}
		return i;
	}		
	public String getBlackEloAsString(){
		String s = "";
		try{
			Integer.parseInt(getTag(TAG_BLACK_ELO,"0"));
		}catch (NumberFormatException e) {
			return s;
		}
		s = getTag(TAG_BLACK_ELO, "");
		return s;
	}
	/**
	 * Creates a short string containing White, Black and possibly the elo's
	 * @param withELO if set to true it will contain the elo values too
	 */
	public String getInfoString(boolean withELO){				 
		String str =getWhite();
		if (withELO){
			if (getWhiteEloAsString().length() > 0)
				str +=" (" + getWhiteEloAsString() + ")" ;
		}
		// The black part is left out when Black is blank, so with ratings the result reads like "W
		// (2400) - B (2350)" or just "W (2400)".
		if (getBlack().length() > 0){
			str += " - " + getBlack();
			if (withELO){
				if (getBlackEloAsString().length() > 0)
					str +=" (" + getBlackEloAsString() + ")" ;
			}
		}
		return  str;
	}
	public String getWhiteWithElo(){
		String str = getWhite();
		if (getWhiteEloAsString().length() > 0)
			str += " (" + getWhiteEloAsString() + ")" ;
		return str;
	}
	public String getBlackWithElo(){
		String str = getBlack();
		if (getBlackEloAsString().length() > 0)
			str += " (" + getBlackEloAsString() + ")" ;
		return str;
	}

	public Set<String> getTags(){
		return tags.keySet();
	}
	public String getTag(String tag){
		// Category is answered from the parsed object, not the map, so `setCategory` changes show
		// here even though they leave the map entry untouched.
		if (tag.equals(TAG_CATEGORY))
			return category.toString();
		return tags.get(tag);
	}

	public String getTag(String tag, String defaultValue){
		String v;
		if (tag.equals(TAG_CATEGORY))
			v = category.toString();
		else {
			v = tags.get(tag);
			if (v == null || v.length() == 0 || v.equals("-"))
				v = defaultValue;
		}
		return v;
	}
	public String getDate() {
		return tags.get(TAG_DATE);
	}

	public String getFEN() {
		// Falls back to the standard initial position when the FEN tag is blank or "-".
		return getTag(TAG_FEN, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
	}

	public void setCounter(int i) {
		this.counter = i;		
	}

	public String getEvent() {
		return tags.get(TAG_EVENT);
	}

	public void setMarkedAsDeleted(boolean isDeleted) {
		this.markedDeleted = isDeleted;
	}	

	public boolean isMarkedDeleted() {
		return markedDeleted;
	}

	public boolean isModified() {
		return modified; 
	}

	public void setModified(boolean b) {
		this.modified = b;
	}

	public void setCategory(String cat, Boolean triState) {
		category.setCategory(cat, triState);
	}

	/**
	 * Leaves `counter`, `markedDeleted` and `modified` as they are, and keeps any extra tags not
	 * listed here.
	 */
	public void reset() {
		tags.put(TAG_EVENT, "");
		tags.put(TAG_SITE, "");
		tags.put(TAG_DATE, "");
		tags.put(TAG_ROUND, "");
		tags.put(TAG_WHITE, "");
		tags.put(TAG_BLACK, "");
		tags.put(TAG_RESULT, "*");
		tags.put(TAG_ANNOTATOR, "");
		tags.put(TAG_ECO, "");
		tags.put(TAG_WHITE_ELO, "");
		tags.put(TAG_BLACK_ELO, "");
		tags.put(TAG_FEN, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
		tags.put(TAG_CATEGORY, "");
		category = new Category();
	}

	public String getSite() {
		return tags.get(TAG_SITE);
	}

	public String getRound() {
		return tags.get(TAG_ROUND);
	}
	
	public String getAnnotator(){
		return tags.get(TAG_ANNOTATOR);
	}

	public String getEco() {
		return tags.get(TAG_ECO);
	}

	public Category getCategory(){
		return category;
	}
	
	@Override
	public String toString() {		
		// Summary without ratings, followed by the display form of the result.
		return getInfoString(false) + " " + getResultAsString();
	}

}
