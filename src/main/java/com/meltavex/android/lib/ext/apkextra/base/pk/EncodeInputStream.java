/*
 * Reads blocks written by EncodeOutputStream from a byte array, where each block is a two-byte
 * big-endian length followed by that many bytes, returned as a string or a two's-complement
 * BigInteger.
 */
package com.meltavex.android.lib.ext.apkextra.base.pk;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;

public class EncodeInputStream extends ByteArrayInputStream {

	public EncodeInputStream(byte[] buf) {
		super(buf);
	}
	
	public EncodeInputStream(byte[] buf, int offset, int length){
		super(buf, offset, length);
	}

	public String readString() throws IOException
	{
		return new String(readBytesBlock());
	}
	
	public BigInteger readBigint() throws IOException
	{
		return new BigInteger(readBytesBlock());
	}
	
	private byte[] readBytesBlock() throws IOException
	{
		int size = readUnsignedShort();
		byte[] data = new byte[size];
		
		this.read(data);
		
		return data;
	}
	
    /**
     * Combines the two bytes high byte first, so 0x01 then 0x2C gives 256 + 44 = 300; read returns
     * -1 at the end, so the OR is negative if either byte is missing.
     */
    private int readUnsignedShort() throws EOFException {
        int ch1 = read();
        int ch2 = read();
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        return (ch1 << 8) + ch2;
    }
}
