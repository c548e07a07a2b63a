package net.alvolio.xmlrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

/**
 * Base class for HTTP operations
 */
public class HttpClient {

	// Members
	protected Socket socket = null;
	protected BufferedOutputStream output;
	protected BufferedInputStream input;
	protected boolean bKeepAlive;
	protected boolean bConnected;
	protected String host;
	protected String hostname;
	protected int port;
	protected String strUriDefault;
	/**
	 * Written verbatim as a complete header line, such as byText or byXml, including its trailing
	 * CRLF.
	 */
	protected byte[] bySelectType;

	// quickie mime data
	protected static final byte[] byPost = "POST ".getBytes();
	protected static final byte[] byPut = "PUT ".getBytes();
	protected static final byte[] byAgent = "User-Agent: Hangar5 HttpClient\r\n".getBytes();
	public static final byte[] byText = "Content-Type: text/plain\r\n".getBytes();
	public static final byte[] byXml = "Content-Type: text/xml\r\n".getBytes();
	protected static final byte[] byContentLength = "Content-Length: ".getBytes();
	protected static final byte[] byHost = "Host: ".getBytes();
	protected static final byte[] byLineEnd = "\r\n".getBytes();

	// debug
	private static final boolean debug = false;

	/**
	 * Construct the resource
	 */
	public HttpClient() {
		bySelectType = byText;
		socket = null;
		input = null;
		output = null;
		bConnected = false;
		bKeepAlive = false;
	}

	/**
	 * Construct the resource
	 */
	public HttpClient(URL urlSource) throws IOException {
		// get the address and port of the server from the URL,
		// and insure there is at least 1 item worth retrieving
		// in the path
		hostname = urlSource.getHost();
		// URL.getPort() returns -1 when the URL gives no port, which falls back to 80.
		port = urlSource.getPort();
		if (port < 1)
			port = 80;

		// getFile() includes any query string. An empty path becomes "/" so the request line
		// always has a URI.
		strUriDefault = urlSource.getFile();
		if (strUriDefault == null || "".equals(strUriDefault))
			strUriDefault = "/";

		// The port goes into the Host header only when it is not 80. For example, port 8080 gives
		// "name:8080".
		if (port == 80)
			host = hostname;
		else {
			StringBuffer sb = new StringBuffer(hostname);
			sb.append(":").append(port);
			host = sb.toString();
		}

		// set content type to default
		bySelectType = byText;

		// the connection is opened lazily on the first request
		socket = null;
		input = null;
		output = null;
		bConnected = false;
		bKeepAlive = false;
	}

	/**
	 * Set Url
	 */
	public void setUrl(URL urlSource) {
		// get the address and port of the server from the URL,
		// and insure there is at least 1 item worth retrieving
		// in the path
		hostname = urlSource.getHost();
		port = urlSource.getPort();
		if (port < 1)
			port = 80;

		strUriDefault = urlSource.getFile();
		if (strUriDefault == null || "".equals(strUriDefault))
			strUriDefault = "/";

		if (port == 80)
			host = hostname;
		else {
			StringBuffer sb = new StringBuffer(hostname);
			sb.append(":").append(port);
			host = sb.toString();
		}
	}

	/**
	 * Close connection to server
	 */
	public void closeConnection() {
		// Close errors are ignored. The state is reset regardless so the next request opens a
		// fresh socket.
		try {
			if (bConnected)
				socket.close();
		} catch (Exception e) {
		}
		bConnected = false;
		socket = null;
		input = null;
		output = null;
	}

	/**
	 * Are we keeping the connection alive?
	 */
	public boolean getKeepAlive() {
		return bKeepAlive;
	}

	/**
	 * Get a response
	 */
	public HttpResponse getResponse() {
		HttpResponse resp = null;

		// input is null before the first request and after closeConnection(). In that case null is
		// returned.
		if (null != input) {
			resp = new HttpResponse(input);
			resp.read();

			// unless they want to keep the connection open, close it;
			// a response other than 200 has closed it already.
			if (!bKeepAlive || resp.getStatusCode() != 200) {
				closeConnection();
			}
		}
		return resp;
	}

	/**
	 * Get the input stream for parsing
	 */
	public BufferedInputStream getResponseStream() {
		return input;
	}

	/**
	 * Get default URI for the resource
	 */
	public String getUri() {
		return strUriDefault;
	}

	/**
	 * Initialize the connection
	 */
	public void initConnection() throws IOException {
		try {
			// Drops any existing socket before reconnecting.
			if (bConnected) {
				closeConnection();
			}

			socket = new Socket(hostname, port);
			output = new BufferedOutputStream(socket.getOutputStream());
			input = new BufferedInputStream(socket.getInputStream());
			bConnected = true;
		} catch (IOException e) {
			// A failed connect leaves bConnected false, so the next writeRequest() tries to
			// connect again.
			bConnected = false;
			throw e;
		}
	}


	/**
	 * Set content type for the connection
	 */
	public void setContentType(byte[] bySetting) {
		bySelectType = bySetting;
	}

	/**
	 * Set keep alive
	 */
	public void setKeepAlive(boolean bSetting) {
		bKeepAlive = bSetting;
	}

	/**
	 * Set default URI
	 */
	public void setUri(String str) {
		strUriDefault = str;
		if (strUriDefault == null || "".equals(strUriDefault))
			strUriDefault = "/";
	}

	/**
	 * Send a post request
	 */
	public void writePost(byte[] byBody) throws IOException {
		writePost(strUriDefault, byBody);
	}
	public void writePost(String uri, byte[] byBody) throws IOException {
		// A null uri falls back to the default URI.
		if (null == uri)
			writeRequest(byPost, strUriDefault, byBody);
		else
			writeRequest(byPost, uri, byBody);
	}

	/**
	 * Send a put request
	 */
	public void writePut(byte[] byBody) throws IOException {
		writePut(strUriDefault, byBody);
	}
	public void writePut(String uri, byte[] byBody) throws IOException {
		if (null == uri)
			writeRequest(byPut, strUriDefault, byBody);
		else
			writeRequest(byPut, uri, byBody);
	}

	/**
	 * Send request of the designated request type
	 */
	protected void writeRequest(byte[] byRequestType, String strUri, byte[] byBody) throws IOException {
		try {
			// Connects lazily. With keep-alive, later requests reuse the open socket.
			if (!bConnected)
				initConnection();

			// Start sending out the request in HTTP 1.0 clothing
			// We're primitive here, but if you want something fancy,
			// then use Jakarta or Java HTTP libraries.
			// This lib is intended for simple services , like XML-RPC
			output.write (byRequestType);
			// The URI is sent as-is in the platform default charset.
			output.write (strUri.getBytes());
			output.write (" HTTP/1.0\r\n".getBytes());

			// add a few headers
			output.write (byAgent);
			output.write (byHost);
			output.write (host.getBytes());
			output.write (byLineEnd);

			if (bKeepAlive)
				output.write("Connection: Keep-Alive\r\n".getBytes());
			else
				output.write("Connection: Close\r\n".getBytes());

			// Set content type
			output.write (bySelectType);

			// Write content length and end header
			output.write (byContentLength);
			// Content-Length is the body's byte count. For example, a 120-byte body gives
			// "Content-Length: 120".
			output.write (Integer.toString(byBody.length).getBytes());
			output.write (byLineEnd);
			// The empty line ends the header block.
			output.write (byLineEnd);

			// write the body
			output.write (byBody);

			// send it!
			output.flush();
		} catch (IOException e) {
			// Any write failure drops the connection so the next request reconnects.
			closeConnection();
			throw e;
		}
	}
}
