/*
 * Hands each cookie name and value to the owning request, which HTTP-decodes and stores them.
 */
package com.obvofen.http;

import com.obvofen.util.NVPairParser;

class CookieParser
	extends NVPairParser
{
	private final HttpRequest request;

	CookieParser(HttpRequest request,String str,String delim,String valDelim)
	{
		super(str,delim,valDelim);

		this.request=request;
	}

	public void forEachNVPair(String name,String value)
	{
		// Pass the name and value raw, because setCookie decodes them itself.
		request.setCookie(name,value);
	}
}
