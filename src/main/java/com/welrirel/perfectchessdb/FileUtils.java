/*
 * Copies a file by streaming it through an 8 KB buffer. The nested try blocks close the output
 * before the input, and they close the input even when opening the output fails.
 */
package com.welrirel.perfectchessdb;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtils
{
	/**
	 * Copies the bytes of one file to another, replacing the target.
	 */
	public static void copyFile(String from, String to) throws IOException
	{
		InputStream in = new FileInputStream(from);
		try
		{
			OutputStream out = new FileOutputStream(to);
			try
			{
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, len);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
