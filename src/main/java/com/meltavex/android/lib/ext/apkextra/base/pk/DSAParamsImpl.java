/*
 * Holds the three DSA domain parameters g, p and q given at construction and returns them
 * unchanged, so decoded key data can serve as a DSAParams.
 */
package com.meltavex.android.lib.ext.apkextra.base.pk;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class DSAParamsImpl implements DSAParams {
	private BigInteger g;
	private BigInteger p;
	private BigInteger q;
	
	public DSAParamsImpl(BigInteger g,BigInteger p,BigInteger q)
	{
		this.g = g;
		this.p = p;
		this.q = q;
	}

	public BigInteger getG()
	{
		return this.g;
	}

	public BigInteger getP()
	{
		return this.p;
	}
	
	public BigInteger getQ()
	{
		return this.q;
	}
}
