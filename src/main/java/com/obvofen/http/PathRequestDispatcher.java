package com.obvofen.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Class PathRequestDispatcher
 */
public class PathRequestDispatcher implements RequestDispatcher
{

    /**
     * Members
     */
    //The dispatcher to use to forward or include requests.
    protected NamedRequestDispatcher namedDispatcher;
    //The request path, with the query string appended if there is one.
    protected String requestPath;
    //The value to put into the request's REQUEST_URI.
    protected String requestURI;
    //The value to put into the request's SERVLET_PATH.
    protected String servletPath;
    //The value to put into the request's PATH_INFO.
    protected String pathInfo;
    //The value to put into the request's QUERY_STRING.
    protected String queryString;
    //The 'parsed' query string.
    protected Hashtable queryParameters;

    /**
     * Names of the request attributes set while including.
     */
    public static final String  INCLUDE_REQUEST_URI      = "javax.servlet.include.request_uri";
    public static final String  INCLUDE_CONTEXT_PATH     = "javax.servlet.include.context_path";
    public static final String  INCLUDE_SERVLET_PATH     = "javax.servlet.include.servlet_path";
    public static final String  INCLUDE_PATH_INFO        = "javax.servlet.include.path_info";
    public static final String  INCLUDE_QUERY_STRING     = "javax.servlet.include.query_string";

    /**
     * Constructor
     * @param namedRequestDispatcher RequestDispatcher for servlet with servlet path equal to servletPath.
     * @param requestPath Servlet path + path info (used as the request URI).
     * @param servletPath Servlet path.
     * @param pathInfo Path info.
     * @param queryString Query string, null if none.
     */
    protected PathRequestDispatcher(NamedRequestDispatcher namedRequestDispatcher, String requestPath, String servletPath, String pathInfo, String queryString)
    {
        // The target servlet is reached only through this named dispatcher; this class supplies
        // just the path values it should see.
        namedDispatcher = namedRequestDispatcher;
        this.requestPath = requestPath;
        // The request URI keeps the bare path, while requestPath below gains "?query"; for "/a/b"
        // and "x=1" they end up "/a/b" and "/a/b?x=1".
        this.requestURI = requestPath;
        this.servletPath = servletPath;
        this.pathInfo = pathInfo;
        // With no query string, queryString and queryParameters stay null, and push and pop then
        // do nothing.
        if( queryString != null ) {
            this.requestPath = this.requestPath.concat("?".concat(queryString));
            this.queryString = queryString;
            // Parsed once here, so every forward or include pushes the same parameter set.
            this.queryParameters = HttpUtils.parseQueryString(queryString);
        }
    }
    /**
     * Forwards a request to the target servlet.
     * The request's path properties are replaced by those of the target while it runs,
     * the target's query parameters are pushed onto the request, and everything is
     * restored afterwards.
     * @param request the client's request 
     * @param response the servlet's response 
     */
    public void forward(ServletRequest request, ServletResponse response) throws IOException, ServletException
    {
        // Only works on this package's HttpRequest; any other ServletRequest throws
        // ClassCastException before anything is changed.
        HttpRequest httpRequest = (HttpRequest)request;
        //Save and replace the values of request's path properties that will be passed to the target request.
        String  savedRequestPath = httpRequest.requestPath;
        // All six values are saved before any is overwritten, so the finally block can put back
        // the caller's view exactly.
        String  savedRequestURI = httpRequest.requestURI;
        String  savedServletPath = httpRequest.servletPathAndName[0];
        String  savedServletName = httpRequest.servletPathAndName[1];
        String  savedPathInfo = httpRequest.pathInfo;
        String  savedQueryString = httpRequest.queryString;
        httpRequest.requestPath = requestPath;
        httpRequest.requestURI = requestURI;
        httpRequest.servletPathAndName[0] = servletPath;
        httpRequest.servletPathAndName[1] = namedDispatcher.getName();
        httpRequest.pathInfo = pathInfo;
        httpRequest.queryString = queryString;
        
        //Push query parameters onto request.
        pushQueryParameters(httpRequest);
        // Parameters are pushed just before this try, so the finally block always pops what was
        // pushed, even when the target throws.
        try {
            namedDispatcher.forward(request, response);
        } finally {
            httpRequest.requestPath = savedRequestPath;
            httpRequest.requestURI = savedRequestURI;
            httpRequest.servletPathAndName[0] = savedServletPath;
            httpRequest.servletPathAndName[1] =savedServletName;
            httpRequest.pathInfo = savedPathInfo;
            httpRequest.queryString = savedQueryString;
            // Popping one entry per key of queryParameters assumes the request stacks parameters,
            // so the caller's own values come back.
            popQueryParameters(httpRequest);
        }
    }
    /**
     * Includes the output of the target servlet in the response.
     * The include attributes of the request are set for the target while it runs and restored afterwards.
     * @param request a ServletRequest object that contains the client's request 
     * @param response a ServletResponse object that contains the servlet's response 
     */
    public void include(ServletRequest request, ServletResponse response) throws IOException, ServletException
    {
        // Include leaves the request's path fields alone and only sets the include attributes.
        HttpRequest httpRequest = (HttpRequest)request;
        
        //Save the values of the request's appropiate include attributes.
        String  savedRequestURI = (String)httpRequest.getAttribute(INCLUDE_REQUEST_URI);
        // A nested include may already have set these, so they are saved and restored and not
        // simply cleared.
        String  savedContextPath = (String)httpRequest.getAttribute(INCLUDE_CONTEXT_PATH);
        String  savedServletPath = (String)httpRequest.getAttribute(INCLUDE_SERVLET_PATH);
        String  savedPathInfo = (String)httpRequest.getAttribute(INCLUDE_PATH_INFO);
        String  savedQueryString = (String)httpRequest.getAttribute(INCLUDE_QUERY_STRING);

        //Set the target request's include attributes.
        httpRequest.setAttribute(INCLUDE_REQUEST_URI, requestURI);
        // The context path is always reported as "/" to the included servlet.
        httpRequest.setAttribute(INCLUDE_CONTEXT_PATH, "/");
        httpRequest.setAttribute(INCLUDE_SERVLET_PATH, servletPath);
        httpRequest.setAttribute(INCLUDE_PATH_INFO, pathInfo);
        httpRequest.setAttribute(INCLUDE_QUERY_STRING, queryString);

        //Push query parameters onto include request.
        pushQueryParameters(httpRequest);

        // The target runs through the named dispatcher's include, which keeps the includer's output
        // and leaves the response open; the include view comes from the attributes set above.
        try {
            namedDispatcher.include(request, response);
        } finally {
            //Restore included request's original attribute values.
            httpRequest.setAttribute(INCLUDE_REQUEST_URI, savedRequestURI);
            // Restoring a value that was null hands null to setAttribute; how that is treated
            // depends on HttpRequest.
            httpRequest.setAttribute(INCLUDE_CONTEXT_PATH, savedContextPath );
            httpRequest.setAttribute(INCLUDE_SERVLET_PATH, savedServletPath);
            httpRequest.setAttribute(INCLUDE_PATH_INFO, savedPathInfo);
            httpRequest.setAttribute(INCLUDE_QUERY_STRING, savedQueryString);
            
            //Pop query parameters off request.
            popQueryParameters(httpRequest);
        }
    }
    /**
     * Push query parameters onto the request.
     * @param httpRequest The request to have new parameters pushed onto.
     */
    protected void pushQueryParameters(HttpRequest httpRequest)
    {
        // Null means the dispatcher had no query string.
        if( queryParameters != null)
        {
            Enumeration keys = queryParameters.keys();
            while(keys.hasMoreElements())
            {
                String  key = (String)keys.nextElement();
                // HttpUtils gives each key an array of values; the first is pushed, once, so it must
                // stay in step with popQueryParameters, one pop per push.
                httpRequest.pushParameter(key, ((String[])queryParameters.get(key))[0]);
            }
        }
    }
    /**
     * Pops all the query parameters from a request.
     * @param httpRequest The request to have its parameters popped.
     */
    protected void popQueryParameters(HttpRequest httpRequest)
    {
        // Walks the same Hashtable as the push, so the keys and their number match what was
        // pushed.
        if( queryParameters != null)
        {
            Enumeration keys = queryParameters.keys();
            while(keys.hasMoreElements())
            {
                String  key = (String)keys.nextElement();
                httpRequest.popParameter(key);
            }
        }
    }
}
