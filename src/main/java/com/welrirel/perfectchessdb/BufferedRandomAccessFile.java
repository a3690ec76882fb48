/*
 * Wraps a RandomAccessFile with two separate byte buffers: a 2048-byte read window that is loaded
 * at seek and refilled on demand, and a 256000-byte write buffer that collects values between
 * beginWrite and endWrite. Reads start with seek, which positions the file and loads the window;
 * each read method then calls checkByteBuffer to top the window up before decoding a big-endian
 * value from it. Writes follow the order writeSeek, beginWrite, any number of write calls, then
 * endWrite, which writes the collected bytes in one call. The two sides share only the file
 * pointer.
 */
package com.welrirel.perfectchessdb;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BufferedRandomAccessFile
{
	private RandomAccessFile rFile = null;
	private ByteBuffer byteBuffer = null;
	/**
	 * Read window: bytes after byteBuffer's position are still to be decoded, and while only reads
	 * follow seek, the file pointer sits just past the last byte loaded here.
	 */
	private byte[] array = new byte[2048];
	
	/**
	 * A put that would go past 256000 bytes in one beginWrite/endWrite cycle throws
	 * BufferOverflowException.
	 */
	private byte[] writeArray = new byte[256000];
	private ByteBuffer writeBuffer = ByteBuffer.wrap(writeArray);
	
	public BufferedRandomAccessFile(String path, String modus) throws FileNotFoundException 
	{
		rFile = new RandomAccessFile(path, modus);
	} 
	 
    public long length() throws IOException 
    {
    	return rFile.length();
	}
    
    public void seek(long pos) throws IOException 
    {
    	rFile.seek(pos);
    	// Fills the whole window from pos and restarts decoding at its first byte; every read
    	// needs this call first, since byteBuffer is null until then.
    	rFile.read(array);
    	byteBuffer = ByteBuffer.wrap(array);
	}
    
    public void writeSeek(long pos) throws IOException 
    {
    	// Only moves the file pointer for the next endWrite; the read window keeps its contents.
    	rFile.seek(pos);
	}
    
    public void close() throws IOException 
    {
    	rFile.close();
	}

	public void setLength(long length) throws IOException 
	{
		rFile.setLength(length);
	}
	
	/**
	 * Drops anything collected before by rewinding the write position to zero.
	 */
	public void beginWrite()
	{
		((Buffer) writeBuffer).position(0);
	}
	
	public void endWrite() throws IOException
	{
		// Writes bytes 0 up to the current position, which is everything put since beginWrite; the
		// buffer is not rewound here.
		rFile.write(writeBuffer.array(), 0, writeBuffer.position());
	}
	
	/**
	 * Keeps at least bytesNeeded unread bytes in the window when the file has them. Example: with
	 * 3 bytes left and readInt needing 4, bytes 2045 to 2047 move to 0 to 2, 2045 new bytes are
	 * read into 3 to 2047, and decoding restarts at 0.
	 */
	private void checkByteBuffer(int bytesNeeded) throws IOException
	{
		int remainingBytes = byteBuffer.remaining();
		if (remainingBytes < bytesNeeded)
		{
			for (int i = 0; i < remainingBytes; i++)
			{
				// The unread tail ends at array.length because wrap sets the limit to the full
				// array.
				array[i] = array[(array.length - remainingBytes + i)];
			}
			rFile.read(array, remainingBytes, (array.length - remainingBytes));
			byteBuffer = ByteBuffer.wrap(array);
		}
	}

	public int readInt() throws IOException
	{
		checkByteBuffer(4);
		return byteBuffer.getInt();
	}

	public short readShort() throws IOException
	{
		checkByteBuffer(2);
		return byteBuffer.getShort();
	}

	public void read(byte[] array, int offset, int length) throws IOException
	{
		checkByteBuffer(length);
		byteBuffer.get(array, offset, length);
	}
	
	public void read(byte[] bytes) throws IOException 
	{
		read(bytes, 0, bytes.length);
	}

	public boolean readBoolean() throws IOException
	{
		checkByteBuffer(1);
		// Only the byte value 1 reads as true; any other value gives false.
		return byteBuffer.get() == 1 ? true : false;
	}
	
	public long readLong() throws IOException
	{
		checkByteBuffer(8);
		return byteBuffer.getLong();
	}

	public String readUTF() throws IOException
	{
		checkByteBuffer(2);
		// Two-byte big-endian count of the encoded bytes that follow, the prefix writeUTF emits.
		int utflen = byteBuffer.getShort();
		checkByteBuffer(utflen);
		
		byte bytearr[] = new byte[utflen];
		// Every char takes at least one byte, so utflen slots always suffice.
		char chararr[] = new char[utflen];

		int c, char2, char3;
		int count = 0;
		int chararr_count = 0;
		
		byteBuffer.get(bytearr);
		
		// Fast path: copies the leading run of single-byte characters up to the first byte above
		// 127.
		while (count < utflen)
		{
			c = bytearr[count] & 0xff;
			if (c > 127)
				break;
			count++;
			chararr[chararr_count++] = (char) c;
		}

		while (count < utflen)
		{
			c = bytearr[count] & 0xff;
			switch (c >> 4)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					/* 0xxxxxxx */
					count++;
					chararr[chararr_count++] = (char) c;
					break;
				case 12:
				case 13:
					/* 110x xxxx 10xx xxxx */
					count += 2;
					if (count > utflen)
						throw new UTFDataFormatException("malformed input: partial character at end");
					char2 = bytearr[count - 1];
					if ((char2 & 0xC0) != 0x80)
						throw new UTFDataFormatException("malformed input around byte " + count);
					// Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
					chararr[chararr_count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				case 14:
					/* 1110 xxxx 10xx xxxx 10xx xxxx */
					count += 3;
					if (count > utflen)
						throw new UTFDataFormatException("malformed input: partial character at end");
					char2 = bytearr[count - 2];
					char3 = bytearr[count - 1];
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
						throw new UTFDataFormatException("malformed input around byte " + (count - 1));
					chararr[chararr_count++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
					break;
				default:
					/* 10xx xxxx, 1111 xxxx */
					throw new UTFDataFormatException("malformed input around byte " + count);
			}
		}
		// The number of chars produced may be less than utflen
		return new String(chararr, 0, chararr_count);
	}

	/**
	 * Appends str as a two-byte big-endian byte count followed by modified UTF-8, the layout
	 * readUTF decodes.
	 */
	public void writeUTF(String str) throws IOException
	{
		int strlen = str.length();
		int encodedsize = 0;
		int count = 0;

		for (int i = 0; i < strlen; i++)
		{
			int c = str.charAt(i);
			// Chars 0x0001 to 0x007F take one byte, those above 0x07FF three, and the rest,
			// including char 0, two; this pass only counts.
			if ((c >= 0x0001) && (c <= 0x007F))
			{
				encodedsize++;
			} 
			else if (c > 0x07FF)
			{
				encodedsize += 3;
			} 
			else
			{
				encodedsize += 2;
			}
		}
		// The count has to fit the two-byte length prefix.
		if (encodedsize > 65535)
			throw new UTFDataFormatException("encoded string too long: " + encodedsize + " bytes");

		byte arr[] = new byte[encodedsize + 2];

		arr[count++] = (byte) ((encodedsize >>> 8) & 0xFF);
		arr[count++] = (byte) ((encodedsize >>> 0) & 0xFF);

		int i;
		// Leading single-byte run; i is kept so the general loop resumes at the first wider char.
		for (i = 0; i < strlen; i++)
		{
			int c = str.charAt(i);
			if (!((c >= 0x0001) && (c <= 0x007F)))
				break;
			arr[count++] = (byte) c;
		}

		while (i < strlen)
		{
			int c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F))
			{
				arr[count++] = (byte) c;
			} 
			else if (c > 0x07FF)
			{
				arr[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				arr[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				arr[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} 
			else
			{
				// Example: 0xE9 becomes 0xC0 | 3 = C3 and 0x80 | 0x29 = A9.
				arr[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				arr[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
			i++;
		}
		writeBuffer.put(arr, 0, count);
	}

	public void writeShort(int v) throws IOException
	{
		writeBuffer.putShort((short) v);
	}

	public void writeLong(long v) throws IOException
	{
		writeBuffer.putLong(v);
	}
	
	public void writeBoolean(boolean v) throws IOException
	{
		if (v)
			writeBuffer.put((byte) 1);
		else
			writeBuffer.put((byte) 0);
	}

	public void writeInt(int v) throws IOException
	{
		writeBuffer.putInt(v);
	}

	public void write(byte[] array) throws IOException
	{
		writeBuffer.put(array);
	}

	public void writeChars(String s) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
		{
			// Each char goes in as two big-endian bytes, with no length prefix.
			writeBuffer.putChar(s.charAt(i));
		}
	}
}
