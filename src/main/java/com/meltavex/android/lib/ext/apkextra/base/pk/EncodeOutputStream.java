/*
 * Writes strings and BigIntegers into an in-memory buffer as length-prefixed blocks, the format
 * that EncodeInputStream reads back.
 */
package com.meltavex.android.lib.ext.apkextra.base.pk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class EncodeOutputStream extends ByteArrayOutputStream{

	public void write(String s) throws IOException
	{
		writeBytesBlock(s.getBytes());
	}
	
	public void write(BigInteger bigInt) throws IOException
	{
		writeBytesBlock(bigInt.toByteArray());
	}
	
	private void writeBytesBlock(byte[] data) throws IOException
	{
		int size = data.length;
		// The length is stored in two bytes, so a block must stay shorter than 0xffff bytes;
		// strings are turned into bytes with the platform default charset.
		assert size < 0xffff;
		
		writeUnsignedShort(size);
		write(data);
	}
	
	private void writeUnsignedShort(int v) {
        write((v >>> 8) & 0xff);
        write((v >>> 0) & 0xff);
    }
}
