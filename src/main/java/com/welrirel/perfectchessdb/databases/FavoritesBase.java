/*
 * A PCDB database stored as favorites.pcdb in the given folder, shown under the name Favorites
 * with the FAVORITES type.
 */
package com.welrirel.perfectchessdb.databases;

import com.welrirel.perfectchessdb.databases.pcdb.PCDBDatabase;

import java.io.File;

public class FavoritesBase extends PCDBDatabase {
	public FavoritesBase(File folder) {
		super(new File(folder,"favorites.pcdb").getAbsolutePath());
	}

	@Override
	public String getFilename() {
		return "Favorites";
	}

	@Override
	public DatabaseType getType() {
		return DatabaseType.FAVORITES;
	}
}
