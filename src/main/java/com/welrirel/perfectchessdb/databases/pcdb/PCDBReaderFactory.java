/*
 * Maps a database version to a shared reader: version 1 gets PCDBReaderV1, and any other value
 * gets PCDBReaderV2.
 */
package com.welrirel.perfectchessdb.databases.pcdb;

public class PCDBReaderFactory {

	private static PCDBReaderV1 reader1 = new PCDBReaderV1();
	private static PCDBReaderV2 reader2 = new PCDBReaderV2();

	public static IPCDBReader getReader(long version) {
		if(version == 1) {
			return reader1;
		} else {
			return reader2;
		}
	}

}
