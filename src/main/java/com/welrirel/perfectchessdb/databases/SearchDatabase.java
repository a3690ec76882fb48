/*
 * Presents a filtered view over another IDatabase: it holds only the base-database indices of
 * games that match a search, and it forwards game access through that list. setFilter turns a
 * free-text filter into SearchRules and calls search. search builds the base database's search
 * index if it is missing, then narrows a set of indices by category, tag, material and position
 * rules, in that order. The matches are sorted into gameList, so view index i maps to base index
 * gameList.get(i). currentGameIndex tracks browsing, is reset to -1 by every search, and the
 * navigation methods return null or false while it is -1.
 */
package com.welrirel.perfectchessdb.databases;

import com.welrirel.perfectchessdb.DateUtils;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.IProgressNotifier;
import com.welrirel.perfectchessdb.Material;
import com.welrirel.perfectchessdb.search.SearchRule;
import com.welrirel.perfectchessdb.search.SearchRules;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SearchDatabase implements IDatabase {

	private IDatabase database;
	/**
	 * Base-database indices of the matching games. They are sorted ascending after a search, and a
	 * position in this list is the game index this view exposes.
	 */
	private ArrayList<Integer> gameList = new ArrayList<Integer>();
	/**
	 * Raw text given to setFilter. getFilename shows it when it is non-empty, and lists rule kinds
	 * otherwise.
	 */
	private String filter = "";
	/**
	 * -1 means no game is current, so hasNextGame, hasPreviousGame and reloadCurrentGame treat the
	 * view as not being browsed.
	 */
	private int currentGameIndex = -1;
	private SearchRules rules = new SearchRules();
	
	public SearchDatabase() {
		
	}
	
	
	/**
	 * Wraps an existing result list without running a search, and rules stays empty. Each element
	 * must be an Integer or the cast throws ClassCastException.
	 */
	public SearchDatabase(IDatabase db, String filter, List<Object> list) {
		this.database = db;
		this.filter = filter;
		for (Object i : list) {
			gameList.add((Integer)i);
		}
	}

	/**
	 * The first word is a name prefix matched against White or Black, and "1-0", "0-1" and
	 * "1/2-1/2" become Result rules. Other words starting with a letter add more name rules, and
	 * anything else is a date or range. Example: "Smith 1-0 2000-2005" gives a name rule, Result
	 * 1-0, and Date from the start of 2000 to the end of 2005.
	 */
	public void setFilter(IProgressNotifier notifier, IDatabase db, String filter) {
		this.filter = filter;
		this.database = db;
		// Trimming and splitting on runs of spaces means extra spaces never produce empty words,
		// except for an empty filter, which yields a single empty word.
		String[] filterParts = filter.trim().split(" +");
		// This local shadows the field, and the field is only assigned inside search.
		SearchRules rules = new SearchRules();
		rules.add(SearchRule.createTagRule("White", "Black", filterParts[0]));
		for (int i=1; i<filterParts.length; i++) {
			if (filterParts[i].equals("1-0") || filterParts[i].equals("0-1") || filterParts[i].equals("1/2-1/2")) {
				rules.add(SearchRule.createTagRule("Result", filterParts[i]));
				continue;
			}
			if (Character.isLetter(filterParts[i].charAt(0))) {
				//only name so far, checking white,black
				rules.add(SearchRule.createTagRule("White", "Black", filterParts[i]));
			} else {
				String fromDate, toDate;
				//a range is split at '-', a single date bounds both ends, an open end ("2000-") is
				//bounded by the first or last possible year
				if (filterParts[i].contains("-")) {
					// A leading dash opens the lower end, so "-1990" gives "0000" to "1990".
					// Result words never get here because they were caught above.
					fromDate = filterParts[i].startsWith("-") ? "0000" : filterParts[i].split("-")[0];
					toDate = filterParts[i].endsWith("-") ? "9999" : filterParts[i].split("-")[1];
				} else {
					fromDate = filterParts[i];
					toDate = filterParts[i];
				}
				// Both bounds go through the same conversion, with the boolean passed as false for
				// the lower end and true for the upper end, so the Date rule compares day counts.
				int min = DateUtils.getDaysSinceYearZero(fromDate, false);
				int max = DateUtils.getDaysSinceYearZero(toDate, true);
				rules.add(SearchRule.createTagRule("Date", min, max));
			}
		}
		search(notifier, db, rules);
	}
	
	/**
	 * State is cleared first, so a failed or empty search leaves no stale results or current game.
	 * The index is created on demand because searchInSearchIndex reads it directly.
	 */
	public void search(IProgressNotifier notifier, IDatabase db, SearchRules rules) {
		this.database = db;
		this.rules = rules;
		gameList.clear();
		currentGameIndex = -1;
		if (!db.hasSearchIndex())
			db.createSearchIndex(notifier);
		searchInSearchIndex(notifier, db, rules);
	}
	
	/**
	 * Sections are combined as an AND. An empty set means both "no section applied yet" (so it is
	 * replaced) and "no match" (so it returns early with gameList left empty). A non-empty set is
	 * narrowed with retainAll.
	 */
	private void searchInSearchIndex(IProgressNotifier notifier, IDatabase db, SearchRules rules) {
		SearchIndexFile searchIndexFile = db.getSearchIndex();
		boolean hasCategoryRule = rules.hasCategoryRule();
		boolean hasTagRule = rules.hasTagRule();
		boolean hasPositionRule = rules.hasPositionRule();
		boolean hasMaterialRule = rules.hasMaterialRule();
		ArrayList<SearchRule> categoryRules = rules.getCategoryRules();
		ArrayList<SearchRule> tagRules = rules.getTagRules();
		SearchRule positionRule = rules.getPositionRule();
		SearchRule materialRule = rules.getMaterialRule();
		
		HashSet<Integer> indices = new HashSet<Integer>();

		if (hasCategoryRule) {
			indices = searchCategorySection(searchIndexFile, categoryRules, indices);
			if (indices.size() == 0) return;
		}
		if (hasTagRule) {
			if (indices.size() == 0)
				indices = searchTagSection(searchIndexFile, tagRules, indices);
			else {
				HashSet<Integer> newIndices = searchTagSection(searchIndexFile, tagRules, indices);
				indices.retainAll(newIndices);
			}
			if (indices.size() == 0) return;
		}
		if (hasMaterialRule) {
			Material material = materialRule.getMaterial();
			if (indices.size() == 0)
				indices = searchIndexFile.getIndicesEquals("Material", material.toLong());
			else {
				HashSet<Integer> newIndices = searchIndexFile.getIndicesEquals("Material", material.toLong());
				indices.retainAll(newIndices);
			}
			if (indices.size() == 0) return;
		}
		if (hasPositionRule) {
			// The position's hash is first looked up in the Position section, and a slow scan runs
			// only when that finds nothing.
			long posHashCode = positionRule.getPosition().getHashCode();
			if (indices.size() == 0) {
				indices = searchIndexFile.getIndicesEquals("Position", posHashCode);
				if (indices.size() == 0) {
					// The fallback loads every game whose material equals the position's material
					// and replays it, comparing hashes. A replay stops once the game has fewer
					// stones than the searched position, since stones are never added during a
					// game and the position can no longer occur.
					long material = positionRule.getPosition().getMaterial().toLong();
					int pieces = positionRule.getPosition().getNumberOfStones();
					HashSet<Integer> idxs = searchIndexFile.getIndicesEquals("Material", material);
					for (Integer i : idxs) {
						Game game = db.getStaticGame(i);
						// The loop runs numOfPlies+1 times, so the start position and the position
						// after each ply are all checked.
						for (int j=0; j<=game.getNumOfPlies(); j++) {
							if (posHashCode == game.getPosition().getHashCode()) {
								indices.add(i);
								break;
							} else if (pieces > game.getPosition().getNumberOfStones()) {
								break;
							} else {
								game.goForward();
							}
						}
					}
				}
			} else {
				// Here the fallback scans all games with matching material, not just the current
				// indices, and the result is intersected afterwards.
				HashSet<Integer> newIndices = searchIndexFile.getIndicesEquals("Position", posHashCode);
				if (newIndices.size() == 0) {
					//search in material and pick all games with position
					long material = positionRule.getPosition().getMaterial().toLong();
					int pieces = positionRule.getPosition().getNumberOfStones();
					HashSet<Integer> idxs = searchIndexFile.getIndicesEquals("Material", material);
					for (Integer i : idxs) {
						Game game = db.getStaticGame(i);
						for (int j=0; j<=game.getNumOfPlies(); j++) {
							if (posHashCode == game.getPosition().getHashCode()) {
								newIndices.add(i);
								break;
							} else if (pieces > game.getPosition().getNumberOfStones()) {
								break;
							} else {
								game.goForward();
							}
						}
					}
				}
				indices.retainAll(newIndices);
			}
		}
		
		
		for (Integer i : indices) {
			gameList.add(i);
		}
		
		// HashSet iteration order is unspecified, so sorting keeps view indices in base-database
		// order.
		Collections.sort(gameList);
	}

	private HashSet<Integer> searchTagSection(SearchIndexFile searchIndexFile, ArrayList<SearchRule> tagRules,
			HashSet<Integer> indices) {
		for (SearchRule rule : tagRules) {
			// The rule kind is inferred from its fields. With min and max both -1 and no second
			// tag, it is a prefix match on one tag. With a second tag, it is the union of both
			// tags, so a player matches as White or as Black. With both bounds set, it is a range
			// lookup.
			if (rule.getMin() == -1 && rule.getMax() == -1 && rule.getSecondTag() == null) {
				//string tag
				if (indices.size() == 0)
					indices = searchIndexFile.getIndicesStartingWith(rule.getTag(), rule.getValue());
				else {
					HashSet<Integer> newIndices = searchIndexFile.getIndicesStartingWith(rule.getTag(), rule.getValue());
					indices.retainAll(newIndices);
				}
			} else if (rule.getMin() == -1 && rule.getMax() == -1 && rule.getSecondTag() != null) {
				//combined (white,black) string tag
				if (indices.size() == 0) {
					indices = searchIndexFile.getIndicesStartingWith(rule.getTag(), rule.getValue());
					HashSet<Integer> secondIndices = searchIndexFile.getIndicesStartingWith(rule.getSecondTag(), rule.getValue());
					indices.addAll(secondIndices);
				} else {
					HashSet<Integer> newIndices = searchIndexFile.getIndicesStartingWith(rule.getTag(), rule.getValue());
					HashSet<Integer> newIndices2 = searchIndexFile.getIndicesStartingWith(rule.getSecondTag(), rule.getValue());
					newIndices.addAll(newIndices2);
					indices.retainAll(newIndices);
				}
			} else if (rule.getMin() != -1 && rule.getMax() != -1) {
				//date tag
				if (indices.size() == 0)
					indices = searchIndexFile.getIndicesBetweenMinMax(rule.getTag(), rule.getMin(), rule.getMax());
				else {
					HashSet<Integer> newIndices = searchIndexFile.getIndicesBetweenMinMax(rule.getTag(), rule.getMin(), rule.getMax());
					indices.retainAll(newIndices);
				}
			}

			// Once nothing matches, the remaining rules cannot add games back, so the loop stops.
			if (indices.size() == 0) break;
		}
		return indices;
	}

	private HashSet<Integer> searchCategorySection(SearchIndexFile searchIndexFile, ArrayList<SearchRule> categoryRules,
			HashSet<Integer> indices) {
		// Each category rule narrows the set further, so a game must match every category given.
		for (SearchRule rule : categoryRules) {
			if(indices.size() == 0)
				indices = searchIndexFile.getIndicesStartingWith("Category", rule.getCategory());
			else {
				HashSet<Integer> newIndices = searchIndexFile.getIndicesStartingWith("Category", rule.getCategory());
				indices.retainAll(newIndices);
			}
			
			if (indices.size() == 0) break;
		}
		return indices;
	}

	public void load(IProgressNotifier notifier) {
		//not needed	
	}

	public Game getGame(int index) {
		// View index to base index. An index outside gameList throws IndexOutOfBoundsException
		// before the base database is touched.
		return database.getGame(gameList.get(index));
	}

	public Game getStaticGame(int index) {
		return database.getStaticGame(gameList.get(index));
	}

	public GameInfo getGameInfo(int index) {
		return database.getGameInfo(gameList.get(index));
	}

	public long getNumberOfGames() {
		return gameList.size();
	}

	public boolean hasNextGame() {
		// The last valid view index is size-1, so an empty result never has a next game.
		return (this.currentGameIndex != -1 && this.currentGameIndex < getNumberOfGames()-1);
	}

	public boolean hasPreviousGame() {
		return (this.currentGameIndex != -1 && this.currentGameIndex > 0);
	}

	public Game getNextGame() {
		Game staticGame = null;
		if (hasNextGame()) {
			// The pointer is advanced before loading, and null is returned when there is no next
			// game.
			setCurrentGameIndex(currentGameIndex + 1);
			staticGame = getStaticGame(currentGameIndex);
		}
		return staticGame;
	}

	public Game getPreviousGame() {
		Game staticGame = null;
		if (hasPreviousGame()) {
			setCurrentGameIndex(currentGameIndex - 1);
			staticGame = getStaticGame(currentGameIndex);
		}
		return staticGame;
	}

	public String getFilename() {
		String filename;
		// Example: an empty filter with tag and position rules gives "Search (Tag,Position)", with
		// the trailing comma cut at the substring step.
		if (filter.length() > 0) {
			filename = "Search (" + filter + ")";
		} else {
			if (rules.size() > 0) {
				filename = "Search (";
				if (rules.hasCategoryRule())
					filename += "Category,";
				if (rules.hasTagRule())
					filename += "Tag,";
				if (rules.hasPositionRule())
					filename += "Position,";
				if (rules.hasMaterialRule())
					filename += "Material,";
				filename = filename.substring(0, filename.length()-1);
				filename += ")";
			} else {
				filename = "Search" ;
			}
		}
		return filename;
	}

	public String getDate() {
		return "";
	}

	public File getFile() {
		// File access and replaceGame go straight to the base database.
		return database.getFile();
	}

	public DatabaseType getType() {
		return DatabaseType.SEARCH;
	}

	public void replaceGame(Game game) {
		database.replaceGame(game);
	}

	public void addGame(Game game) {
		//not available
	}

	public void delete() {
		//not available
	}

	public void deleteGame(int index) {
		// The base game is deleted by its mapped index, but gameList is left as it is.
		database.deleteGame(gameList.get(index));
	}

	public boolean compact(IProgressNotifier notifier) {
		//not available
		return false;
	}

	public void moveGame(int fromIndex, int toIndex) {
		//not available		
	}

	public void setCurrentGameIndex(int index) {
		this.currentGameIndex = index;
	}

	public boolean hasSearchIndex() {
		//not available
		return false;
	}

	public void createSearchIndex(IProgressNotifier n) {
		//not available
	}

	public long getGameStartPosition(int index) {
		//not available
		return 0;
	}

	public boolean isGameMarkedDeleted(int index) {
		//not available
		return false;
	}

	public long readNumberOfGamesFromIndexFile() {
		//not available
		return 0;
	}

	public SearchIndexFile getSearchIndex() {
		//not available
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public Game reloadCurrentGame() {
		// Reloads through getGame rather than getStaticGame, and returns null when no game is
		// current.
		return this.currentGameIndex != -1 ? getGame(this.currentGameIndex) : null;
	}

}
