package com.welrirel.perfectchessdb.databases.pgn;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Helper class: reads linewise and returns line including the CR LF character
 * because it simplifies the index file writer/reader
 */
public class MyLineNumberReader
{
	private BufferedReader	br;

	public MyLineNumberReader(final BufferedReader br)
	{
		this.br = br;
	}

	/**
	 * Returns the line with its terminator ("\n", "\r\n" or a lone "\r"), so summed lengths give
	 * offsets. At end of input it returns "", never null.
	 */
	public String readLine() throws IOException
	{
		final StringBuilder sb = new StringBuilder();

		int i;
		while ((i = br.read()) >= 0)
		{
			sb.append((char) i);
			if (i == '\n')
			{
				break;
			}
			else if (i == '\r')
			{
				// After a lone "\r", reset pushes the next character back so it starts the next
				// line.
				br.mark(10);

				i = br.read();
				if (i == '\n')
				{
					sb.append((char) i);
				}
				else
				{
					br.reset();
				}
				break;
			}
		}

		return sb.toString();
	}

	public void close() throws IOException
	{
		br.close();
	}
}
