/*
 * Maps a database version to a shared writer: version 1 gets PCDBWriterV1, and any other value
 * gets PCDBWriterV2.
 */
package com.welrirel.perfectchessdb.databases.pcdb;

public class PCDBWriterFactory {

	private static IPCDBWriter writer1 = new PCDBWriterV1();
	private static IPCDBWriter writer2 = new PCDBWriterV2();

	public static IPCDBWriter getWriter(long version) {
		if(version == 1) {
			return writer1;
		} else {
			return writer2;
		}
	}

}
