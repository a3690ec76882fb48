/*
 * Returns "pics/" plus the first file in the relative pics directory whose name, with spaces
 * removed, starts with the given name with spaces removed; for example "A B" matches "AB1.png".
 * Returns null for an empty name, for "?", or when no file matches.
 */
package com.welrirel.perfectchessdb.pics;

import java.io.File;

public class PhotoManager
{
	
	public static String getPhoto(String name)
	{
		if(name.length()!=0 && !"?".equals(name)){
			if(new File("pics").exists()){
				name=name.replace(" ", "");
				for(String pic:new File("pics").list()){
					String stripped=pic.replace(" ", "");
					if(stripped.startsWith(name)){
						return "pics/"+pic;
					}
				}
			}
		}
		return null;
	}
}
