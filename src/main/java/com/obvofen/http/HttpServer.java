package com.obvofen.http;

import com.obvofen.util.AbsoluteFile;
import com.obvofen.util.Mailer;
import com.obvofen.util.NVPairParser;
import com.obvofen.util.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * An HTTP server implemented in java.
 */
public class HttpServer implements ServletContext, HttpStatusCodes, HttpReasonPhrases, Runnable
{
    /** Time of last garbage collection. */
    private long lastGCTime = System.currentTimeMillis();

    /** Server name, version, etc. */
    public static final String SERVER_INFO = "SSC Web Server/1.0";
    public static final String COPYRIGHT =
        "Copyright (C) 1999-2002  Example Code Works.";

    /** The version of HTTP we support. */
    public static final String HTTP_VERSION = "HTTP/1.1";

    /** The ServletContext we're using should be for JSDK 2.2 compatibility. */
    public static final int JSDK_MAJOR_VERSION = 2;
    public static final int JSDK_MINOR_VERSION = 2;

    /** Minimum amount of time between garbage collections. */
    public static final long MIN_GC_TIME = 30 * 1000;

    /**
     * Defaults for configurable parts of the server
     */
    public static final int DEFAULT_BUFFER_SIZE = 512;
    public static final String DEFAULT_DOC_ROOT = "/docs";
    public static final int DEFAULT_PORT = 80;
    public static final int DEFAULT_MAX_HANDLERS = 5;
    /**
     * In bytes, compared with File.length in isLogOversized.
     */
    public static final int DEFAULT_MAX_LOG_SIZE = 10000;
    /**
     * In seconds; run() multiplies by 1000.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 10;
    public static final boolean DEFAULT_STACK_TRACE = false;
    public static final String DEFAULT_SERVLET_PROPS = "/etc/servlets.props";

    public static final int SESSION_TYPE_COOKIE = 0;
    public static final int SESSION_TYPE_URL = 1;
    public static final int SESSION_TYPE_NONE = 2;
    public static final String[] SESSION_TYPES =
    {
        "Cookie",
        "URL",
    };

    /** Default servlet name--used when the pathname
     *  did not match any servlet mapping.
     */
    public static final String DEFAULT_SERVLET_NAME =
        "com.obvofen.http.DefaultServlet";
    public static final String DEFAULT_SESSION_NAME = "JSESSIONID";
    /**
     * In seconds: one hour.
     */
    public static final int DEFAULT_SESSION_TIMEOUT = 3600;
    /**
     * Must stay after SESSION_TYPES, since static initializers run in textual order.
     */
    public static final String DEFAULT_SESSION_TYPE =
        SESSION_TYPES[SESSION_TYPE_COOKIE];


    /**
     * Names for the different properties.
     */
    public static final String PROP_BACKLOG = "server.backlog";
    public static final String PROP_BUFFER_SIZE = "server.bufferSize";
    public static final String PROP_DOC_ROOT = "server.docRoot";
    public static final String PROP_INIT_PARAMS = "server.initParams";
    public static final String PROP_LOG_FILE = "server.logFile";
    public static final String PROP_MAIL_FROM = "server.mail.from";
    public static final String PROP_MAIL_TO = "server.mail.to";
    public static final String PROP_MAX_HANDLERS = "server.maxHandlers";
    public static final String PROP_MAX_LOG_SIZE = "server.maxLogSize";
    public static final String PROP_MIME_TYPES_FILE = "server.mimeTypesFile";
    public static final String PROP_PORT = "server.port";
    public static final String PROP_REQUEST_TIMEOUT = "server.requestTimeout";
    public static final String PROP_STACK_TRACE = "server.stackTrace";
    public static final String PROP_TRANSFER_LOG = "server.transferLog";
    public static final String PROP_VERBOSE = "server.verbose";
    public static final String PROP_SERVLET_PROPS = "servlet.propFile";
    public static final String PROP_SESSION_NAME = "session.name";
    public static final String PROP_SESSION_TIMEOUT = "session.timeout";
    public static final String PROP_SESSION_TYPE = "session.type";

    /**
     * The properties we were constructed with.
     */
    protected Properties props;

    /**
     * Make default properties from defaults before the server is constructed.
     */
    protected static Properties defaultProps = new Properties();

    /**
     * The log file and its writer.
     */
    private File logFile;
    private PrintWriter logWriter;

    /**
     * The transfer log file and its writer.
     */
    private File transferLogFile;
    private PrintWriter transferLogWriter;

    /**
     * Mail headers used when sending log files.
     */
    private Hashtable mailHeaders;

    /**
     * The scheme used by this server.
     */
    public static final String DEFAULT_SCHEME = "http";

    /**
     * The socket that accepts client connections.
     */
    private ServerSocket serverSocket;

    /**
     * The name of this server [hostname:port].
     */
    private String serverName;

    /**
     * Maximum number of request handler threads.
     */
    private int maxHandlers = DEFAULT_MAX_HANDLERS;

    /**
     * Current number of active request handlers.
     */
    private int handlerCount;

    /**
     * A Hashtable of attribute/value pairs.
     */
    private Hashtable attributes = new Hashtable();

    /**
     * A Hashtable of named request dispatchers.
     */
    private Hashtable namedDispatchers = new Hashtable();

    /**
     * The tags for the different properties having to do with servlets
     * in the servlet properties file.
     */
    public static final String CODE = ".code";
    public static final String INIT_ARGS = ".initArgs";
    public static final String PRELOAD = ".preload";
    public static final String MAPPING = ".mapping";

    /**
     * Properties for servlet information.
     */
    private final Properties servletProperties = new Properties();

    /**
     * Servlet mapping info and the servlet name to use
     * when no other pathname/servlet matches.
     */
    protected Hashtable exactServletMappings = new Hashtable();
    protected Hashtable prefixServletMappings = new Hashtable();
    protected Hashtable extensionServletMappings = new Hashtable();
    protected String defaultServletName = DEFAULT_SERVLET_NAME;

    /**
     * Properties for converting extensions to MIME-types.
     */
    private static java.util.Properties extToMimeType;

    java.util.Properties servletContextInitParams = new java.util.Properties();

    /**
     * Initialize the server with the specified properties.
     * @param props The properties to use.
     */
    public HttpServer(Properties props) throws IOException
    {
        // Save the properties we're using
        this.props = props;

        // See if it's verbose output
        boolean verbose = props.getBooleanProperty(PROP_VERBOSE);

        // Create the log and transferLog files and their PrintWriters
        openLog(true);     // append
        openTransferLog(true);  // append

        // Output the version number, etc., perhaps with the properties
        banner(verbose);

        // Initialize the handler count
        maxHandlers = props.getIntProperty(PROP_MAX_HANDLERS, DEFAULT_MAX_HANDLERS);
        handlerCount = 0;

        // Create the server socket
        int backlog = props.getIntProperty(PROP_BACKLOG, -1);
        int port = props.getIntProperty(PROP_PORT, DEFAULT_PORT);
        // Port 0 is treated as unset, so an ephemeral port can never be requested.
        if (port == 0)
            port = DEFAULT_PORT;
        // With no backlog property (-1) or a value below 1, the one-argument constructor is used.
        if (backlog > 0)
            serverSocket = new ServerSocket(port, backlog);
        else
            serverSocket = new ServerSocket(port);

        // Save the server name
        StringBuffer buf = new StringBuffer(InetAddress.getLocalHost().getHostName());
        buf.append(":");
        buf.append(port);
        serverName = buf.toString();

        // Any servlet-context-level initParams?
        String initParams = props.getProperty(PROP_INIT_PARAMS);
        if (initParams != null)
        {
            NVPairParser p = new NVPairParser(initParams, ",", "=")
            {
                public void forEachNVPair(String name, String value)
                {
                    // Names are trimmed here; values are stored as the parser hands them over.
                    servletContextInitParams.put(name.trim(), value);
                }
            };
            p.parse();
        }

        // Get the properties having to do with servlets
        String servletPropFile = props.getProperty(PROP_SERVLET_PROPS, DEFAULT_SERVLET_PROPS);
        try
        {
            File f = AbsoluteFile.create(servletPropFile);
            servletProperties.load(new FileInputStream(f));
        }
        catch (IOException e)
        {
            // Ignore any exceptions--assume it's just not there
        }

        // Arrange for servlet URL->servlet mappings
        processServletProperties();
    }

    /**
     * Accept connections and create new handler threads.
     */
    public void run()
    {
        while (true)
        {
            Socket s = null;
            try
            {
                // If we're exceeding the max number of request threads,
                // wait until one of them finishes up.
                if (handlerCount >= maxHandlers)
                {
                    synchronized(this)
                    {
                        while (handlerCount >= maxHandlers)
                        {
                            try { this.wait(); }
                            catch (InterruptedException e) { /* ignore */ }
                        }
                    }
                }

                // Wait for a connection
                s = serverSocket.accept();
                // The property is in seconds; the default 10 gives a 10000 ms read timeout.
                s.setSoTimeout(1000 * props.getIntProperty(PROP_REQUEST_TIMEOUT));
            }
            catch (IOException e)
            {
                log("Exception in accept()", e);
                s = null;
            }

            // Create the handler and start it up
            if (s != null)
            {
                try
                {
                    Runnable r = createHandler(this, s);
                    new Thread(r).start();
                }
                catch (HttpException e)
                {
                    log(e);
                    try { HttpResponse.sendError(s.getOutputStream(), e.getStatusCode(), e.getReasonPhrase()); }
                    catch (IOException ex) { /* ignore */ }
                }
                catch (Throwable t)
                {
                    // Catch-all in case anything else goes wrong
                    log(t);
                    try { HttpResponse.sendError(s.getOutputStream(), 500, "Internal Server Error"); }
                    catch (IOException ex) { /* ignore */ }
                }
            }
        }
    }

    /**
     * Set up the log file, if specified.
     * Otherwise, log to standard output.
     */
    protected void openLog(boolean append)
    {
        String logFileName = props.getProperty(PROP_LOG_FILE);
        if (logFileName != null)
        {
            try
            {
                logFile = AbsoluteFile.create(logFileName);
                logFileName = logFile.getAbsolutePath();
                logWriter = new PrintWriter(new FileOutputStream(logFileName, append), true);
            }
            catch (IOException e)
            {
                String s = "Could not open log file '" + logFileName + "' for writing.";
                System.err.println(s);
                logWriter = new PrintWriter(System.out, true);
                logFile = null;
            }
        }
        else
        {
            logWriter = new PrintWriter(System.out, true);
            logFile = null;
        }
    }

    /**
     * Open a new transfer log file, if specified.
     * If the transfer log file is the same as the log file,
     * then the log file's PrintWriter is used.
     */
    protected void openTransferLog(boolean append)
    {
        // Get the name of the original log file, if any
        String logFileName = null;
        if (logFile != null)
        {
            logFileName = logFile.getAbsolutePath();
        }

        // Now see what we have for the transfer file;
        // If nothing was specified, then use the log file.
        String transferLogFileName = props.getProperty(PROP_TRANSFER_LOG);
        if (transferLogFileName != null && transferLogFileName.equals("-") == false)
        {
            transferLogFile = AbsoluteFile.create(transferLogFileName);
            transferLogFileName = transferLogFile.getAbsolutePath();
        }

        // If we've got a transfer log file name that's different than the log file,
        // set up the transfer log file; if that fails, fall back to the log file's
        // PrintWriter.  If the names are the same, share the log file's PrintWriter.
        if (transferLogFileName != null && transferLogFileName.equals(logFileName) == false &&
            (transferLogFileName.equals("-") == false || transferLogFileName != null))
        {
            // "-" sends the transfer log to standard output, and a null transferLogFile keeps gc
            // from rotating it.
            if (transferLogFileName.equals("-"))
            {
                transferLogWriter = new PrintWriter(System.out, true);
                transferLogFile = null;
            }
            else try
            {
                transferLogWriter = new PrintWriter(new FileOutputStream(transferLogFileName, append), true);
            }
            catch (IOException e)
            {
                String s = "Could not open transfer log file '" + transferLogFileName + "' for writing.";
                System.err.println(s);
                // When its file cannot be opened, the transfer log falls back to the general log
                // and is then rotated with it.
                transferLogWriter = logWriter;
                transferLogFile = logFile;
            }
        }
        else
        {
            transferLogWriter = logWriter;
            transferLogFile = logFile;
        }
    }

    /**
     * Write a line to the transfer log.
     * If there is no transfer log writer, does nothing.
     */
    public void logTransfer(String line)
    {
        if (transferLogWriter != null)
        {
            // Locking the writer keeps lines from interleaving across handler threads.
            synchronized(transferLogWriter)
            {
                transferLogWriter.println(line);
            }
        }
    }

    /**
     * Instantiate and initialize the specified handler.
     * The handler supports the Runnable interface,
     * so it can be started by simply creating a Thread using it.
     * Derived classes can override this method to instantiate
     * servers with different handlers.
     */
    protected HttpServerHandler createHandler(HttpServer server,
                                              Socket socket)
        throws HttpException
    {
        return new HttpServerHandler(server, socket);
    }

    /**
     * Increment the handler counter.
     */
    protected synchronized void addHandler()
    {
        ++handlerCount;
    }

    /**
     * Remove a completed handler from the counter.
     * If the handler count would go to zero and it's been awhile
     * since the last garbage collection, do gc.
     */
    protected synchronized void removeHandler()
    {
        --handlerCount;
        // Rotation and System.gc run only when no handler is active and at least MIN_GC_TIME (30
        // s) has passed.
        if (handlerCount == 0 && getTimeSinceLastGC() > MIN_GC_TIME)
        {
            gc();
        }
        // Wakes run(), which waits while handlerCount >= maxHandlers.
        notifyAll();
    }

    /**
     * Return time in milliseconds since the last GC.
     */
    protected synchronized long getTimeSinceLastGC()
    {
        return System.currentTimeMillis() - lastGCTime;
    }

    /**
     * Do garbage collection.  Also check log lengths and rollover as needed.
     */
    protected synchronized void gc()
    {
        // Check the size of the log file
        if (logFile != null)
        {
            // Synchronize use of logWriter while the log file is reopened.
            synchronized(logWriter)
            {
                if (isLogOversized(logFile))
                {
                    boolean sharedWithTransferLog = transferLogWriter == logWriter;
                    logWriter.close();
                    try
                    {
                        // Mail before reopening, because openLog(false) truncates the file and its
                        // contents would be lost.
                        if (isMailingOversizedLogs())
                            mailLog(logFile);
                        openLog(false);    // don't append
                    }
                    catch (IOException e)
                    {
                        // Reopen even when mailing fails so logging continues; log(e) must come
                        // after, since the old writer is already closed.
                        openLog(false);    // don't append
                        log(e);
                    }
                    if (sharedWithTransferLog)
                    {
                        transferLogWriter = logWriter;
                        transferLogFile = logFile;
                    }
                }
            }
        }

        // Check the size of the transferlog file
        if (transferLogFile != null && transferLogFile != logFile)
        {
            // Synchronize use of transferLogWriter while the transferlog
            // file is reopened.
            synchronized(transferLogWriter)
            {
                if (isLogOversized(transferLogFile))
                {
                    transferLogWriter.close();
                    if (isMailingOversizedLogs())
                    {
                        try { mailLog(transferLogFile); }
                        catch (IOException e) { log(e); }
                    }
                    openTransferLog(false);    // don't append
                }
            }
        }

        // Now that we're done with buffers, collect the others
        System.gc();

        lastGCTime = System.currentTimeMillis();
    }

    /**
     * Run through the servlet properties file looking for servlets.
     * Servlets marked to be preloaded are loaded now
     * (i.e., call getNamedDispatcher).
     * Also set up mappings that link URLs to Servlets.
     */
    protected void processServletProperties()
    {
        Enumeration e = servletProperties.keys();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            String val = getServletProperty(key);
            if (val == null)
                continue;
            if (key.endsWith(PRELOAD))
            {
                // Preloading creates and initializes the servlet now, instead of on its first
                // request.
                if (Boolean.valueOf(val).booleanValue())
                {
                    String servletName = key.substring(0, key.length() - PRELOAD.length());
                    getNamedDispatcher(servletName);
                }
            }
            else if (key.endsWith(MAPPING))
            {
                String servletName = key.substring(0, key.length() - MAPPING.length());
                if (val.startsWith("/") && val.endsWith("/*"))
                {
                    val = val.substring(0, val.length() - 2);
                    prefixServletMappings.put(val, servletName);
                }
                else if (val.startsWith("*."))
                {
                    val = val.substring(2);
                    extensionServletMappings.put(val, servletName);
                }
                else if (val.startsWith("/"))
                {
                    if (val.length() == 1)
                    {
                        defaultServletName = servletName;
                    }
                    exactServletMappings.put(val, servletName);
                }
                else
                {
                    log("Invalid servlet mapping: " + key + "=" + val);
                }
            }
        }

        // Make sure we've got a default servlet name
        if (defaultServletName == null)
        {
            defaultServletName = DEFAULT_SERVLET_NAME;
        }
    }

    /**
     * Get the servlet path and servlet name corresponding to the
     * specified pathname.  The servlet path is set in result[0],
     * and the servlet name is set in result[1].
     */
    protected void getServletPathAndName(String pathname, String[] result)
    {
        String path = "/";
        String name = defaultServletName;

        if (exactServletMappings.containsKey(pathname))
        {
            path = pathname;
            name = (String)exactServletMappings.get(pathname);
        }
        else if (prefixServletMappings.containsKey(pathname))
        {
            path = pathname;
            name = (String)prefixServletMappings.get(pathname);
        }
        else
        {
            // Longest prefix on a directory boundary wins. With prefixes "/a" and "/a/b", "/a/b/c"
            // resolves to "/a/b".
            int maxlen = 0;
            String servletPath;
            Enumeration e = prefixServletMappings.keys();
            while (e.hasMoreElements())
            {
                servletPath = (String)e.nextElement();
                if (pathname.startsWith(servletPath))
                {
                    // See if it's a directory boundary.
                    // Path mappings only match on directory boundaries.
                    // E.g., mapping /docs does NOT match /document.html.
                    if (pathname.charAt(servletPath.length()) == '/')
                    {
                        if (servletPath.length() > maxlen)
                        {
                            path = servletPath;
                            name = (String)prefixServletMappings.get(servletPath);
                            maxlen = servletPath.length();
                        }
                    }
                }
            }

            // Check extensions
            if (maxlen == 0)
            {
                String ext;
                int index = pathname.lastIndexOf('.');
                if (index > -1)
                {
                    ext = pathname.substring(index + 1);
                    if (extensionServletMappings.containsKey(ext))
                    {
                        path = pathname;
                        name = (String)extensionServletMappings.get(ext);
                    }
                }
            }
        }

        result[0] = path;
        // A "<name>.name" entry in the servlet properties renames the resolved servlet; otherwise
        // the mapped name is used as is.
        result[1] = servletProperties.getProperty(name + ".name", name);
    }

    /**
     * Match the specific pattern against the URL.
     * Match handles the following wildcard:
     *
     * <pre>
     * 1. *
     * </pre>
     *
     * Matches any sequence of characters in a URL.
     */
    protected static boolean matchURL(String pattern, String url)
    {
        if (pattern.length() == 0)
        {
            return (url.length() == 0);
        }
        else if (pattern.indexOf('*') < 0)
        {
            return url.equals(pattern);
        }
        else
        {
            int index;
            int u=0;
            StringTokenizer t = new StringTokenizer(pattern, "*");
            String token = "";
            if (pattern.startsWith("*") == false)
            {
                token = t.nextToken();
                if (url.startsWith(token) == false)
                {
                    return false;
                }
                if (t.hasMoreTokens() == false)
                {
                    return true;
                }
                u += token.length();
            }
            while (t.hasMoreTokens())
            {
                token = t.nextToken();
                // A remaining token cannot match once the cursor has reached the end of the url.
                if (u >= url.length())
                {
                    return false;
                }
                index = url.indexOf(token, u);
                if  (index < 0)
                {
                    return false;
                }
                u = index + token.length();
            }
            // Tokens are matched at their first occurrence, so a pattern with no trailing '*' must
            // still end with its last token: "*.gif" accepts "a.gif.x.gif".
            return pattern.endsWith("*") || url.endsWith(token);
        }
    }

    /**
     * Create a servlet from the specified name.
     */
    protected Servlet getServletFromName(String name)
    {
        // Instantiate the servlet from the given code
        String code = getServletProperty(name + CODE, name);
        Class c = null;
        try { c = Class.forName(code); }
        catch (ClassNotFoundException e)
        {
            log("Class '" + code + "' not found.");
            return null;
        }

        // Make sure it's a servlet
        if (servletClass == null)
            servletClass = classForName("javax.servlet.Servlet");
        if (servletClass.isAssignableFrom(c) == false)
        {
            log(code + " is not a Servlet.");
            return null;
        }

        // Create the servlet
        Servlet servlet = null;
        try { servlet = (Servlet)c.newInstance(); }
        catch (Exception e)
        {
            log("Could not instantiate Servlet " + code);
            return null;
        }

        // Prepare the init arguments to send
        String initArgs = getServletProperty(name + INIT_ARGS);
        ServletConfig config = new ServletConfig(this, initArgs, name);

        // Init the servlet and save it on success
        try { servlet.init(config); }
        catch (Exception e)
        {
            log("Error initializing Servlet " + code);
            log(e);
            // A servlet whose init fails is discarded and null is returned, so no dispatcher is
            // cached for it.
            servlet = null;
        }

        return servlet;
    }

    /**
     * Find the content type for the specified filename.
     */
    public static String getContentTypeFor(String filename)
    {
        String contentType = "text/plain";
        int index = filename.lastIndexOf('.');
        if (index != -1)
        {
            // The extension keeps its dot to match keys like ".html"; "a.tar.gz" gives ".gz". The
            // lookup is case-sensitive, and no dot or an unknown extension gives text/plain.
            String ext = filename.substring(index);
            String val = (String)extToMimeType.get(ext);
            if (val != null)
                contentType = val;
        }
        return contentType;
    }

    /**
     * Has the given log file grown beyond the allowed size?
     */
    protected boolean isLogOversized(File log)
    {
        boolean oversized = false;
        // File.length is in bytes, so by default rotation starts past 10000 bytes.
        if (log != null && log.length() > props.getIntProperty(PROP_MAX_LOG_SIZE, DEFAULT_MAX_LOG_SIZE))
        {
            oversized = true;
        }
        return oversized;
    }

    /**
     * E-Mail the given log.
     */
    protected void mailLog(File log) throws IOException
    {
        // To and From are set once; Subject is overwritten on each call.
        if (mailHeaders == null)
        {
            mailHeaders = new Hashtable();
            mailHeaders.put("To", props.get(PROP_MAIL_TO));
            if (props.get(PROP_MAIL_FROM) != null)
                mailHeaders.put("From", props.get(PROP_MAIL_FROM));
        }
        mailHeaders.put("Subject", serverName + " " + log.getName());
        try
        {
            Mailer.send(mailHeaders, log);
        }
        catch (MalformedURLException e)
        {
            // After a malformed address, removing PROP_MAIL_TO makes isMailingOversizedLogs false,
            // so no further mail is tried.
            props.remove(PROP_MAIL_TO);
            throw e;
        }
    }

    /**
     * Output a banner for identification.
     */
    public void banner(boolean sendToLog)
    {
        // The lock keeps the banner lines together; log() takes the same monitor again, which Java
        // allows.
        synchronized (logWriter)
        {
            log(SERVER_INFO);
            log(COPYRIGHT);
            logWriter.println();

            // Output the properties, if required
            if (sendToLog)
            {
                props.list(logWriter);
            }
        }
    }

    /**
     * Output the command-line usage.
     */
    public static void help()
    {
        System.out.println(SERVER_INFO);
        System.out.println(COPYRIGHT);
        System.out.println();
        System.out.println("HttpServer [-(h|v)] [properties_file]");
    }

    /**
     * Construct the server properties.
     * @return The Properties to use for the server.
     */
    public static Properties getProperties(String[] args)
    {
        // See what else is specified on the command line
        boolean showhelp = false;
        boolean verbose = false;
        String propFile = null;
        // Chained to defaultProps, so keys missing from the file fall back to the static defaults.
        Properties props = new Properties(defaultProps);
        // Accepted forms: no args, "-h", "-v", a file, or "-v file"; anything else prints usage.
        if (args.length > 2)
        {
            showhelp = true;
        }
        else if (args.length == 1)
        {
            if ("-h".equals(args[0]))
                showhelp = true;
            else if ("-v".equals(args[0]))
                verbose = true;
            else
                propFile = args[0];
        }
        else if (args.length == 2)
        {
            propFile = args[1];
            if ("-v".equals(args[0]))
            {
                verbose = true;
            }
            else
            {
                showhelp = true;
            }
        }

        // See if we should just show usage
        if (showhelp)
        {
            help();
            // A null return tells main not to start the server.
            return null;
        }

        // Load the properties.
        // If property file not specified, use defaults.
        if (propFile != null)
        {
            // If the file is specified, read the properties.
            // If anything goes wrong, just use the defaults.
            try
            {
                File propertyFile = AbsoluteFile.create(propFile);
                props.load(new FileInputStream(propertyFile));
            }
            catch (IOException e)
            {
                System.err.print("Error reading property file '");
                System.err.print(propFile);
                System.err.println("'.  Using defaults.");
            }
        }

        // If they specified verbose on the command line, force verbose output.
        if (verbose)
        {
            // Set after loading, so -v overrides the file.
            props.put(PROP_VERBOSE, "true");
        }

        // Make sure some properties that refer to filenames are absolute
        reconcilePathProperty(props, PROP_MIME_TYPES_FILE);
        reconcilePathProperty(props, PROP_DOC_ROOT);
        reconcilePathProperty(props, PROP_SERVLET_PROPS);

        // Load the MIME types
        String mimeTypesFile = props.getProperty(PROP_MIME_TYPES_FILE);
        if (mimeTypesFile != null)
        {
            try
            {
                // File entries are added to the static table and override the built-in defaults;
                // keys need the leading dot.
                extToMimeType.load(new FileInputStream(mimeTypesFile));
            }
            catch (IOException e)
            {
                System.err.print("Error reading MIME types file '");
                System.err.print(mimeTypesFile);
                System.err.println("'.  Using defaults.");
            }
        }

        return props;
    }

    /**
     * If the given property exists and refers to a relative filename,
     * make it into an absolute filename.
     */
    public static void reconcilePathProperty(Properties props, String key)
    {
        String v = props.getProperty(key);
        if (v == null)
            return;
        File f = AbsoluteFile.create(v);
        props.put(key, f.getAbsolutePath());
    }

    /**
     * Really start the server.
     */
    public static void main(String[] args)
    {
        Properties props = getProperties(args);
        if (props != null)
        {
            try
            {
                HttpServer server = new HttpServer(props);
                new Thread(server).start();
            }
            catch (IOException e)
            {
                System.err.println("Could not start server.  (" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Return the buffer size to use for client IO.
     */
    protected int getBufferSize()
    {
        return props.getIntProperty(PROP_BUFFER_SIZE);
    }

    /**
     * Return the document root directory to use for file requests.
     */
    protected String getDocRoot()
    {
        return props.getProperty(PROP_DOC_ROOT);
    }

    /**
     * Whether large log files should be mailed to someone.
     */
    protected boolean isMailingOversizedLogs()
    {
        return (props.getProperty(PROP_MAIL_TO) != null);
    }

    /**
     * Whether stack traces of exceptions are logged.
     */
    protected boolean isStackTraceEnabled()
    {
        return props.getBooleanProperty(PROP_STACK_TRACE);
    }

    /**
     * What type of session tracking to do: cookie, URL, or none.
     */
    protected int getSessionType()
    {
        String name = props.getProperty(PROP_SESSION_TYPE);
        // Only "Cookie" and "URL" are listed, so "none", unknown or missing values all give
        // SESSION_TYPE_NONE (2).
        for (int i = 0; i < SESSION_TYPES.length; ++i)
        {
            if (SESSION_TYPES[i].equalsIgnoreCase(name))
                return i;
        }
        return SESSION_TYPE_NONE;
    }

    /**
     * Name for session cookies/URLs.
     */
    protected String getSessionName()
    {
        return props.getProperty(PROP_SESSION_NAME);
    }

    /**
     * Timeout for sessions, in seconds.
     */
    protected int getSessionTimeout()
    {
        return props.getIntProperty(PROP_SESSION_TIMEOUT);
    }

    /**
     * Get the specifed property from the servlet properties file.
     */
    protected String getServletProperty(String name)
    {
        return servletProperties.getProperty(name);
    }

    /**
     * Get the specifed property from the servlet properties file,
     * or 'defaultValue' if it's not there.
     */
    protected String getServletProperty(String name, String defaultValue)
    {
        String s = servletProperties.getProperty(name);
        if (s == null)
            s = defaultValue;
        return s;
    }

    //*********************************************************************
    // The following comes from ServletContext

    public Object getAttribute(String s)
    {
        return attributes.get(s);
    }
    public Enumeration getAttributeNames()
    {
        return attributes.keys();
    }
    public ServletContext getContext(String s)
    {
        return null;
    }
    public String getInitParameter(String s)
    {
        return (String)servletContextInitParams.get(s);
    }
    public Enumeration getInitParameterNames()
    {
        return servletContextInitParams.keys();
    }
    public int getMajorVersion()
    {
        return JSDK_MAJOR_VERSION;
    }

    public String getMimeType(String file)
    {
        return HttpServer.getContentTypeFor(file);
    }

    public int getMinorVersion()
    {
        return JSDK_MINOR_VERSION;
    }

    public String getRealPath(String s)
    {
        StringBuffer buf = new StringBuffer(getDocRoot());
        // Any ".." segment yields null, whether split on '/' or '\'; "a/../b" is refused but "..x"
        // is allowed.
        if (s == null || hasParentSegment(s))
        {
            return null;
        }
        // With docRoot "/docs", both "x.html" and "/x.html" give "/docs/x.html".
        if (s.startsWith("/") == false)
        {
            buf.append("/");
        }
        buf.append(s);
        return buf.toString();
    }

    /**
     * Whether the given path contains a ".." segment.
     */
    private static boolean hasParentSegment(String path)
    {
        StringTokenizer t = new StringTokenizer(path, "/\\");
        while (t.hasMoreTokens())
        {
            if ("..".equals(t.nextToken()))
                return true;
        }
        return false;
    }

    public RequestDispatcher getRequestDispatcher(String s)
    {
        // Extract the query string, if any
        String qs = null;
        // Only the first '?' splits the query string, so later '?' characters stay in the query.
        int index = s.indexOf('?');
        if (index != -1)
        {
            qs = s.substring(index + 1);
            s = s.substring(0, index);
        }

        // Get the servlet path and servlet name
        String[] result = new String[2];
        getServletPathAndName(s, result);

        // Get the named dispatcher
        NamedRequestDispatcher nrd = (NamedRequestDispatcher)getNamedDispatcher(result[1]);
        if (nrd == null)
            return null;

        // Now get the pathInfo part
        String pathInfo = null;
        // pathInfo is what follows the servlet path: prefix "/app" and "/app/x/y" give "/x/y";
        // exact and extension matches leave it null.
        int len = result[0].length();
        if (len < s.length())
        {
            pathInfo = s.substring(len);
        }

        // Finally create a PathRequestDispatcher
        return new PathRequestDispatcher(nrd, s, result[0], pathInfo, qs);
    }

    /**
     * Get a named request dispatcher.
     * If the servlet name wasn't previously connected to a servlet,
     * this method establishes the connection if the servlet can be
     * created from its name.
     */
    public RequestDispatcher getNamedDispatcher(String name)
    {
        NamedRequestDispatcher nrd = null;

        synchronized(namedDispatchers)
        {
            // Lookup and creation share one lock, so each name gets at most one instance and one
            // init() even under concurrent requests. A failed creation is not stored, so the next
            // call tries again.
            nrd = (NamedRequestDispatcher)namedDispatchers.get(name);
            if (nrd == null)
            {
                // Need a new servlet
                Servlet servlet = getServletFromName(name);
                if (servlet != null)
                {
                    nrd = new NamedRequestDispatcher(name, servlet);
                    namedDispatchers.put(name, nrd);
                }
            }
        }
        return nrd;
    }
    public URL getResource(String s)
        throws MalformedURLException
    {
        return null;
    }
    public InputStream getResourceAsStream(String s)
    {
        s = getRealPath(s);
        if (s == null)
        {
            return null;
        }
        File f = new File(s);
        if (f.exists() && f.canRead() && f.isDirectory() == false)
        {
            long len = f.length();
            // Empty files also yield null. The caller owns the returned stream and must close it.
            if (f.exists() == false || f.canRead() == false || len == 0)
            {
                return null;
            }
            FileInputStream inStream = null;
            try
            {
                inStream = new FileInputStream(f);
            }
            catch (FileNotFoundException e)
            { /* ignore */ }

            return inStream;
        }
        return null;
    }
    public String getServerInfo()
    {
        return SERVER_INFO;
    }

    public Servlet getServlet(String s)
    {
        return null;
    }
    public Enumeration getServletNames()
    {
        return new Vector(0).elements();
    }
    public Enumeration getServlets()
    {
        return new Vector(0).elements();
    }

    public void log(Exception e, String msg)
    {
        log(msg, e);
    }

    public void log(String msg)
    {
        // Null or empty messages are dropped.
        if (msg != null && msg.length() > 0)
        {
            synchronized (logWriter)
            {
                logWriter.println(msg);
            }
        }
    }

    public void log(String msg, Throwable t)
    {
        // Held across both calls so the message and its trace are not interleaved with other
        // threads.
        synchronized (logWriter)
        {
            log(msg);
            if (isStackTraceEnabled())
            {
                t.printStackTrace(logWriter);
            }
            else
            {
                log(t.toString());
            }
        }
    }

    public void log(Throwable t)
    {
        // Produces lines like "java.io.IOException: message".
        log(t.getClass().getName() + ": " + t.getMessage(), t);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    // The following comes from ServletContext
    //*********************************************************************

    static Class servletClass;
    static Class classForName(String className)
    {
        try { return Class.forName(className); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

    /**
     * Set default properties.  These properties can be overridden
     * by the properties file.
     */
    static
    {
        // Runs at class load, before getProperties chains a new Properties to these defaults.
        defaultProps.put(PROP_BUFFER_SIZE, String.valueOf(DEFAULT_BUFFER_SIZE));
        defaultProps.put(PROP_DOC_ROOT, DEFAULT_DOC_ROOT);
        defaultProps.put(PROP_MAX_HANDLERS, String.valueOf(DEFAULT_MAX_HANDLERS));
        defaultProps.put(PROP_REQUEST_TIMEOUT, String.valueOf(DEFAULT_REQUEST_TIMEOUT));
        defaultProps.put(PROP_STACK_TRACE, String.valueOf(DEFAULT_STACK_TRACE));
        defaultProps.put(PROP_PORT, String.valueOf(DEFAULT_PORT));
        defaultProps.put(PROP_SERVLET_PROPS, DEFAULT_SERVLET_PROPS);
        defaultProps.put(PROP_SESSION_TYPE, String.valueOf(DEFAULT_SESSION_TYPE));
        defaultProps.put(PROP_SESSION_NAME, DEFAULT_SESSION_NAME);
        defaultProps.put(PROP_SESSION_TIMEOUT, String.valueOf(DEFAULT_SESSION_TIMEOUT));
    }

    /**
     * Makes default mappings from file extensions to MIME-types by
     * initializing the extToMimeType Properties object before the server
     * is constructed, so the defaults can be overridden with
     * the MIME types file read in getProperties().
     * @see #getProperties
     */
    static
    {
        extToMimeType = new java.util.Properties();
        extToMimeType.put(".class", "application/octet-stream");
        extToMimeType.put(".css", "text/css");
        extToMimeType.put(".htm", "text/html");
        extToMimeType.put(".html", "text/html");
        extToMimeType.put(".gif", "image/gif");
        extToMimeType.put(".gz", "application/octet-stream");
        extToMimeType.put(".jar", "application/octet-stream");
        extToMimeType.put(".jpg", "image/jpeg");
        extToMimeType.put(".jpeg", "image/jpeg");
        extToMimeType.put(".js", "application/x-javascript");
        extToMimeType.put(".tini", "application/octet-stream");
        extToMimeType.put(".wml", "text/vnd.wap.wml");
        extToMimeType.put(".zip", "application/octet-stream");
    }
}
