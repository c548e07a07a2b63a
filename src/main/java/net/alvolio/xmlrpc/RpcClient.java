package net.alvolio.xmlrpc;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * XML-RPC client: posts a methodCall and parses the methodResponse.
 */
public class RpcClient extends HttpClient {

    public RpcClient() {
        super();
        // Set once here, for every call this client posts.
        setContentType(byXml);
    }

    /**
     * Set the server URL
     */
    public void setUrl(String url) throws MalformedURLException {
        setUrl(new URL(url));
    }

    /**
     * Call the method on the server.
     *
     * @return the value returned by the method
     * @exception RpcException on a fault or a failed connection
     */
    public Object execute(String method, Vector params) throws RpcException {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?><methodCall><methodName>");
        sb.append(method).append("</methodName><params>");
        Enumeration e = params.elements();
        while (e.hasMoreElements()) {
            sb.append("<param>");
            // Params use the same value writer as responses.
            RespWriter.writeValue(sb, e.nextElement());
            sb.append("</param>");
        }
        sb.append("</params></methodCall>");

        String content;
        try {
            // The text is encoded in the platform charset.
            writePost(sb.toString().getBytes());
            HttpResponse resp = getResponse();
            content = (resp == null) ? null : resp.getContent();
        } catch (IOException ex) {
            // The connection is closed before the failure becomes fault 100 with the exception
            // text.
            closeConnection();
            throw new RpcException(100, ex.toString());
        }
        // A missing response and a response without content both end here as fault 100.
        if (content == null) {
            closeConnection();
            throw new RpcException(100, "no response from " + host);
        }
        // On success the connection is left as it is.
        return new RespParser(content).parseXml();
    }
}
