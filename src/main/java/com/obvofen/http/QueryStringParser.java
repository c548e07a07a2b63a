/*
 * Turns each '&'/'='-split pair of the raw query string into a request parameter.
 */
package com.obvofen.http;

import com.obvofen.util.NVPairParser;

class QueryStringParser
	extends NVPairParser
{
	private final HttpRequest request;

	QueryStringParser(HttpRequest request,String str,String delim,String valDelim)
	{
		super(str,delim,valDelim);

		this.request=request;
	}

	public void forEachNVPair(String name,String value)
	{
		// Decoding after the split keeps an encoded '&' or '=' inside its value.
		request.setParameter(
			HttpRequest.httpDecode(name),
			HttpRequest.httpDecode(value));
	}
}
