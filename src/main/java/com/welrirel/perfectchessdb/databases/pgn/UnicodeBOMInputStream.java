/*
 * Peeks at the first three bytes through a PushbackInputStream, compares them with the UTF-8 mark,
 * and pushes all of them back. Reading therefore starts at the very first byte until skipBOM()
 * drops the mark.
 */
package com.welrirel.perfectchessdb.databases.pgn;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that detects a byte-order mark at its start. The mark stays in the stream until
 * skipBOM() is called.
 */
public class UnicodeBOMInputStream extends FilterInputStream
{
	/**
	 * The byte-order marks that are told apart.
	 */
	public enum BOM
	{
		NONE(new byte[] {}),
		UTF_8(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});

		final byte[] bytes;

		BOM(byte[] bytes)
		{
			this.bytes = bytes;
		}
	}

	private final BOM bom;
	private boolean skipped = false;

	public UnicodeBOMInputStream(InputStream in) throws IOException
	{
		// The push-back buffer of 3 matches the longest mark, so all peeked bytes can go back.
		super(new PushbackInputStream(in, 3));

		byte[] head = new byte[3];
		int n = 0;
		int r;
		// read may return fewer bytes than asked for, so it is repeated until three bytes are in
		// or the stream ends.
		while (n < head.length && (r = this.in.read(head, n, head.length - n)) > 0)
		{
			n += r;
		}

		bom = (n == 3 && head[0] == BOM.UTF_8.bytes[0] && head[1] == BOM.UTF_8.bytes[1] && head[2] == BOM.UTF_8.bytes[2]) ? BOM.UTF_8 : BOM.NONE;

		if (n > 0)
		{
			((PushbackInputStream) this.in).unread(head, 0, n);
		}
	}

	public BOM getBOM()
	{
		return bom;
	}

	/**
	 * Skips the mark once. Without a mark nothing is skipped.
	 */
	public void skipBOM() throws IOException
	{
		// The flag keeps a second call from skipping real data.
		if (!skipped)
		{
			in.skip(bom.bytes.length);
			skipped = true;
		}
	}
}
