/*
 * Turns each name-value pair of a form-urlencoded POST body into a decoded request parameter.
 */
package com.obvofen.http;

import com.obvofen.util.NVPairParser;

class PostDataParser
	extends NVPairParser
{
	private final HttpRequest request;

	PostDataParser(HttpRequest request,String str,String delim,String valDelim)
	{
		super(str,delim,valDelim);

		this.request=request;
	}

	public void forEachNVPair(String name,String value)
	{
		// setParameter appends, so a repeated name keeps every value and getParameter returns the
		// first.
		request.setParameter(
			HttpRequest.httpDecode(name),
			HttpRequest.httpDecode(value));
	}
}
