package com.obvofen.http;

import com.obvofen.util.Base64;
import com.obvofen.util.CaselessHashtable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Simple implementation of HttpServletRequest.
 */
public class HttpRequest
	implements HttpStatusCodes, HttpReasonPhrases, HttpHeaders,
	HttpServletRequest
{
	static public final String FORM_URLENCODED="application/x-www-form-urlencoded";

	private HttpServer server;
	private Socket socket;

	// Request line tokens.
	private String method;
	private String verbatimRequestPath;
	protected String requestPath;
	protected String requestURI;

	// First element is the servlet path and second element is the
	// servlet name.
	protected String[] servletPathAndName = new String[2];

	// If we have, e.g., "/servlets/hw/show/1", with the servlet path
	// "/servlets/hw", then the pathInfo would be "/show/1".
	protected String pathInfo;
	protected String queryString;
	private String protocol;

	private CaselessHashtable headers=new CaselessHashtable();
	private Hashtable cookies=new Hashtable();
	/**
	 * Each name maps to a Vector of String values in arrival order. A Vector is removed once it is
	 * emptied, so a stored one is never empty and firstElement() cannot throw.
	 */
	private Hashtable parameters=new Hashtable();
	private Hashtable attributes=new Hashtable();
	private String authType=null;
	private String remoteUser=null;

	/**
	 * Shared by every request and keyed by session id. Hashtable methods are synchronized, so
	 * request threads can add and remove entries concurrently.
	 */
	static Hashtable sessions=new Hashtable();
	private HttpSession session;
	private String sessionName;
	private String reqSessionId;
	private String sessionId;
	private boolean reqSessionIdFromCookie;
	private boolean reqSessionIdFromURL;
	private boolean reqSessionIdValid;

	// The InputStream and readers with which we are working.
	private int nextChar=-1;
	/**
	 * One stream is shared by parseRequest, parsePostData, getInputStream and getReader. Whichever
	 * reads the body first consumes it.
	 */
	private BufferedInputStream is;
	private boolean getISCalled=false;
	private BufferedReader ir=null;

	// To make getParameterNames/Values/Value a bit more efficient, we
	// don't parse the post data when the HttpRequest is constructed but
	// rather only parse it on-demand when it is needed.
	private boolean postDataParsed;

	private static Thread reaperThread=new HttpSessionReaper();

	// Create a request reading from the given socket.
	protected HttpRequest(HttpServer server,Socket socket)
		throws IOException
	{
		this.server=server;
		this.socket=socket;
		is=new BufferedInputStream(socket.getInputStream(),
			server.getBufferSize());
	}

	// Once the object is constructed we can then parse it.
	protected void parseRequest()
		throws HttpException
	{
		String requestLine;
		String headerLine;
		String headerName;
		String headerValue;
		StringTokenizer st;
		String token;
		int i;

		// HttpException is caught first so that a status already chosen is not rewritten to 400. A
		// socket read timeout surfaces as InterruptedIOException and becomes 408.
		try{
			requestLine=readLine();
			// "GET / HTTP/1.0" => ["GET","/","HTTP/1.0"]
			st=new StringTokenizer(requestLine);
			// A request line with fewer than three tokens throws NoSuchElementException, which the
			// last catch turns into 400.
			method=st.nextToken();
			verbatimRequestPath=st.nextToken();

			protocol=st.nextToken();
			// Query parameters are parsed here, before the headers, so the URL session id lookup
			// below can see them. A malformed escape in the path throws and ends as 400.
			parseRequestPath(verbatimRequestPath);

			// if there are any problems with the request line,
			// send a 400-Bad Request.
			if(!requestPath.startsWith("/")||st.hasMoreTokens()){
				throw new HttpException(400,"Bad Request");
			}

			// Parse the headers up to the empty line.
			headerLine=readLine();

			// readLine returns "" for the blank line and also at end of stream, so a connection
			// that closes mid-headers ends this loop too.
			while(!"".equals(headerLine)){
				// Separate the header field name from the header value
				i=headerLine.indexOf(":");
				// if none, error - send BAD_REQUEST
				if(i<0){
					server.log("Bad Header: '"+headerLine+"'");
					throw new HttpException(400,"Bad Request");
				}
				// get the name of the header
				headerName=headerLine.substring(0,i);
				// grab the header content, if there is any
				headerValue="";
				// Skip surrounding whitespace
				if(i<headerLine.length()-1){
					headerValue=headerLine.substring(i+1).trim();
				}
				// add to headers hashtable
				setHeader(headerName,headerValue);

				// read the next header field
				headerLine=readLine();
			}	// while-parse headers.

			// For basic authentication
			headerValue=getHeader("Authorization");
			if(headerValue!=null){
				st=new StringTokenizer(headerValue);
				if(st.hasMoreTokens()){
					authType=st.nextToken();
				}
				if(st.hasMoreTokens()){
					// Only the text before the first ':' in the decoded credentials is kept;
					// without a colon remoteUser stays null. Any exception from decoding falls to
					// the last catch as 400.
					token=Base64.decode(st.nextToken());
					i=token.indexOf(':');
					if(i!=-1){
						remoteUser=token.substring(0,i);
						// skip the password
					}
				}
			}

			// Do we have a session ID from a cookie or URL?
			sessionName=server.getSessionName();
			// A cookie takes precedence, and the URL parameter is used only when no cookie has the
			// session name. POST body parameters are not parsed yet, so a session id sent there is
			// never used.
			Cookie cookie = getCookie(sessionName);

			if(cookie!=null){
				reqSessionId=cookie.getValue();
				if(reqSessionId!=null){
					reqSessionIdFromCookie=true;
				}
			}
			else{
				Vector vector=(Vector)parameters.get(sessionName);
				if(vector!=null){
					// Get the first element of the Vector without
					// removing it from the vector -- unlike pop
					reqSessionId=(String)vector.firstElement();
					if(reqSessionId!=null){
						reqSessionIdFromURL=true;
					}
				}
			}

			// An unknown id stays in reqSessionId, but session stays null and reqSessionIdValid
			// stays false.
			if(reqSessionId!=null){
				session=getSession(reqSessionId);
				if(session!=null){
					session.setLastAccessedTime();
					// indicate valid requested session id
					reqSessionIdValid=true;
				}
			}
		}
		catch(HttpException e){
			// Already mapped to a status; pass it on
			throw e;
		}
		catch(InterruptedIOException e){
			// Request timed out.
			throw new HttpException(408,"Request Time-out");
		}
		catch(Exception e){
			// Any other failure, e.g. a missing token or a bad
			// encoding, is treated as a bad request
			server.log("Exception parsing request: ",e);
			throw new HttpException(400,"Bad Request");
		}
	}

	// Parse post data, if HTTP POST.
	// Only done once per request.
	protected void parsePostData()
		throws IOException
	{
		String type;
		String post;
		int contentLength;
		byte postBytes[];

		// The flag is set before reading, so after a failed or short read the body is not read
		// again. Non-POST requests never touch the stream here.
		if(!postDataParsed&&"POST".equals(getMethod())){
			postDataParsed=true;
			type=getHeader("Content-Type");
			// A missing header gives -1. A non-numeric one throws NumberFormatException, which
			// callers catching IOException do not catch.
			contentLength=getIntHeader("Content-Length");

			// Need len>0 so we can read the buffer
			if(FORM_URLENCODED.equalsIgnoreCase(type)&&contentLength>0){
				// The InputStream is buffered
				ByteArrayOutputStream received=new ByteArrayOutputStream();
				// Example: Content-Length 10000 with a 4096-byte buffer reads at most 4096, 4096
				// and then 1808 bytes.
				byte chunk[]=new byte[Math.min(contentLength,server.getBufferSize())];
				int numRead=0;
				while(numRead<contentLength){
					// Returns -1 when the end is reached.
					int num=is.read(chunk,0,Math.min(chunk.length,contentLength-numRead));
					if(num==-1){
						// End of stream came before Content-Length bytes arrived.
						throw new IOException("Short read");
					}
					received.write(chunk,0,num);
					numRead+=num;
				}
				postBytes=received.toByteArray();
				// Is using default charset the right choice?
				post=new String(postBytes);

				// According to RFC1866, "+" maps to a space.
				StringBuffer sb=new StringBuffer(post);
				// '+' is replaced before httpDecode runs, so an encoded "%2B" still ends up as a
				// literal '+'.
				for(int i=0;i<sb.length();i++){
					if(sb.charAt(i)=='+'){
						sb.setCharAt(i,' ');
					}
				}
				post=sb.toString();

				// Now parse the post data
				new PostDataParser(this,post,"&","=").parse();
			}
		}
	}

	// Reads one line of a Request.
	// It reads till the first CRLF, CR, LF, or EOF(-1)
	// and returns the string read without the line terminator.
	protected final String readLine()
		throws IOException
	{
		StringBuffer sb=new StringBuffer();
		int c;

		// Each byte becomes one char in the range 0-255, so non-ASCII bytes are not decoded as
		// UTF-8.
		for(c=is.read();(c!='\r')&&(c!='\n')&&(c!=-1);c=is.read()){
			sb.append((char)c);
		}

		// Peek one byte with mark/reset so that CRLF and a bare CR both end the line without
		// eating the next line's first byte.
		if(c=='\r'){
			is.mark(1);
			if(is.read()!='\n'){
				is.reset();
			}
		}
		// At end of stream this returns whatever was read, possibly "".
		return sb.toString();
	}

	protected void setHeader(String keyString,String content)
	{
		headers.put(keyString,content);
		// add this header to the Cookies if applicable
		if(keyString.equalsIgnoreCase("Cookie")){
			// Each Cookie header adds its pairs, so several Cookie headers accumulate. A repeated
			// cookie name keeps the last value.
			setCookies(content);
		}
	}

	/**
	 * Gets the Cookie with the given name from this request.
	 * Note that cookies cannot be retrieved using getParameter()
	 *
	 * @return		The cookie, or null if not found
	 */
	public Cookie getCookie(String name)
	{
		// Decoded like the keys in setCookie, so "a%20b" finds a cookie sent as "a b" or "a%20b".
		return (Cookie)cookies.get(httpDecode(name));
	}

	/**
	 * Parse the Header to get the cookie information and put
	 * it into the Hashtable
	 */
	protected void setCookies(String cookies)
	{
		// Using a general parsing technique
		new CookieParser(this,cookies,";","=").parse();
	}

	// Add the cookie name-value pair to the cookie Hashtable
	protected void setCookie(String name,String value)
	{
		// Cookie names and values are HTTP-decoded.
		this.cookies.put(httpDecode(name),new Cookie(httpDecode(name),httpDecode(value)));
	}

	/**
	 * Inserts ahead of existing values so that getParameter returns this one.
	 */
	protected void pushParameter(String name,String value)
	{
		setParameter(name,value,true);
	}

	/**
	 * Removes the first value, which is the latest pushParameter. The name disappears when no
	 * values remain, and an unknown name is ignored.
	 */
	protected void popParameter(String name)
	{
		Vector vector=(Vector)parameters.get(name);
		if(vector!=null){
			vector.removeElementAt(0);
			if(vector.size()==0){
				parameters.remove(name);
			}
		}
	}

	protected void setParameter(String name,String value)
	{
		setParameter(name,value,false);
	}

	protected void setParameter(String name,String value,boolean insertFirst)
	{
		Vector vector=(Vector)parameters.get(name);
		if(vector==null){
			// parameter has not been seen , or it has already been removed
			vector=new Vector();
			parameters.put(name,vector);
		}
		if(insertFirst){
			vector.insertElementAt(value,0);
		}
		else{
			vector.addElement(value);
		}
	}

	protected void createSession()
	{
		// The new session replaces this request's session and is registered in the shared table
		// under its own id.
		session=new HttpSession(server.getSessionTimeout());
		sessions.put(session.getId(),session);
	}

	protected HttpSession getSession(String sessionId)
	{
		return(HttpSession)sessions.get(sessionId);
	}

	protected void close()
		throws IOException
	{
		if(ir!=null){
			ir.close();
		}
		is.close();
	}

	protected static void removeSession(String sessionId)
	{
		sessions.remove(sessionId);
	}

	/**
	 * Performs HTTP decoding on the given String.
	 * Handles <code>%XX</code> and <code>%uXXXX</code> escapes, each
	 * decoded to a single character, and <code>+</code> as a space.
	 *
	 * @param		str		The String to decode
	 * @exception	NumberFormatException	If an error in the encoding is found.
	 */
	public static String httpDecode(String str)
	{
		if(str==null){
			return null;
		}

		StringBuffer result=new StringBuffer();
		StringTokenizer st;
		String token;
		int count;

		// Use delimiters with which to split the string
		st=new StringTokenizer(str,"%+",true);
		while(st.hasMoreTokens()){
			// Tokens aren't split on the delimiter - thus, we have
			// "%","20", not "%20".  The way this code is written
			// depends on this
			token=st.nextToken();
			// A '%' at the very end has no following token and is kept literally.
			if("%".equals(token)&&st.hasMoreTokens()){
				// Get the next number
				token=st.nextToken();
				if(token.charAt(0)=='u'){
					// Read up to four hex digits after the 'u';
					// anything after them is literal text
					int len=Math.min(5,token.length());
					count=len;
					for(int i=1;i<len;i++){
						char c=token.charAt(i);
						if(!('0'<=c&&c<='9')&&!('a'<=c&&c<='f')&&!('A'<=c&&c<='F')){
							count=i;
							break;
						}
					}
					// Verify the unicode string
					if(count==1){
						throw new NumberFormatException("Bad Unicode encoding: %"+token);
					}
					// Get the unicode character, and everything after the
					// encoding
					char encodedChar=(char)Integer.parseInt(token.substring(1,count),16);
					result.append(encodedChar);
					result.append(token.substring(count));
				}
				// Do the 2-char notation
				else{
					// Get the character, and everything after the
					// encoding
					char encodedChar=(char)Integer.parseInt(token.substring(0,2),16);
					result.append(encodedChar);
					result.append(token.substring(2));
				}
			}
			else if("+".equals(token)){
				result.append(" ");
			}
			else{
				result.append(token);
			}
		}

		return result.toString();
	}

	protected String getVerbatimRequestPath()
	{
		return verbatimRequestPath;
	}

	public String getRequestPath()
	{
		return requestPath;
	}

	protected void parseRequestPath(String path)
	{
		int index;

		// Keep a decoded copy of the full path.
		requestPath=httpDecode(path);

		// Drop any fragment.
		index=path.indexOf('#');
		// The fragment is cut first so that a '?' inside it does not start a query.
		if(index!=-1){
			path=path.substring(0,index);
		}
		requestURI=path;

		// Split off the query string and parse its parameters.
		index=requestURI.indexOf('?');
		if(index!=-1){
			// queryString stays encoded. A bare trailing '?' gives "" rather than null.
			queryString=requestURI.substring(index+1);
			if(queryString.length()>0){
				// Parsed before any decoding, so an escaped "%26" or "%3D" stays inside a value
				// instead of splitting pairs.
				new QueryStringParser(this,queryString,"&","=").parse();
			}
			requestURI=requestURI.substring(0,index);
		}
		requestURI=httpDecode(requestURI);

		server.getServletPathAndName(requestURI,servletPathAndName);

		index=servletPathAndName[0].length();
		// pathInfo is set only when the URI extends past the servlet path, otherwise it stays
		// null.
		if(index<requestURI.length()){
			pathInfo=requestURI.substring(index);
		}
	}

	/**
	 * Returns the value of the attribute with the specified name
	 *
	 * @param name
	 *            <code>String</code>
	 * @return Object result of the attribute
	 */
	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	/**
	 * Returns an <code>Enumeration</code> of the attribute names
	 */
	public java.util.Enumeration getAttributeNames()
	{
		return attributes.keys();
	}

	/**
	 * Returns the character encoding used in the body of this request;
	 * always empty.
	 */
	public String getCharacterEncoding()
	{
		return "";
	}

	/**
	 * Returns the length, in bytes, of the request body and made
	 * available by the input stream, or -1 if the length is not
	 * known.
	 *
	 * @return length of input stream
	 */
	public int getContentLength()
	{
		return getIntHeader("Content-Length");
	}

	/**
	 * Returns the MIME type of the body of the request, or null if
	 * not known.
	 *
	 * @return MIME type
	 */
	public String getContentType()
	{
		return (String)headers.get("Content-Type");
	}

	/**
	 * Returns the HTTP input stream so a programmer can read the raw
	 * bytes associated with the request.
	 *
	 * @return HTTP input stream
	 * @throws java.io.IOException
	 * @throws <code>IllegalStateException</code> if the getReader method
	 *				 has already been called.
	 */
	public javax.servlet.ServletInputStream getInputStream()
		throws IOException
	{
		// The stream and the reader are exclusive. A form POST whose parameters were already read
		// has no body left for either.
		if(ir!=null){
			throw new IllegalStateException("getReader() was called first.");
		}
		else{
			getISCalled=true;
			return new ServletInputStream(is);
		}
	}

	/**
	 * Returns the default <code>Locale</code>; the
	 * <code>Accept-Language</code> header is not consulted.
	 */
	public Locale getLocale()
	{
		return Locale.getDefault();
	}

	/**
	 * Returns an <code>Enumeration</code> holding only the default
	 * <code>Locale</code>.
	 */
	public java.util.Enumeration getLocales()
	{
		Vector vector=new Vector(1);
		vector.addElement(Locale.getDefault());
		return vector.elements();
	}

	/**
	 * Returns the first value of the named parameter, or null if
	 * there is none.
	 */
	public String getParameter(String name)
	{
		try{
			// Form data is read lazily. A read failure is only logged, and query-string parameters
			// are still returned.
			parsePostData();
		}
		catch(IOException e){
			server.log(e);
		}

		String value=null;
		Vector vector=(Vector)parameters.get(name);
		if(vector!=null){
			// Get the first element of the Vector without removing it
			value=(String)vector.firstElement();
		}
		return value;
	}

	/**
	 * Returns the names of all parameters.
	 */
	public java.util.Enumeration getParameterNames()
	{
		try{
			parsePostData();
		}
		catch(IOException e){
			server.log(e);
		}
		return parameters.keys();
	}

	/**
	 * Returns all values of the named parameter, or null if there are none.
	 *
	 * @param name
	 * @return String array of parameters
	 */
	public String[] getParameterValues(String name)
	{
		try{
			parsePostData();
		}
		catch(IOException e){
			server.log(e);
		}
		String [] vals;
		Vector vector=(Vector)parameters.get(name);
		if(vector==null){
			return null;
		}
		vals=new String[vector.size()];
		vector.copyInto(vals);
		return vals;
	}

	/**
	 * Returns the protocol name and version of the request.
	 */
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * Returns a buffered version of an input because characters were
	 * requested.  This input stream has no support for pushback of
	 * characters.  If getInputStream has already been called an
	 * IllegalStateException will be thrown.
	 *
	 * @return <code>BufferedReader</code>
	 * @throws <code>java.io.IOException</code>
	 * @throws <code>IllegalStateException</code> if the getInputStream method
	 *				 has already been called.
	 */
	public BufferedReader getReader()
		throws IOException
	{
		if(getISCalled){
			throw new IllegalStateException("getInputStream() was called first.");
		}
		if(ir==null){
			// Wrap with InputStreamReader since we want a Reader;
			// the body ends at Content-Length
			int len=getContentLength();
			// With a known Content-Length exactly that many bytes are read into memory at once, so
			// the reader ends at the body. Without it the reader runs to end of stream. Bytes are
			// decoded with the platform default charset.
			ir=new BufferedReader(new InputStreamReader(len<0?is:new ByteArrayInputStream(is.readNBytes(len))));
		}
		return ir;
	}

	/**
	 * Replaced in the servlet API by
	 * <code>ServletContext.getRealPath</code>.
	 *
	 * @param str
	 * @deprecated
	 */
	public String getRealPath(String str)
	{
		return server.getRealPath(str);
	}

	/**
	 * Returns the Internet Protocol (IP) address of the client
	 * that sent the request.
	 *
	 * @return String of remote address
	 */
	public String getRemoteAddr()
	{
		return socket.getInetAddress().getHostAddress();
	}

	/**
	 * Returns the fully qualified name of the client
	 * that sent the request.
	 */
	public String getRemoteHost()
	{
		return socket.getInetAddress().getHostName();
	}

	/**
	 * Returns a <code>RequestDispatcher</code> object that acts as a wrapper
	 * for the resource located at the given path.
	 * This can then be used for forwarding requests to other resources via
	 * include or forward.  Paths that do not begin with a "/" are resolved
	 * relative to the current request URI.
	 *
	 * @return RequestDispatcher, or null if the path is null
	 */
	public RequestDispatcher getRequestDispatcher(String path)
	{
		if(path==null){
			return null;
		}
		else if(!path.startsWith("/")){
			// Generate path relative to the current page
			// e.g., file.jsp ==> /dir/subdir/file.jsp
			String uri=getRequestURI();
			int lastSlash=uri.lastIndexOf('/');
			if(lastSlash>=0){
				// Keeps the trailing slash: "/dir/page.jsp" becomes "/dir/", then "/dir/file.jsp".
				uri=uri.substring(0,lastSlash+1);
			}
			path=uri+path;
		}
		return server.getRequestDispatcher(path);
	}

	/**
	 * Returns the name of the scheme used to make this request;
	 * always <code>http</code>.
	 *
	 * @return name of scheme
	 */
	public String getScheme()
	{
		return "http";
	}

	/**
	 * Returns a <code>String</code> containing the name of the server
	 * to which the request was sent. The current version uses the
	 * Host header, with a fallback to the local machine's
	 * host name.
	 *
	 * @return name of server
	 */
	public String getServerName()
	{
		String name=getHeader("Host");
		if(name!=null){
			int i=name.indexOf(':');
			if(i!=-1){
				// Example: "host:8080" becomes "host".
				name=name.substring(0,i);
			}
		}
		else{
			// No Host header
			name=socket.getLocalAddress().getHostName();
		}
		return name;
	}

	/**
	 * Returns the port number to which the  request was sent. The current
	 * version uses the Host header with a fallback to the local
	 * machine's socket port.
	 *
	 * @return port number
	 */
	public int getServerPort()
	{
		int port=socket.getLocalPort();
		String name=getHeader("Host");
		if(name!=null){
			int i=name.indexOf(':');
			if(i!=-1){
				try{
					// An unparsable port keeps the socket port.
					port=Integer.parseInt(name.substring(i+1));
				}catch(NumberFormatException x){
					// keep the socket port
				}
			}
			// No explicit port as per RFC2616
			else{
				port=80;
			}
		}
		// No Host header -- use the socket port.
		return port;
	}

	/**
	 * Returns a boolean indicating whether this request was made using a
	 * secure channel, such as HTTPS.
	 *
	 * @return always false
	 */
	public boolean isSecure()
	{
		return false;
	}

	/**
	 * Removes the attribute with the specified name
	 *
	 * @param name
	 *            <code>String</code>
	 */
	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	/**
	 * Stores the specified object with the given name
	 *
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name,Object value)
	{
		// A null value removes the attribute.
		if(value==null){
			removeAttribute(name);
			return;
		}
		attributes.put(name,value);
	}

	public String getAuthType()
	{
		// First token of the Authorization header, e.g. Basic
		return authType;
	}

	/**
	 * Returns the portion of the request URI path that indicates
	 * the web context of the request.
	 */
	public String getContextPath()
	{
		// Root context: return "" since "" + "/blah" yields "/blah"
		return "";
	}

	/**
	 * Returns an array containing all the cookies present in this request.
	 */
	public Cookie[] getCookies()
	{
		int i=0;
		Cookie [] result=new Cookie[cookies.size()];
		// Order follows Hashtable enumeration and is unspecified. A repeated name appears once,
		// with its last value.
		for(Enumeration e=cookies.elements();e.hasMoreElements();i++){
			result[i]=(Cookie)e.nextElement();
		}
		return result;
	}

	/**
	 * Returns the time in milliseconds since January 1, 1970
	 * given by a date header, or -1 if it is missing or invalid.
	 */
	public long getDateHeader(String name)
	{
		long result=-1;
		String str=(String)headers.get(name);
		if(str!=null){
			try{
				result=Date.parse(str);
			}
			catch(IllegalArgumentException x){
				/* invalid date format */
			}
		}
		return result;
	}

	/**
	 * Returns the value of the specified request header. Note that this does
	 * not deal with cases when multiple headers with the same name exist.
	 *
	 * @return Header with the given name
	 */
	public String getHeader(String name)
	{
		return (String)headers.get(name);
	}

	/**
	 * Returns all the values of the specified request header as an
	 * <code>Enumeration</code> of <code>String</code> objects
	 */
	public Enumeration getHeaders(String name)
	{
		return headers.getValues(name);
	}

	public Enumeration getHeaderNames()
	{
		return headers.keys();
	}

	/**
	 * Returns the value of the specified request header as an integer,
	 * or -1 if it is missing.
	 */
	public int getIntHeader(String name)
	{
		String s=(String)headers.get(name);
		if(s==null){
			return -1;
		}
		// A present but non-numeric value throws NumberFormatException instead of returning -1.
		return Integer.parseInt(s);
	}

	/**
	 * Returns the name of the HTTP method with which this request
	 * was made, for example, GET, POST, or PUT.
	 */
	public String getMethod()
	{
		return method;
	}

	/**
	 * Returns any extra path information associated with the URL the client
	 * sent when it made this request.  This resolves to everything in the
	 * request URI after the servlet path, and before the query string.
	 */
	public String getPathInfo()
	{
		return pathInfo;
	}

	/**
	 * Returns any extra path information after the servlet name but
	 * before the query string, and translates it to a real path.
	 *
	 * @return String
	 */
	public String getPathTranslated()
	{
		return server.getRealPath(getPathInfo());
	}

	/**
	 * Returns the query string that is contained in the request URL after the
	 * path. This method returns null if the URL does not have a query
	 * string.
	 */
	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * Returns the user name given in the Authorization header, or null
	 * if there is none.
	 *
	 * @return Remote user login
	 */
	public String getRemoteUser()
	{
		return remoteUser;
	}

	/**
	 * Returns the decoded request path, without any fragment or
	 * query string.
	 */
	public String getRequestURI()
	{
		return this.requestURI;
	}

	/**
	 * Returns the session ID specified by the client. This might not
	 * be the same as the current session's ID. If there is no
	 * matching session, this will still return the ID whereas
	 * <code>isRequestedSessionIdValid()</code> will return false.
	 *
	 * @return Session ID
	 */
	public String getRequestedSessionId()
	{
		return reqSessionId;
	}

	/**
	 * Returns the servlet path part of the request URI.
	 */
	public String getServletPath()
	{
		return servletPathAndName[0];
	}

	/**
	 * Returns the name of the servlet targeted by this request.
	 */
	protected String getServletName()
	{
		return servletPathAndName[1];
	}

	/**
	 * Returns the current javax.servlet.http.HttpSession associated
	 * with this request or, if there is no current session,
	 * returns a new session.
	 *
	 * @return the current session or a new session
	 */
	public javax.servlet.http.HttpSession getSession()
	{
		return getSession(true);
	}

	/**
	 * Returns the current javax.servlet.http.HttpSession associated
	 * with this request or, if there is no current session and create is
	 * true, returns a new session.
	 *
	 * @param create create session if it does not exist
	 * @return javax.servlet.http.HttpSession the current session
	 */
	public javax.servlet.http.HttpSession getSession(boolean create)
	{
		// An invalidated session is no longer in the table.
		if(this.session!=null&&!sessions.contains(this.session)){
			this.session=null;
		}
		if(this.session==null&&create){
			this.createSession();
		}
		return this.session;
	}

	/**
	 * Returns a <code>java.security.Principal</code> object containing the
	 * name of the current authenticated user; always null.
	 *
	 * @return java.security.Principal
	 */
	public Principal getUserPrincipal()
	{
		return null;
	}

	/**
	 * Determines whether this session ID originated from a cookie.
	 */
	public boolean isRequestedSessionIdFromCookie()
	{
		return reqSessionIdFromCookie;
	}

	/**
	 * Determines whether this session ID was included in the URL
	 */
	public boolean isRequestedSessionIdFromURL()
	{
		return reqSessionIdFromURL;
	}

	/**
	 * Determines whether this session ID was included in the URL
	 */
	public boolean isRequestedSessionIdFromUrl()
	{
		return isRequestedSessionIdFromURL();
	}

	/**
	 * Checks if the session ID specified by this request
	 * matches the session ID of a valid session
	 */
	public boolean isRequestedSessionIdValid()
	{
		return this.reqSessionIdValid;
	}

	/**
	 * Determines whether the authenticated user is included in
	 * the specified logical "role"; always false.
	 */
	public boolean isUserInRole(String role)
	{
		return false;
	}
}
