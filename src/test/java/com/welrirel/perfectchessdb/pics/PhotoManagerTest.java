/*
 * Checks that PhotoManager.getPhoto finds "pics/Anna Berg 2.png" from names that differ only in
 * spaces, and that it finds nothing for a longer name, an empty name or a missing folder.
 */
package com.welrirel.perfectchessdb.pics;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class PhotoManagerTest {
	/** getPhoto looks in "pics" under the working directory, so the test makes and removes it. */
	@Test
	public void photoIsFoundByNameIgnoringSpaces() throws Exception {
		File dir = new File("pics");
		// Stops if a pics folder already exists, since the finally block deletes it.
		assertFalse(dir.exists());
		File photo = new File(dir, "Anna Berg 2.png");
		try {
			assertNull(PhotoManager.getPhoto("Anna Berg"));
			dir.mkdir();
			photo.createNewFile();
			assertEquals("pics/Anna Berg 2.png", PhotoManager.getPhoto("AnnaBerg"));
			assertEquals("pics/Anna Berg 2.png", PhotoManager.getPhoto("Anna Be rg2"));
			assertNull(PhotoManager.getPhoto("Anna Bergmann"));
			assertNull(PhotoManager.getPhoto(""));
		} finally {
			photo.delete();
			dir.delete();
		}
	}
}
