/*
 * Splits the input into name/value pairs and passes each one to the subclass's forEachNVPair;
 * parse first cuts on the pair separator, then cuts each pair on the name/value separator.
 */
package com.obvofen.util;

import java.util.StringTokenizer;

public abstract class NVPairParser 
{
	private String input;
	private String pairSep;
	private String nvSep;

	/**
	 * Constructor
	 */
	public NVPairParser(String input, String pairSep, String nvSep) 
	{
		this.input = input;
		this.pairSep = pairSep;
		this.nvSep = nvSep;
	}

	public void parse( )
	{
		StringTokenizer pairs = new StringTokenizer(input, pairSep);
		// Get All pairs
		while (pairs.hasMoreTokens()) {
			String nvPair = pairs.nextToken();
			// StringTokenizer treats nvSep as a set of delimiter characters and drops empty
			// tokens, so "a" gives value null and "a=x==y" gives "x=y".
			StringTokenizer nv = new StringTokenizer(nvPair, nvSep);
			// Skip blank pairs
			if (nv.hasMoreTokens()) {
				String name = nv.nextToken();
				String value = null;		
				if (nv.hasMoreTokens()) {
					value = nv.nextToken();
					// Rejoin a value that itself contains the name/value separator
					while (nv.hasMoreTokens()) {
						value += nvSep + nv.nextToken();
					}
				}
				forEachNVPair(name, value);
			}
		}
	}

	public abstract void forEachNVPair(String name, String value);
}
