/*
 * Builds and queries an on-disk index that maps game tag values, Elo ratings, dates, material
 * values and position hashes to the database indices of the games that contain them. create
 * gathers each key in a sorted TreeMap whose values are lists of index ranges. It streams the
 * sections one after another behind a 112-byte header of placeholder offsets, then rewrites that
 * header with the real start offsets. Each query method reads a section's start from its header
 * slot and its end from the next slot, then scans the sorted entries linearly, decoding 24-bit
 * indices and marker-led ranges into a HashSet.
 */
package com.welrirel.perfectchessdb.databases;

import com.welrirel.perfectchessdb.DateUtils;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.GameInfo;
import com.welrirel.perfectchessdb.IProgressNotifier;
import com.welrirel.perfectchessdb.PlayerInfo;
import com.welrirel.perfectchessdb.search.Range;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class SearchIndexFile {

	/**
	 * Integer.MAX_VALUE written through writeInt24 keeps only its low 24 bits, 0x7FFFFFFF becomes
	 * 0xFFFFFF, so this is the value readers see in front of a range. A single index must
	 * therefore stay below 0xFFFFFF.
	 */
	public static int RANGE_MARKER = 0xFFFFFF;
	private File file;
	/**
	 * True once a build finishes, or when the path already existed at construction; the
	 * constructor checks only that the file exists, not its content.
	 */
	private boolean created = false;
	/**
	 * Set by any of the three index builders when the notifier asks to stop; create checks it only
	 * after all three have run and the stream is closed.
	 */
	private boolean canceled = false;
	/**
	 * Absolute byte offsets of the sections, filled in during create and written to the header in
	 * this field order, so getStartOfSection finds them at slots 0, 8, … 104.
	 */
	private long startOfWhiteSection;
	private long startOfBlackSection;
	private long startOfEventSection;
	private long startOfSiteSection;
	private long startOfDateSection;
	private long startOfResultSection;
	private long startOfEcoSection;
	private long startOfWhiteEloSection;
	private long startOfBlackEloSection;
	private long startOfAnnotatorSection;
	private long startOfRoundSection;
	private long startOfCategorySection;
	private long startOfMaterialSection;
	private long startOfPositionSection;

	public SearchIndexFile(String path) {
		File file = new File(path);
		this.file = file;
		if (file.exists())
			created = true;
	}

	public void delete() {
		if (file.exists())
			file.delete();
	}

	/**
	 * File layout: 14 longs (112 bytes) of section start offsets, then the sections in the same
	 * order. Opening the FileOutputStream truncates any old file. A canceled or failed build
	 * deletes the file and leaves the index not created.
	 */
	public void create (IProgressNotifier notifier, IDatabase db) {
		canceled = false;
		try {
			DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			// One placeholder long per section, so section data starts at byte 112 and
			// file.length() yields true offsets; these are overwritten below.
			for (int i=0; i<14; i++)
				writer.writeLong(0);
			// The order of these three calls, and of the writes inside createTagIndex, fixes the
			// section order on disk, which must match the header slot order because
			// getEndOfSection takes the next slot's offset as a section's end.
			createTagIndex(writer, notifier, db);
			createMaterialIndex(writer, notifier, db);
			createPositionIndex(writer, notifier, db);
			// Closing flushes all buffered data before the header is rewritten through a second
			// handle.
			writer.close();
			if (canceled) {
				file.delete();
				return;
			}

			// A new RandomAccessFile starts at position 0, so the longs below replace the 14
			// placeholders in slot order, White at 0 up to Position at 104.
			RandomAccessFile rFile = new RandomAccessFile (file, "rw");
			rFile.writeLong(startOfWhiteSection);
			rFile.writeLong(startOfBlackSection);
			rFile.writeLong(startOfEventSection);
			rFile.writeLong(startOfSiteSection);
			rFile.writeLong(startOfDateSection);
			rFile.writeLong(startOfResultSection);
			rFile.writeLong(startOfEcoSection);
			rFile.writeLong(startOfWhiteEloSection);
			rFile.writeLong(startOfBlackEloSection);
			rFile.writeLong(startOfAnnotatorSection);
			rFile.writeLong(startOfRoundSection);
			rFile.writeLong(startOfCategorySection);
			rFile.writeLong(startOfMaterialSection);
			rFile.writeLong(startOfPositionSection);
			rFile.close();
			created = true;
		} catch (IOException e) {
			e.printStackTrace();
			// A failed build removes the partial file; created keeps whatever value it had before.
			file.delete();
		}
	}

	private void createMaterialIndex(DataOutputStream writer, IProgressNotifier notifier, IDatabase db) {
		TreeMap<Long, ArrayList<Range>> materialMap = new TreeMap<Long, ArrayList<Range>>();
		for (int i=0; i<db.getNumberOfGames(); i++) {
			Game game = db.getStaticGame(i);
			game.gotoStart();
			// Stepping once past the start means the initial position is never indexed; each loop
			// step records the position after ply j, then moves on.
			game.goForward();
			for (int j=1; j<=game.getNumOfPlies(); j++) {
				// A game whose material stays the same over many plies adds its index only once,
				// since addLongToRangeMap ignores an index equal to the last range's start or end.
				if (game.getPosition().getNumberOfStones() != 32) {
					// positions with all 32 stones are not indexed
					addLongToRangeMap(materialMap, game.getPosition().getMaterial().toLong(), i);
				}
				game.goForward();
			}

			// A true return cancels. This section is then never written, and create deletes the
			// file.
			if (notifier.madeProgress(1)) {
				canceled = true;
				return;
			}
		}
		// The offset is only taken after every game has been processed, so a canceled run leaves
		// this field unchanged.
		startOfMaterialSection = writeLongSectionToFile(writer, materialMap);
	}
	
	private void createPositionIndex(DataOutputStream writer, IProgressNotifier notifier, IDatabase db) {
		TreeMap<Long, ArrayList<Range>> positionMap = new TreeMap<Long, ArrayList<Range>>();
		for (int i=0; i<db.getNumberOfGames(); i++) {
			Game game = db.getStaticGame(i);
			game.gotoStart();
			// A game has getNumOfPlies()+1 positions, position j-1 is taken at step j.
			for (int j=1; j<=game.getNumOfPlies()+1; j++) {
				// Only steps 1 to 14 are hashed, that is the start position and the positions
				// after the first 13 plies; the loop still walks the rest of the game.
				if (j < 15)
					addLongToRangeMap(positionMap, game.getPosition().getHashCode(), i);
				game.goForward();
			}

			if (notifier.madeProgress(1)) {
				canceled = true;
				return;
			}
		}
		startOfPositionSection = writeLongSectionToFile(writer, positionMap);
	}

	private void createTagIndex(DataOutputStream writer, IProgressNotifier notifier, IDatabase db) {
		TreeMap<String, ArrayList<Range>> whiteMap = new TreeMap<String, ArrayList<Range>>();
		TreeMap<String, ArrayList<Range>> blackMap = new TreeMap<String, ArrayList<Range>>();
		TreeMap<String, ArrayList<Range>> eventMap = new TreeMap<String, ArrayList<Range>>();
		TreeMap<String, ArrayList<Range>> siteMap = new TreeMap<String, ArrayList<Range>>();
		TreeMap<Integer, ArrayList<Range>> dateMap = new TreeMap<Integer, ArrayList<Range>>();
		TreeMap<String, ArrayList<Range>> resultMap = new TreeMap<String, ArrayList<Range>>();
		TreeMap<String, ArrayList<Range>> ecoMap = new TreeMap<String, ArrayList<Range>>();
		TreeMap<Integer, ArrayList<Range>> whiteEloMap = new TreeMap<Integer, ArrayList<Range>>();
		TreeMap<Integer, ArrayList<Range>> blackEloMap = new TreeMap<Integer, ArrayList<Range>>();
		TreeMap<String, ArrayList<Range>> annotatorMap = new TreeMap<String, ArrayList<Range>>();
		TreeMap<String, ArrayList<Range>> roundMap = new TreeMap<String, ArrayList<Range>>();
		TreeMap<String, ArrayList<Range>> categoriesMap = new TreeMap<String, ArrayList<Range>>();
		// Games are visited in increasing index order, which the range merging in addToMap and
		// addIntToMap relies on.
		for (int i=0; i<db.getNumberOfGames(); i++) {
			GameInfo info = db.getGameInfo(i);
			addToMap(categoriesMap, info.getTag("Category", ""), i);
			addToMap(eventMap, info.getTag("Event", ""), i);
			addToMap(whiteMap, info.getTag("White", ""), i);
			addToMap(blackMap, info.getTag("Black", ""), i);
			addToMap(siteMap, info.getTag("Site", ""), i);
			// Dates become an int day count, so the Date section holds int keys that
			// getIndicesBetweenMinMax can compare by range.
			addIntToMap(dateMap, DateUtils.getDaysSinceYearZero(info.getTag("Date", ""), false), i);
			addToMap(resultMap, info.getTag("Result", ""), i);
			addToMap(ecoMap, info.getTag("ECO", ""), i);
			addIntToMap(whiteEloMap, info.getWhiteElo(), i);
			addIntToMap(blackEloMap, info.getBlackElo(), i);
			addToMap(roundMap, info.getTag("Round", ""), i);
			addToMap(annotatorMap, info.getTag("Annotator", ""), i);
			if (notifier.madeProgress(1)) {
				canceled = true;
				return;
			}
		}

		startOfWhiteSection = writeSectionToFile(writer, "White", whiteMap);
		startOfBlackSection = writeSectionToFile(writer, "Black", blackMap);
		startOfEventSection = writeSectionToFile(writer, "Event", eventMap);
		startOfSiteSection = writeSectionToFile(writer, "Site", siteMap);
		// Date and the two Elo sections use 4-byte int keys instead of UTF strings, so they must
		// be read with getIndicesBetweenMinMax and not getIndicesStartingWith.
		startOfDateSection = writeIntSectionToFile(writer, dateMap);
		startOfResultSection = writeSectionToFile(writer, "Result", resultMap);
		startOfEcoSection = writeSectionToFile(writer, "ECO", ecoMap);
		startOfWhiteEloSection = writeIntSectionToFile(writer, whiteEloMap);
		startOfBlackEloSection = writeIntSectionToFile(writer, blackEloMap);
		startOfAnnotatorSection = writeSectionToFile(writer, "Annotator", annotatorMap);
		startOfRoundSection = writeSectionToFile(writer, "Round", roundMap);
		startOfCategorySection = writeSectionToFile(writer, "Category", categoriesMap);
	}

	/**
	 * Writes one string-keyed section as entries of a writeUTF key (2-byte length plus bytes), a
	 * 4-byte byte count for its ranges, then the ranges, and returns the absolute offset where the
	 * section begins. Keys come out in TreeMap order, the case-sensitive String order the prefix
	 * search depends on.
	 */
	private long writeSectionToFile(DataOutputStream writer, String section, TreeMap<String, ArrayList<Range>> map) {
		long startOfSection = 0;
		try {
			// Flushing first makes file.length() count every byte already handed to the buffered
			// stream, so it equals the current write offset; without it the recorded start would
			// point too early.
			writer.flush();
			startOfSection = file.length();
			for (String key : map.keySet()) {
				writer.writeUTF(key);
				writer.writeInt(getLengthOfRanges(map.get(key)));
				for (Range range : map.get(key)) {
					// A range with an end is stored as marker, start, end (9 bytes), a lone index
					// as 3 bytes. Example: indices 3, 4, 5 and 9 become FFFFFF 000003 000005 then
					// 000009, with a byte count of 12.
					if (range.end != -1) {
						writeInt24(writer, Integer.MAX_VALUE);
						writeInt24(writer, range.start);
						writeInt24(writer, range.end);
					} else {
						writeInt24(writer, range.start);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return startOfSection;
	}
	
	/**
	 * Same entry layout as writeSectionToFile but with an 8-byte long key; used for the Material
	 * and Position sections.
	 */
	private long writeLongSectionToFile(DataOutputStream writer, TreeMap<Long, ArrayList<Range>> map) {
		long startOfSection = 0;
		try {
			writer.flush();
			startOfSection = file.length();
			for (Long key : map.keySet()) {
				writer.writeLong(key);
				writer.writeInt(getLengthOfRanges(map.get(key)));
				for (Range range : map.get(key)) {
					if (range.end != -1) {
						writeInt24(writer, Integer.MAX_VALUE);
						writeInt24(writer, range.start);
						writeInt24(writer, range.end);
					} else {
						writeInt24(writer, range.start);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return startOfSection;
	}

	/**
	 * Same entry layout with a 4-byte int key; used for Date and the two Elo sections.
	 */
	private long writeIntSectionToFile(DataOutputStream writer, TreeMap<Integer, ArrayList<Range>> map) {
		long startOfSection = 0;
		try {
			writer.flush();
			startOfSection = file.length();
			for (Integer key : map.keySet()) {
				writer.writeInt(key);
				writer.writeInt(getLengthOfRanges(map.get(key)));
				for (Range range : map.get(key)) {
					if (range.end != -1) {
						writeInt24(writer, Integer.MAX_VALUE);
						writeInt24(writer, range.start);
						writeInt24(writer, range.end);
					} else {
						writeInt24(writer, range.start);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return startOfSection;
	}

	/**
	 * Adds index to the range list of value, merging it into the last range when it directly
	 * follows; only the last range is checked because indices arrive in increasing order. Example
	 * for one key: 7 gives [7], 8 turns it into 7..8, 9 extends it to 7..9, 12 adds [12], and 12
	 * again matches the last start and is ignored.
	 */
	private void addToMap(TreeMap<String, ArrayList<Range>> map, String value, int index) {
		// Empty values, including the "" default passed to getTag for a missing tag, are not
		// indexed.
		if (value.length() > 0) {
			if (value.contains(":"))
				value = value.replace(":", " ");
			ArrayList<Range> list = map.get(value);
			if (list != null) {
				Range r = list.get(list.size()-1);
				if (r.end == -1 && r.start == index-1) {
					// start of range
					r.end = index;
				} else if (r.end != -1 && r.end == index-1) {
					// continuation of range
					r.end = index;
				} else if ((r.end != -1 && index != r.end) || (r.end == -1 && index != r.start)) {
					// really start a new range
					list.add(new Range(index));
				}
			} else {
				ArrayList<Range> list1 = new ArrayList<Range>();
				list1.add(new Range(index));
				map.put(value, list1);
			}
		}
	}

	/**
	 * Same merging as addToMap but with no filtering, so every long value is indexed. Since one
	 * game yields many positions, a key seen several times in the same game still keeps a single
	 * entry for that game.
	 */
	private void addLongToRangeMap(TreeMap<Long, ArrayList<Range>> map, long value, int index) {
		ArrayList<Range> list = map.get(value);
		if (list != null) {
			Range r = list.get(list.size()-1);
			if (r.end == -1 && r.start == index-1) {
				// start of range
				r.end = index;
			} else if (r.end != -1 && r.end == index-1) {
				// continuation of range
				r.end = index;
			} else if ((r.end != -1 && index != r.end) || (r.end == -1 && index != r.start)) {
				// really start a new range
				list.add(new Range(index));
			}
		} else {
			ArrayList<Range> list1 = new ArrayList<Range>();
			list1.add(new Range(index));
			map.put(value, list1);
		}
	}

	private void addIntToMap(TreeMap<Integer, ArrayList<Range>> map, int value, int index) {
		// -1 is treated as no value and is not indexed.
		if (value != -1) {
			ArrayList<Range> list = map.get(value);
			if (list != null) {
				Range r = list.get(list.size()-1);
				if (r.end == -1 && r.start == index-1) {
					// start of range
					r.end = index;
				} else if (r.end != -1 && r.end == index-1) {
					// continuation of range
					r.end = index;
				} else if ((r.end != -1 && index != r.end) || (r.end == -1 && index != r.start)) {
					// really start a new range
					list.add(new Range(index));
				}
			} else {
				ArrayList<Range> list1 = new ArrayList<Range>();
				list1.add(new Range(index));
				map.put(value, list1);
			}
		}
	}

	public boolean isCreated() {
		return created;
	}

	public File getFile() {
		// Null until the index has been built or was found on disk.
		return (created) ? file : null;
	}

	/**
	 * Maps a section name to its 8-byte header slot and reads the stored offset; returns 0 if the
	 * file cannot be read.
	 */
	private long getStartOfSection (String tag) {
		long start = 0;
		try {
			RandomAccessFile rFile = new RandomAccessFile (file, "rw");
			if (tag.equals("White"))
				rFile.seek(0);
			else if (tag.equals("Black"))
				rFile.seek(8);
			else if (tag.equals("Event"))
				rFile.seek(16);
			else if (tag.equals("Site"))
				rFile.seek(24);
			else if (tag.equals("Date"))
				rFile.seek(32);
			else if (tag.equals("Result"))
				rFile.seek(40);
			else if (tag.equals("ECO"))
				rFile.seek(48);
			else if (tag.equals("WhiteElo"))
				rFile.seek(56);
			else if (tag.equals("BlackElo"))
				rFile.seek(64);
			else if (tag.equals("Annotator"))
				rFile.seek(72);
			else if (tag.equals("Round"))
				rFile.seek(80);
			else if (tag.equals("Category"))
				rFile.seek(88);
			else if (tag.equals("Material"))
				rFile.seek(96);
			else if (tag.equals("Position"))
				rFile.seek(104);

			start = rFile.readLong();
			rFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return start;
	}

	/**
	 * A section ends where the next one in header order starts, and Position, the last section,
	 * ends at the file length. A read error returns 0, so the query loops read nothing.
	 */
	private long getEndOfSection (String tag) {
		long end = 0;
		try {
			RandomAccessFile rFile = new RandomAccessFile (file, "rw");
			if (tag.equals("White"))
				rFile.seek(8);
			else if (tag.equals("Black"))
				rFile.seek(16);
			else if (tag.equals("Event"))
				rFile.seek(24);
			else if (tag.equals("Site"))
				rFile.seek(32);
			else if (tag.equals("Date"))
				rFile.seek(40);
			else if (tag.equals("Result"))
				rFile.seek(48);
			else if (tag.equals("ECO"))
				rFile.seek(56);
			else if (tag.equals("WhiteElo"))
				rFile.seek(64);
			else if (tag.equals("BlackElo"))
				rFile.seek(72);
			else if (tag.equals("Annotator"))
				rFile.seek(80);
			else if (tag.equals("Round"))
				rFile.seek(88);
			else if (tag.equals("Category"))
				rFile.seek(96);
			else if (tag.equals("Material"))
				rFile.seek(104);
			else if (tag.equals("Position")) {
				end = file.length();
				rFile.close();
				return end;
			}

			end = rFile.readLong();
			rFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return end;
	}

	/**
	 * Decodes 3 big-endian bytes to an unsigned value from 0 to 0xFFFFFF; for example 0x01 0x02
	 * 0x03 gives 66051.
	 */
	private int readInt24(byte[] bytes) {
		return (((bytes[0] & 0xff) << 16) | ((bytes[1] & 0xff) << 8) | (bytes[2] & 0xff));
	}

	/**
	 * Writes the low 24 bits high byte first, the inverse of readInt24; any higher bits are
	 * dropped.
	 */
	private void writeInt24(DataOutputStream out, int v) throws IOException {
		out.write(v >>> 16 & 0xFF);
		out.write(v >>> 8 & 0xFF);
		out.write(v >>> 0 & 0xFF);
	}
	
	/**
	 * Byte count stored before a key's ranges so readers can skip the whole block: 9 for a marked
	 * range, 3 for a single index.
	 */
	private int getLengthOfRanges(ArrayList<Range> ranges) {
		int counter = 0;
		for (Range r : ranges) {
			if (r.end != -1)
				counter += 9;
			else
				counter += 3;
		}
		return counter;
	}

	/**
	 * Collects the game indices of every key in a string section whose first characters equal
	 * startOfString, ignoring case; an empty prefix matches every key. pos tracks the byte offset
	 * so the scan stops at the section end.
	 */
	public HashSet<Integer> getIndicesStartingWith (String section, String startOfString) {
		HashSet<Integer> indices = new HashSet<Integer>();
		long startOfSection = this.getStartOfSection(section);
		long endOfSection = this.getEndOfSection(section);
		try {
			RandomAccessFile rFile = new RandomAccessFile (file, "r");
			// The DataInputStream shares rFile's file descriptor, so the seek below sets where it
			// starts reading, as long as the seek comes before the first read.
			DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(rFile.getFD())));
			rFile.seek(startOfSection);
			byte[] array = new byte[3];
			long pos = startOfSection;
			while (pos < endOfSection) {
				// Peeks at the 2-byte length that writeUTF put in front of the key, then resets so
				// readUTF consumes it again; pos advances by 2 plus that length.
				fis.mark(1000);
				int length = fis.readShort();
				pos += 2;
				fis.reset();
				String tag = fis.readUTF();
				// After the key come the 4-byte count and the ranges, and pos is moved past all of
				// them now, whichever branch runs below.
				pos += length;
				length = fis.readInt();
				pos += 4;
				pos += length;
				if (tag.length() >= startOfString.length() && tag.substring(0, startOfString.length()).equalsIgnoreCase(startOfString)) {
					int counter = 0;
					while (counter < length) {
						fis.read(array);
						counter += 3;
						int value = readInt24(array);
						// A marker value means the next two 24-bit values are an inclusive start
						// and end; any other value is a single game index.
						if (value == RANGE_MARKER) {
							int start, end;
							fis.read(array);
							start = readInt24(array);
							fis.read(array);
							end = readInt24(array);
							counter += 6;
							for (int i=start; i<=end; i++)
								indices.add(i);
						} else {
							indices.add(value);
						}
					}
				} else if (tag.compareTo(startOfString.toLowerCase()) > 0) {
					// break when tag greater than the lower-case prefix, the last spelling that
					// matches in the case-sensitive key order
					break;
				} else {
					// Skips the ranges of a key that does not match, using the stored byte count.
					fis.skipBytes(length);
				}
			}
			fis.close();
			rFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return indices;
	}

	/**
	 * Returns the indices stored under one exact long key, for the Material and Position sections.
	 * Keys are in ascending signed order, as TreeMap<Long> wrote them, so the scan stops at the
	 * first larger key.
	 */
	public HashSet<Integer> getIndicesEquals (String section, long key) {
		HashSet<Integer> indices = new HashSet<Integer>();
		long startOfSection = this.getStartOfSection(section);
		long endOfSection = this.getEndOfSection(section);
		try {
			RandomAccessFile rFile = new RandomAccessFile (file, "r");
			DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(rFile.getFD())));
			rFile.seek(startOfSection);
			byte[] array = new byte[3];
			long pos = startOfSection;
			while (pos < endOfSection) {
				// Each entry starts with an 8-byte key and a 4-byte byte count, so pos advances by
				// 12 plus the count.
				long readKey = fis.readLong();
				pos += 8;
				int length = fis.readInt();
				pos += 4;
				pos += length;
				if (readKey == key) {
					int counter = 0;
					while (counter < length) {
						fis.read(array);
						counter += 3;
						int value = readInt24(array);
						if (value == RANGE_MARKER) {
							int start, end;
							fis.read(array);
							start = readInt24(array);
							fis.read(array);
							end = readInt24(array);
							counter += 6;
							for (int i=start; i<=end; i++)
								indices.add(i);
						} else {
							indices.add(value);
						}
					}
				} else if (readKey > key) {
					// break when the key read is greater than the one we are looking for
					break;
				} else {
					fis.skipBytes(length);
				}
			}
			fis.close();
			rFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return indices;
	}

	/**
	 * Returns the indices of every int key from min to max inclusive, for the Date, WhiteElo and
	 * BlackElo sections. Example: min 2000 and max 2100 on WhiteElo read keys 2000 to 2100 and
	 * stop at the first key above 2100.
	 */
	public HashSet<Integer> getIndicesBetweenMinMax (String section, int min, int max) {
		HashSet<Integer> indices = new HashSet<Integer>();
		long startOfSection = this.getStartOfSection(section);
		long endOfSection = this.getEndOfSection(section);
		try {
			RandomAccessFile rFile = new RandomAccessFile (file, "r");
			DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(rFile.getFD())));
			rFile.seek(startOfSection);
			byte[] array = new byte[3];
			long pos = startOfSection;
			while (pos < endOfSection) {
				// The int key is widened to long only for the comparisons below.
				long tag = fis.readInt();
				pos += 4;
				int length = fis.readInt();
				pos += 4;
				pos += length;
				if (min <= tag && tag <= max) {
					int counter = 0;
					while (counter < length) {
						fis.read(array);
						counter += 3;
						int value = readInt24(array);
						if (value == RANGE_MARKER) {
							int start, end;
							fis.read(array);
							start = readInt24(array);
							fis.read(array);
							end = readInt24(array);
							counter += 6;
							for (int i=start; i<=end; i++)
								indices.add(i);
						} else {
							indices.add(value);
						}
					}
				} else if (tag > max) {
					// break when tag greater than the maximum we are looking for
					break;
				} else {
					fis.skipBytes(length);
				}
			}
			fis.close();
			rFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return indices;
	}
	
	/**
	 * Counts games per name over the White and Black sections together, reading from the White
	 * start to the Black end of db's index. A name found in both sections gets one PlayerInfo
	 * whose count adds both, so 3 games as White and 2 as Black give 5.
	 */
	public ArrayList<PlayerInfo> getAllPlayers(IProgressNotifier notifier, IDatabase db) {
		SearchIndexFile searchIndexFile = db.getSearchIndex();
		long startOfSection = searchIndexFile.getStartOfSection("White");
		long endOfSection = searchIndexFile.getEndOfSection("Black");
		byte[] array = new byte[3];
		HashMap<String, PlayerInfo> playerMap = new HashMap<>();
		try {
			RandomAccessFile rFile = new RandomAccessFile (searchIndexFile.getFile(), "r");
			DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(rFile.getFD())));
			rFile.seek(startOfSection);
			long pos = startOfSection;
			while (pos < endOfSection) {
				fis.mark(1000);
				int length = fis.readShort();
				pos += 2;
				fis.reset();
				String player = fis.readUTF();
				pos += length;
				length = fis.readInt();
				pos += 4;
				pos += length;
				// The first sighting of a name creates its entry; a repeat in the Black section
				// adds to the same entry.
				if (!playerMap.containsKey(player)) {
					PlayerInfo playerInfo = new PlayerInfo();
					playerInfo.name = player;
					playerInfo.games = 0;
					playerMap.put(player, playerInfo);
				}
				int counter = 0;
				while (counter < length) {
					fis.read(array);
					counter += 3;
					int value = readInt24(array);
					if (value == RANGE_MARKER) {
						int start, end;
						fis.read(array);
						start = readInt24(array);
						fis.read(array);
						end = readInt24(array);
						// A range covers end - start + 1 games; for example 10..14 adds 5.
						playerMap.get(player).games += (end - start + 1);
						counter += 6;
					} else {
						playerMap.get(player).games += 1;
					}
				}								
			}
			fis.close();
			rFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// HashMap order is arbitrary, so the names are sorted in case-sensitive String order
		// before the list is built.
		ArrayList<PlayerInfo> playerList = new ArrayList<PlayerInfo>(playerMap.size());
		List<String> sortedKeys = new ArrayList<>(playerMap.keySet());
		Collections.sort(sortedKeys);
		for (String key : sortedKeys)
			playerList.add(playerMap.get(key));
		return playerList;
	}

}
