package net.alvolio.xmlrpc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads one HTTP response from a stream. Only status 200 is accepted; the body length comes from
 * Content-Length.
 */
public class HttpResponse {
	// responses
	private boolean bHasResponse;
	private char[] chResponse;
	private BufferedReader rdIn;

	// header items
	private int nStatusCode;
	private int nContentLength;
	private boolean bServerSaysKeepAlive;

	// debug
	private static final boolean debug = false;

	/**
	 * Construct the resource
	 */
	public HttpResponse(BufferedInputStream input) {
		// Decodes using the platform default charset.
		rdIn = new BufferedReader(new InputStreamReader(input));
		nStatusCode = 0;
		// With no Content-Length header the length stays 0 and the body is read as empty.
		nContentLength = 0;
		bHasResponse = false;
	}

	/**
	 * Get response contents
	 */
	public String getContent() {
		// if no response, go get it. we'll try it once since it takes a while.
		String strResp = null;
		// After a failure bHasResponse stays false, so the next call tries to read again.
		if (!bHasResponse) {
			try {
				readHeader();
				chResponse = readContent();
				bHasResponse = true;
			} catch (IOException e) {
				bHasResponse = false;
				chResponse = null;
			}
		}

		// load the buffered response
		if (chResponse != null)
			strResp = new String(chResponse);
		return strResp;
	}

	/**
	 * Get Content length
	 */
	public int getContentLength() {
		return nContentLength;
	}

	/**
	 * Get response code
	 */
	public int getStatusCode() {
		return nStatusCode;
	}

	/**
	 * Get response contents
	 */
	public void read() {
		try {
			readHeader();
			chResponse = readContent();
			bHasResponse = true;
		} catch (IOException e) {
			bHasResponse = false;
			chResponse = null;
		}
	}

	/**
	 * Pull content from the stream
	 */
	public char[] readContent() throws IOException {
		int nRead;
		int nToGo = nContentLength;
		if (nToGo < 0)
			throw new IOException("Invalid content length: " + nContentLength);
		char[] chunk = new char[250];
		CharArrayWriter buf = new CharArrayWriter();

		// we must read all of the content, even if we don't know what to do with
		// it, in order to get to the next response.
		while (nToGo > 0) {
			// try to read from the stream; Content-Length counts bytes
			nRead = Math.min(chunk.length, nToGo);
			nRead = rdIn.read(chunk, 0, nRead);
			// End of stream before Content-Length bytes have been read is an error, not a short
			// body.
			if (nRead < 0)
				throw new IOException("Connection closed before end of content");
			if (nRead > 0) {
				buf.write(chunk, 0, nRead);
				// Content-Length counts bytes, so the characters read are re-encoded to count
				// them. Under a UTF-8 default, "é" subtracts 2.
				nToGo -= new String(chunk, 0, nRead).getBytes().length;
			}
		}
		return buf.toCharArray();
	}

	/**
	 * Read an HTTP header from the given input stream
	 */
	public void readHeader() throws IOException {
		String line;
		StringTokenizer st;

		// Reset so a status line that fails to parse leaves the code at 0.
		nStatusCode = 0;

		// check first line
		line = rdIn.readLine();
		if (null == line)
			throw new IOException("Server did not respond");

		// determine what happened at the server end
		try {
			st = new StringTokenizer(line);
			// For "HTTP/1.0 200 OK" this skips the version, parses 200 and consumes the reason
			// phrase. A status line without a phrase throws and is rejected.
			st.nextToken();								// skip http version
			nStatusCode = Integer.parseInt(st.nextToken());
			st.nextToken("\n\r");					// dump the response
		} catch (Exception e) {
			System.err.println(line);
			e.printStackTrace();
			throw new IOException("Server returned invalid Response.");
		}

		// Closing the reader closes the underlying socket stream, so the connection is unusable
		// after this.
		if (200 != nStatusCode) {
			// drops out here if data problem
			// disconnect socket and error thrown
			rdIn.close();
			throw new IOException("Unexpected Response from Server: " + nStatusCode);
		}

		// Search thru header to get pertinent information
		// for now, we care only about content-length and keep-alive
		do {
			// Stops at the blank line ending the header, or at end of stream.
			line = rdIn.readLine();
			if (line != null) {
				// Header names are matched case-insensitively by lowercasing the whole line.
				line = line.toLowerCase();
				if (line.startsWith("content-length:")) {
					try {
						// 15 is the length of "content-length:".
						nContentLength = Integer.parseInt(line.substring(15).trim());
					} catch (NumberFormatException e) {
						throw new IOException("Server returned invalid Content-Length.");
					}
					if (nContentLength < 0)
						throw new IOException("Server returned invalid Content-Length.");
				} else if (line.startsWith("connection:")) {
					bServerSaysKeepAlive = line.indexOf("keep-alive") >= 0;
				}
			}
		} while (line != null && !line.equals(""));
	}
}
