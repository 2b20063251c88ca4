/*
 * Holds the parts of a DSA public key and converts them to and from a Base64 text form. A key is
 * built either by copying the fields of an existing DSAPublicKey or by decoding a string.
 * toEncodedStr writes y, g, p, q, algorithm and format as length-prefixed blocks through
 * EncodeOutputStream, and fromEncodedStr reads them back in the same order through
 * EncodeInputStream.
 */
package com.meltavex.android.lib.ext.apkextra.base.pk;

import com.meltavex.android.lib.ext.apkextra.base.ApkExtraUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

public class DSAPublicKeyWrapper implements DSAPublicKey{

	private BigInteger y;
	private DSAParams params;
	private String algorithm;
	private String format;
	
	public DSAPublicKeyWrapper(DSAPublicKey rawkey)
	{
		assert rawkey != null;
		this.y = rawkey.getY();
		this.params = rawkey.getParams();
		this.algorithm = rawkey.getAlgorithm();
		this.format = rawkey.getFormat();
	}
	
	public DSAPublicKeyWrapper(String encodeStr) throws IOException
	{
		fromEncodedStr(encodeStr);
	}
	
	public BigInteger getY() {
		return this.y;
	}

	public DSAParams getParams() {		
		return this.params;
	}

	public String getAlgorithm() {
		return this.algorithm;
	}

	public byte[] getEncoded() {
		return null;
	}

	public String getFormat() {
		return format;
	}
	

	/**
	 * The field order here is the wire format, and fromEncodedStr reads in exactly this order;
	 * changing one side alone makes decoding put values in the wrong fields.
	 */
	public String toEncodedStr() throws IOException
	{
		EncodeOutputStream out = new EncodeOutputStream();
		out.write(this.y);
		out.write(this.params.getG());
		out.write(this.params.getP());
		out.write(this.params.getQ());
		out.write(this.algorithm);
		out.write(this.format);
		
		return ApkExtraUtils.Base64Encode(out.toByteArray());
	}
	
	
	/**
	 * Replaces every field of this object, and params becomes a new DSAParamsImpl; running out of
	 * data while reading a length prefix raises EOFException.
	 */
	public void fromEncodedStr(String encodedStr) throws IOException
	{
		byte[] data = ApkExtraUtils.Base64Decode(encodedStr);
		EncodeInputStream in = new EncodeInputStream(data);

		this.y = in.readBigint();
		BigInteger g = in.readBigint();
		BigInteger p = in.readBigint();
		BigInteger q = in.readBigint();
		this.params = new DSAParamsImpl(g,p,q);
		this.algorithm = in.readString();
		this.format = in.readString();
	}
}
