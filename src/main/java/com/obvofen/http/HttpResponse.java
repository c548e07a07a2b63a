/*
 * Builds and writes one HTTP response over a client socket. Status, content type, length, headers
 * and cookies are held in fields until sendHeader writes them once as the header block, and
 * headerSent then marks the response as committed so later setters throw IllegalStateException.
 * The body goes out through either a ServletOutputStream or a PrintWriter, never both, and both
 * wrap the socket stream. While the including flag is set, changes to status, headers, cookies,
 * type and length are silently dropped. sendError and sendRedirect write a whole response
 * themselves, and close writes the transfer log line before closing the streams.
 */
package com.obvofen.http;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpResponse implements HttpReasonPhrases,
                                     HttpHeaders,
                                     HttpServletResponse
{
  public static final String CRLF = "\r\n";

  private HttpServer server;
  private HttpRequest req;
  private Socket socket;
  /**
   * Read once from the server and used to choose between sending the session id as a cookie in
   * sendHeader and adding it to URLs in encodeURL.
   */
  private int sessionType;

  private OutputStream os;
  private javax.servlet.ServletOutputStream sos;
  private PrintWriter pw;

  private int statusCode = SC_OK;
  private String reasonPhrase = "OK";
  /**
   * -1 means the length is unknown: no Content-Length header is written and the transfer log shows
   * "-".
   */
  private int contentLength = -1;
  private String type = "text/plain";
  /**
   * Maps each header name to a Vector of values, so one name can produce several header lines.
   * Hashtable order decides the order in which names are written, not insertion order.
   */
  private Hashtable headers = new Hashtable();
  private Vector cookies = new Vector();

  /**
   * Set once the status line and headers are out. isCommitted reports it, and setters check it to
   * refuse changes after that point.
   */
  protected boolean headerSent;
  protected boolean closed;
  protected boolean including;

  // Day name prefixes for date headers, indexed by Date.getDay().
  public static final String[] days = {"Sun, ", "Mon, ", "Tue, ", "Wed, ", "Thu, ", "Fri, ", "Sat, "};

  protected HttpResponse(HttpServer server, HttpRequest req, Socket socket)
    throws IOException
  {
    this.server = server;
    this.req = req;
    this.socket = socket;
    sessionType = server.getSessionType();
    os = socket.getOutputStream();
  }

  // Returns the length of the error page body, for transfer logging.
  public static int sendError(OutputStream os, int sc, String rp)
  {
    StringBuffer sb = new StringBuffer();
    try
    {
      StringBuffer scBuffer = new StringBuffer();
      scBuffer.append(sc);
      scBuffer.append(" ");
      scBuffer.append(rp);

      String ct = "Content-Type: text/html";
      sb.append("<html><head><title>");
      sb.append(scBuffer);
      sb.append("</title></head><body><h1>");
      sb.append(scBuffer);
      sb.append("</h1></body></html>");

      // The length counts characters of the body, which matches the bytes written when the reason
      // phrase is plain ASCII.
      StringBuffer cl = new StringBuffer("Content-Length");
      cl.append(": ");
      cl.append(sb.length());

      os.write(HttpServer.HTTP_VERSION.getBytes());
      os.write(' ');
      os.write(scBuffer.toString().getBytes());
      os.write(CRLF.getBytes());
      os.write(ct.getBytes());
      os.write(CRLF.getBytes());
      os.write(cl.toString().getBytes());
      os.write(CRLF.getBytes());
      os.write(CRLF.getBytes());
      os.write(sb.toString().getBytes());
      os.close();
    }
    catch (IOException ignored)
    {
    }

    return sb.length();
  }

  /**
   * Writes the header block at most once. Date, Server, Content-Type and (if known) Content-Length
   * are stored through setHeader first, so they replace any earlier values with the same name
   * before the stored headers are written out.
   */
  protected void sendHeader()
  {
    if (headerSent)
    {
      return;
    }

    try
    {
      StringBuffer header = new StringBuffer(HttpServer.HTTP_VERSION);
      header.append(" ");
      header.append(statusCode);
      header.append(" ");
      header.append(reasonPhrase);
      header.append(CRLF);

      setDateHeader("Date", System.currentTimeMillis());
      setHeader("Server", HttpServer.SERVER_INFO);

      setHeader("Content-Type", type);
      if (contentLength >= 0)
      {
        setHeader("Content-Length", Integer.toString(contentLength));
      }

      // Send the session id as a cookie when cookie sessions are used.
      if (sessionType == HttpServer.SESSION_TYPE_COOKIE)
      {
        javax.servlet.http.HttpSession session = req.getSession(false);
        // The cookie is only added for a session that is still new, so the id is sent on the
        // response that created the session.
        if (session != null && session.isNew())
        {
          Cookie cookie = new Cookie(server.getSessionName(), session.getId());
          addCookie(cookie);
        }
      }

      // For each header name that is stored...
      Enumeration headersElements = headers.keys();
      while (headersElements.hasMoreElements())
      {
        String name = (String) headersElements.nextElement();
        Vector vec = (Vector) headers.get(name);

        // For each value associated with this header name...
        Enumeration vecElements = vec.elements();
        while (vecElements.hasMoreElements())
        {
          header.append(name);
          header.append(": ");
          header.append(vecElements.nextElement());
          header.append(CRLF);
        }
      }

      // For each Cookie stored...
      Enumeration cookiesElements = cookies.elements();
      while (cookiesElements.hasMoreElements())
      {
        Cookie cookie = (Cookie) cookiesElements.nextElement();
        header.append("Set-Cookie");
        header.append(": ");
        header.append(cookieToString(cookie));
        header.append(CRLF);
      }

      // Additional CRLF to mark the end of the Header.
      header.append(CRLF);
      os.write(header.toString().getBytes());
      os.flush();
    }
    catch (IOException e)
    {
      server.log("Exception in sendHeader(): " + e);
    }

    // Set even when the write failed, so a broken connection is not written to again by a later
    // call.
    headerSent = true;
  }

  /**
   * Package-private and guarded by closed, so a second call does nothing. The writer and servlet
   * stream are closed before os so that their buffered data is flushed into the socket stream
   * before it closes.
   */
  void close() throws IOException
  {
    if (!closed)
    {
      closed = true;

      server.logTransfer(getTransferLogMessage());
      if (pw != null)
      {
        pw.close();
      }
      if (sos != null)
      {
        sos.close();
      }
      os.close();
    }
  }

  /**
   * Builds one space-separated line: host address, "-" for ident, remote user or "-", [date],
   * "method path protocol" or "-", status code, content length or "-", then the quoted Referer and
   * User-Agent, which are left empty when absent.
   */
  protected String getTransferLogMessage()
  {
    StringBuffer sb = new StringBuffer();

    // Host address
    sb.append(socket.getInetAddress().getHostAddress());

    // Ident, not used
    sb.append(" - ");

    // Authuser
    String user = req.getRemoteUser();
    if (user != null)
    {
      sb.append(user);
    }
    else
    {
      sb.append("-");
    }

    // Date
    sb.append(" [");
    sb.append(new java.util.Date().toString());
    sb.append("]");

    // HTTP Request
    sb.append(" \"");
    String method = req.getMethod();
    String path = req.getVerbatimRequestPath();
    String proto = req.getProtocol();
    if (method != null && path != null && proto != null)
    {
      sb.append(method);
      sb.append(" ");
      sb.append(path);
      sb.append(" ");
      sb.append(proto);
    }
    else
    {
      sb.append("-");
    }
    sb.append("\"");

    // Status Code,
    sb.append(" ");
    sb.append(statusCode);

    // Transfer Size
    sb.append(" ");
    if (contentLength > -1)
    {
      sb.append(contentLength);
    }
    else
    {
      sb.append("-");
    }

    // Referer
    sb.append(" \"");
    String referer = req.getHeader("Referer");
    if (referer != null)
    {
      sb.append(referer);
    }
    sb.append("\"");

    // User Agent
    sb.append(" \"");
    String userAgent = req.getHeader("User-Agent");
    if (userAgent != null)
    {
      sb.append(userAgent);
    }
    sb.append("\"");

    return sb.toString();
  }

  /**
   * Writes only the name, value, path, domain and secure flag. For example, name "sid", value "42"
   * and path "/" give "sid=42; path=/". Empty path or domain strings are left out.
   */
  protected static String cookieToString(Cookie cookie)
  {
    StringBuffer sb = new StringBuffer(cookie.getName());
    sb.append("=");
    sb.append(cookie.getValue());

    String path = cookie.getPath();
    if (path != null && !path.equals(""))
    {
      sb.append("; path=");
      sb.append(path);
    }
    String domain = cookie.getDomain();
    if (domain != null && !domain.equals(""))
    {
      sb.append("; domain=");
      sb.append(domain);
    }

    if (cookie.getSecure())
    {
      sb.append("; secure");
    }

    return sb.toString();
  }

  public boolean isIncluding()
  {
    return including;
  }

  public void setIncluding(boolean including)
  {
    this.including = including;
  }


  /**
   * The body streams have their own buffers, so flushing here only commits the headers.
   */
  public void flushBuffer()
  {
    // Header is only buffered.
    sendHeader();
  }

  /**
   * Reports 0 because only the header is held back. The body buffers use server.getBufferSize()
   * instead.
   */
  public int getBufferSize()
  {
    return 0;
  }

  public String getCharacterEncoding()
  {
    return System.getProperty("file.encoding");
  }

  public Locale getLocale()
  {
    // XXX - NOT DONE
    return Locale.getDefault();
  }

  /**
   * Commits the headers before the stream is first created. Calls after the first return the same
   * stream.
   */
  public javax.servlet.ServletOutputStream getOutputStream()
    throws IOException
  {
    if (pw != null)
    {
      throw new IllegalStateException("getWriter() already called.");
    }
    sendHeader();
    if (sos == null)
    {
      sos = new ServletOutputStream(new BufferedOutputStream(os, server.getBufferSize()));
    }
    return sos;
  }

  public PrintWriter getWriter()
    throws IOException
  {
    if (sos != null)
    {
      throw new IllegalStateException("getOutputStream() already called.");
    }
    if (pw == null)
    {
      // The writer wraps os directly and uses the platform default charset. The headers are sent
      // right after, before any body text can be written.
      pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os), server.getBufferSize()));
    }
    sendHeader();
    return pw;
  }

  public boolean isCommitted()
  {
    return headerSent;
  }

  /**
   * Restores the defaults set at construction and drops all headers and cookies. It throws once
   * the headers are sent and does nothing while including.
   */
  public void reset()
  {
    if (isIncluding())
    {
      return;
    }

    if (headerSent)
    {
      throw new IllegalStateException("Header already sent.");
    }
    statusCode = SC_OK;
    reasonPhrase = "OK";
    contentLength = -1;
    type = "text/plain";
    headers.clear();
    cookies.removeAllElements();
  }

  public void setBufferSize(int size)
  {
    // Header is only buffered.
  }

  public void setContentLength(int contentLength)
  {
    if (isIncluding())
    {
      return;
    }

    if (headerSent)
    {
      throw new IllegalStateException("Header already sent.");
    }
    this.contentLength = contentLength;
  }

  public void setContentType(String type)
  {
    if (isIncluding())
    {
      return;
    }

    if (headerSent)
    {
      throw new IllegalStateException("Header already sent.");
    }
    this.type = type;
  }

  public void setLocale(Locale locale)
  {
    // XXX - NOT DONE
  }

  /**
   * Cookies are only queued; they reach the client as Set-Cookie lines when sendHeader runs.
   */
  public void addCookie(Cookie cookie)
  {
    if (isIncluding())
    {
      return;
    }

    cookies.addElement(cookie);
  }

  /**
   * Builds something like "Sun, 6 Nov 1994 08:49:37 GMT"; the weekday is taken in GMT too.
   */
  public void addDateHeader(String name, long date)
  {
    Date d = new Date(date);
    java.util.Calendar gmt = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
    gmt.setTime(d);
    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes days.
    StringBuffer sb = new StringBuffer(days[gmt.get(java.util.Calendar.DAY_OF_WEEK) - 1]);
    sb.append(d.toGMTString());
    addHeader(name, sb.toString());
  }

  /**
   * A null or empty name, or an include in progress, leaves the headers unchanged. A null value is
   * stored as an empty string, and each call appends, so repeated names give repeated header
   * lines.
   */
  public void addHeader(String name, String value)
  {
    if (name == null || name.length() == 0 || isIncluding())
    {
      return;
    }
    if (value == null)
    {
      value = "";
    }

    Vector vec = (Vector) headers.get(name);
    if (vec == null) {
      vec = new Vector();
      headers.put(name, vec);
    }
    vec.addElement(value);
  }

  public void addIntHeader(String name, int value)
  {
    addHeader(name, String.valueOf(value));
  }

  /**
   * The lookup is an exact Hashtable key match, so the name's case must match the one used when
   * the header was set.
   */
  public boolean containsHeader(String name)
  {
    return headers.containsKey(name);
  }

  public String encodeRedirectURL(String url)
  {
    return encodeURL(url);
  }

  public String encodeRedirectUrl(String url)
  {
    return encodeRedirectURL(url);
  }

  /**
   * Only under URL-rewriting sessions with an existing session is the id added as the first query
   * parameter. With session name "sid" and id 123, "/a" becomes "/a?sid=123" and "/a?x=1" becomes
   * "/a?sid=123&x=1".
   */
  public String encodeURL(String url)
  {
    // Return immediately if this server is not configured for URL Rewriting.
    if (sessionType != HttpServer.SESSION_TYPE_URL)
    {
      return url;
    }

    // Return immediately if no session has been established.
    if (req.getSession(false) == null)
    {
      return url;
    }

    String sessionParam = "?" + server.getSessionName() + "=" + req.getSession().getId();
    int insertAt = url.indexOf('?');
    if (insertAt == -1)
    {
      insertAt = url.length();
    }

    // Insert session query at insertAt, between url and other query params.
    StringBuffer sb = new StringBuffer(url.substring(0, insertAt));
    sb.append(sessionParam);
    // A trailing "?" with nothing after it is dropped rather than followed by "&".
    if (insertAt < url.length() - 1)
    {
      sb.append("&");
      sb.append(url.substring(insertAt + 1));
    }

    return sb.toString();
  }

  public String encodeUrl(String url)
  {
    return encodeURL(url);
  }

  protected void removeHeader(String name)
  {
    if (isIncluding())
    {
      return;
    }

    headers.remove(name);
  }

  /**
   * The body length is stored in contentLength so the transfer log reports it, and headerSent
   * blocks any later header writes or setters.
   */
  public void sendError(int sc)
  {
    setStatus(sc);
    contentLength = sendError(os, sc, "Reason phrase not specified.");
    headerSent = true;
  }

  public void sendError(int sc, String reasonPhrase)
  {
    setStatus(sc, reasonPhrase);
    contentLength = sendError(os, sc, reasonPhrase);
    headerSent = true;
  }

  /**
   * Sends a 302 with the raw location in the Location header and an HTML-escaped copy in the body.
   * The socket stream is closed after the body.
   */
  public void sendRedirect(String location) throws IOException
  {
    if (headerSent)
    {
      throw new IllegalStateException("Header already sent.");
    }

    setStatus(SC_MOVED_TEMPORARILY, "Temporary Redirect");
    setHeader("Content-Type", "text/html");
    setHeader("Location", location);
    String escapedLocation = escapeHtml(location);
    StringBuffer sb = new StringBuffer("<html><head>");
    sb.append("<head>");
    sb.append("<title>");
    sb.append("Redirecting...");
    sb.append("</title></head><body><h1>");
    sb.append("Redirecting...");
    sb.append("</h1>");
    sb.append("The page you requested has moved to ");
    sb.append("<a href=\"");
    sb.append(escapedLocation);
    sb.append("\">");
    sb.append(escapedLocation);
    sb.append("</a>");
    sb.append("</body></html>");

    setHeader("Content-Length", Integer.toString(sb.length()));
    sendHeader();
    os.write(sb.toString().getBytes());
    os.close();
  }

  // Escapes the characters that are special in HTML text and attributes.
  private static String escapeHtml(String s)
  {
    if (s == null)
    {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The set methods below remove every stored value for the name before adding one, so they
   * replace where the add methods append.
   */
  public void setDateHeader(String name, long date)
  {
    removeHeader(name);
    addDateHeader(name, date);
  }

  public void setHeader(String name, String value)
  {
    removeHeader(name);
    addHeader(name, value);
  }

  public void setIntHeader(String name, int value)
  {
    removeHeader(name);
    addIntHeader(name, value);
  }

  /**
   * Fills in a fixed placeholder reason phrase, which then appears in the status line.
   */
  public void setStatus(int sc)
  {
    if (isIncluding())
    {
      return;
    }

    setStatus(sc, "Reason phrase not specified.");
  }

  public void setStatus(int sc, String reasonPhrase)
  {
    if (isIncluding())
    {
      return;
    }

    if (headerSent)
    {
      throw new IllegalStateException("Header already sent.");
    }

    statusCode = sc;
    this.reasonPhrase = reasonPhrase;
  }
}
