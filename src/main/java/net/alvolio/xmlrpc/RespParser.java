package net.alvolio.xmlrpc;

import java.util.Hashtable;

/**
 * Parses a methodResponse. A fault response is thrown as RpcException instead of being returned.
 */
public class RespParser extends XmlParser {

    // Masks
    protected static final String tagMresponseO  = "<methodResponse>";
    protected static final String tagFaultO      = "<fault>";
    protected static final int sizeMresponseO = tagMresponseO.length();
    protected static final String tagMresponseC = "</methodResponse>";
    protected static final int sizeMresponseC  = tagMresponseC.length();

    // output data: the XMLRPC return data
    protected Object oRet = null;

    // debug
    private static final boolean debug = false;

    /**
     * Construct resource
     */
    public RespParser(String strToParse) {
        super(strToParse);
    }

    /**
     * Construct resource.
     */
    public RespParser(StringBuffer sbToParse) {
        super(sbToParse);
    }

    /**
     * Get the parsed return value.
     */
    public Object getReturn() {
        return oRet;
    }


	/**
	 * Parse the XML fragment and return parsed into familiar Java
	 * types. If the parser hits something unexpected, it throws
	 * an exception. Something unexpected is quite simply, not
	 * quite what I expect.
	 *
	 * @return Object: the type of data returned by the method.
	 */
	public Object parseXml()
	throws RpcException {
		int nIxResponse;
		int nIxEnd;
		int nIxFault;
		boolean bFault = false;

		oRet = null;

		// where to start..
		nIxResponse = strSearch.indexOf(tagMresponseO, nIxProcThru);
		if (nIxResponse < 0)
			throw new RpcException(100, "generic error");

		// start by checking to see if we're at the end
		nIxEnd = strSearch.indexOf(tagMresponseC, nIxResponse+sizeMresponseO);
		if (nIxEnd < 0)
			throw new RpcException(100, "generic error");

		// search for faults
		nIxFault = strSearch.indexOf(tagFaultO, nIxResponse+sizeMresponseO);
		// A fault tag counts only if it lies between the opening and closing methodResponse tags.
		bFault = (nIxFault > nIxResponse) & (nIxFault < nIxEnd);

		// so find the beggining of the params value
		int nStartValue = strSearch.indexOf(tagValueO,nIxResponse+sizeMresponseO) + sizeValueO;
		int nEndValue = strSearch.lastIndexOf(tagValueC, nIxEnd);
		oRet = parseValue(nStartValue, nEndValue);		// returns obj

		if (bFault)		{
			// Now take the returned value: it should be a struct with a fault code & string
			Hashtable htRet = (Hashtable) oRet;
			String strErrorCode = "faultCode";
			String strErrorString = "faultString";
			int nErrCode;
			String strErrString;

			if (htRet.containsKey(strErrorCode) & htRet.containsKey(strErrorString)) {
				nErrCode = ((Integer) htRet.get(strErrorCode)).intValue();
				strErrString = (String) htRet.get(strErrorString);
				// Cleared so getReturn() yields null after a fault.
				oRet = null;

				throw new RpcException(nErrCode, strErrString);
			} else {
				throw new RpcException(100, "generic error");
			}
		}
		return oRet;
	}
}
