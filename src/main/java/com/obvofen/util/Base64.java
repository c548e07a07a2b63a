package com.obvofen.util;

/**
 * Decodes the text of a Basic Authorization value.
 */
public class Base64
{
	public static String decode(String encoded)
	{
		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks; the
		// bytes are read in the platform charset.
		return new String(java.util.Base64.getMimeDecoder().decode(encoded));
	}
}
