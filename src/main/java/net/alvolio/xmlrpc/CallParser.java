/*
 * Extracts the method name and the parameter values from the methodCall text held in strSearch,
 * using plain index searches instead of a full XML parse. parseXml must run before getMethodName
 * and getParams, which return null until then. It throws RpcException 100 when the methodCall
 * element is missing and 101 for a missing methodName or a param without a value; otherwise it
 * returns true.
 */
package net.alvolio.xmlrpc;

import java.util.Vector;

/**
 * Parses a methodCall: its method name and its params.
 */
public class CallParser extends XmlParser {

    protected String strMethodName;
    protected Vector vecParams;

    public CallParser(StringBuffer sb) {
        super(sb);
    }

    /**
     * Parse the call.
     *
     * @return true for a well-formed methodCall
     */
    public boolean parseXml() throws RpcException {
        int nIxCall = strSearch.indexOf("<methodCall>");
        // If the opening tag is absent, nIxCall is -1 and the search starts at 0, but the check
        // below still throws.
        int nIxEnd = strSearch.indexOf("</methodCall>", nIxCall + 1);
        if (nIxCall < 0 || nIxEnd < 0)
            throw new RpcException(100, "generic error");

        int nIxName = strSearch.indexOf("<methodName>", nIxCall);
        int nIxNameEnd = strSearch.indexOf("</methodName>", nIxName + 1);
        if (nIxName < 0 || nIxNameEnd < 0 || nIxNameEnd > nIxEnd)
            throw new RpcException(101, "methodName");
        // 12 is the length of <methodName>, so the name starts right after the opening tag and is
        // trimmed of surrounding whitespace.
        strMethodName = strSearch.substring(nIxName + 12, nIxNameEnd).trim();

        // each <param> holds one <value>
        vecParams = new Vector();
        int pos = nIxNameEnd;
        while (true) {
            int nIxParam = strSearch.indexOf("<param>", pos);
            // A param found after </methodCall> ends the loop, so text beyond the call is ignored;
            // no params gives an empty Vector.
            if (nIxParam < 0 || nIxParam > nIxEnd)
                break;
            int nIxParamEnd = strSearch.indexOf("</param>", nIxParam);
            int nIxValue = strSearch.indexOf(tagValueO, nIxParam);
            if (nIxParamEnd < 0 || nIxValue < 0 || nIxValue > nIxParamEnd)
                throw new RpcException(101, "param");
            // Searching backwards from </param> finds the last closing value tag, so nested array
            // or struct values stay inside this one parameter.
            int nIxValueEnd = strSearch.lastIndexOf(tagValueC, nIxParamEnd);
            vecParams.addElement(parseValue(nIxValue + sizeValueO, nIxValueEnd));
            // 8 is the length of </param>, so the next search starts just past this parameter.
            pos = nIxParamEnd + 8;
        }
        return true;
    }

    public String getMethodName() {
        return strMethodName;
    }

    public Vector getParams() {
        return vecParams;
    }
}
