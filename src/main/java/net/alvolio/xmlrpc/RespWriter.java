/*
 * Builds XML-RPC text by hand in StringBuffers. writeObject wraps one value in a methodResponse,
 * and write turns an RpcException into a fault response. Both rely on writeValue, which recurses
 * through Vectors and Hashtables and escapes text with escape. writeValue is package-visible, so
 * RpcClient reuses it to write call parameters.
 */
package net.alvolio.xmlrpc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes methodResponse documents, and the values of a methodCall.
 */
public class RespWriter {

    /**
     * A methodResponse holding one value.
     */
    public static StringBuffer writeObject(Object o) {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?><methodResponse><params><param>");
        writeValue(sb, o);
        sb.append("</param></params></methodResponse>");
        return sb;
    }

    /**
     * A methodResponse holding the fault struct (faultCode, faultString).
     */
    public static StringBuffer write(RpcException e) {
        Hashtable fault = new Hashtable();
        fault.put("faultCode", new Integer(e.getCode()));
        // A null message becomes an empty faultString rather than the text null that writeValue
        // would produce.
        fault.put("faultString", e.getMessage() == null ? "" : e.getMessage());
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?><methodResponse><fault>");
        writeValue(sb, fault);
        sb.append("</fault></methodResponse>");
        return sb;
    }

    /**
     * Append a <value> element for the object.
     */
    static void writeValue(StringBuffer sb, Object o) {
        sb.append("<value>");
        // Dispatch is by runtime type; any type not listed, null included, falls to the string
        // branch, so a Long is written as a string and null as the text null.
        if (o instanceof Integer) {
            sb.append("<i4>").append(o).append("</i4>");
        } else if (o instanceof Boolean) {
            sb.append("<boolean>").append(((Boolean) o).booleanValue() ? "1" : "0").append("</boolean>");
        } else if (o instanceof Double) {
            sb.append("<double>").append(o).append("</double>");
        } else if (o instanceof Vector) {
            sb.append("<array><data>");
            Enumeration e = ((Vector) o).elements();
            while (e.hasMoreElements())
                writeValue(sb, e.nextElement());
            sb.append("</data></array>");
        } else if (o instanceof Hashtable) {
            sb.append("<struct>");
            Hashtable ht = (Hashtable) o;
            // Members follow the Hashtable's key enumeration, which is not insertion order; keys
            // go through toString and are escaped.
            Enumeration e = ht.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                sb.append("<member><name>").append(escape(key.toString())).append("</name>");
                writeValue(sb, ht.get(key));
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else {
            sb.append("<string>").append(escape(String.valueOf(o))).append("</string>");
        }
        sb.append("</value>");
    }

    /**
     * Escape what XmlParser.unescapeString reads back.
     */
    static String escape(String s) {
        // Only the three characters below are replaced, one character at a time, so a<b&c becomes
        // a&lt;b&amp;c and quotes pass through unchanged.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
