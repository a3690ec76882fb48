/*
 * Looks up positions in a binary opening-statistics book held wholly in memory. The array holds N
 * sorted 8-byte position hashes followed by N 8-byte records in the same order, as written by
 * StatisticsGenerator.
 */
package com.welrirel.perfectchessdb.book;

import com.welrirel.perfectchessdb.Position;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class OpeningStatistics implements Serializable {
	private static final long serialVersionUID = 7797823620237382114L;

	private ByteBuffer bb = null;
	
	private byte[] book;

	public OpeningStatistics(byte[] array) {
		book = array;
		bb = ByteBuffer.wrap(book);
	}

	public static OpeningStatistics loadFromFile(InputStream is, int length) throws Exception {
		byte[] array = new byte[length];
		DataInputStream dis = new DataInputStream(is);
		dis.readFully(array);
		dis.close();
		is.close();
		return new OpeningStatistics(array);
	}

	public static OpeningStatistics loadFromFile(String filename) throws Exception {
		return OpeningStatistics.loadFromFile(new FileInputStream(filename), (int)new File(filename).length());
	}

	// Binary search over the sorted keys in the first half; the statistics follow in the second half
	public Statistic getStatistic(Position pos) {
		if (book.length != 0) {

			long key = pos.getHashCode();
			int min = 0;
			// Each entry takes 16 bytes (8 for the hash, 8 for the record), so a 48-byte book has
			// 3 entries and max starts at 2.
			int max = book.length / 16 - 1;
			while (max >= min) {
				int mid = (max + min) / 2;
				((Buffer) bb).position(mid * 8);
				long readKey = bb.getLong();
				if (readKey < key) {
					min = mid + 1;
				} else if (readKey > key) {
					max = mid - 1;
				} else {
					((Buffer) bb).position(mid * 8 + book.length / 2);
					// Java evaluates arguments left to right, so the int, short and two bytes are
					// read in file order.
					return new Statistic(bb.getInt(), bb.getShort(), bb.get(), bb.get());
				}
			}
		}
		// Null for an empty book or a hash that is not found.
		return null;
	}
}
