package net.alvolio.xmlrpc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Bridging class for connecting a XMLRPC service to a Servlet.
 *
 */
public class RpcServlet extends HttpServlet {

    // register a dispatcher for taking ownership of all the
    // calls we want to process here, unless there is an override
    // to doPost.
    protected Dispatcher dispatcher;
    /**
     * Counts only posts whose response was produced. Failed reads are not counted.
     */
    protected long nCallCounter;

    private static final boolean debug = false;
    private static final boolean profile = false;

    /**
     * top level get: nothing more than sees if this RPC service
     * is up and alive.

     * @param request servlet request object
     * @param response servlet response object
     */
     public void doGet (HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException {
         response.setContentType("text/html");
         PrintWriter out = response.getWriter();
         out.println("<h1>RPC Server Stats</h1>");
         out.println("<p>Calls executed: "+Long.toString(nCallCounter)+"</p>");
     	out.close();
    }

    /**
	* process a method call (post). This executes the method
	* through the dispatcher and returns the response buffer.
	*
	* @param request - servlet request
	* @param response - servlet's response
	*/
    public void doPost (HttpServletRequest request, HttpServletResponse response)
    throws ServletException {

        StringBuffer xmlrpcRequest;
        StringBuffer xmlrpcResponse;
        PrintWriter out = null;

        try {
            xmlrpcRequest = readRequest(request);
			// The path is always "/", so methods never see the request URI.
			xmlrpcResponse = dispatcher.executePost("/", xmlrpcRequest);
            // One servlet instance serves concurrent requests, so the increment is locked.
            synchronized (this) {
                nCallCounter++;
            }

            response.setContentType("text/xml");
			// The +1 is for the "\n" written after the response body.
			response.setContentLength(xmlrpcResponse.toString().getBytes().length + 1);
            out = response.getWriter();
            out.write(xmlrpcResponse.toString());
            out.write("\n");
            out.flush();

            out.close();
        }
		catch (IOException e) {
			// out is null when the failure happened before getWriter(). Then the error is only
			// logged.
			if (null != out){
				// send back an error message.
				out.write("imagine a useful message here");
				out.flush();
			}
			// need an error handler here.
			System.out.println("Post failed:" + e.toString());
		}
    }

    /** Initialize global variables
     *
     * @param config servlet configuration
     *
     * @exception ServletException
     */
    public void init(ServletConfig config)
    throws ServletException {
        super.init(config);
        // Starts with an empty dispatcher. Methods must be registered after this runs.
        dispatcher = new Dispatcher();
        nCallCounter = 0;
    }

    /**
     * Read the xmlrpc http request body and return the content
     * of the fragment.
     *
     * @param request - Servlet request object
     *
     * @return StringBuffer with the request body
     *
     */
     protected StringBuffer readRequest(HttpServletRequest request)
    throws IOException {

        Reader inputreader = request.getReader();
        StringBuffer xmlrpcRequest = new StringBuffer(1024);
        char[] pulldata = new char[1024];
        int nRead;
        // read the whole body, keeping only the characters actually read
        while ((nRead = inputreader.read(pulldata)) > 0) {
            xmlrpcRequest.append(pulldata, 0, nRead);
        }

        return xmlrpcRequest;
    }
}
