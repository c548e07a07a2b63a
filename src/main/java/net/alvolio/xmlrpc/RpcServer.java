package net.alvolio.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;

import uk.co.wilson.net.MinMLSocketServer;
import uk.co.wilson.net.http.MinMLHTTPServer;

/**
 * Implementation of a XMLRPC calls via HTTP POST.
 */
public class RpcServer extends MinMLHTTPServer implements Runnable {

    // register a dispatcher for taking ownership of all the
    // calls we want to process here, unless there is an override
    // to processPost.
    protected Dispatcher dispatcher;

    // profile: no
    protected static final boolean profile = false;
    // debug: no
    protected static final boolean debug = false;


    // Mask
    public static final byte[] contentTypeXML = "Content-Type: text/xml\r\n".getBytes();
    public static final byte[] contentLength = "Content-Length: ".getBytes();
    protected static final byte[] keepConnection = "Connection: Keep-Alive\r\n".getBytes();

	/*
	 * Constructor parms are to used to control the worker threads.
	 * @param minWorkers The initial number of workers to use
	 * @param maxWorkers The maximum number of workers
	 * @param maxIdle A worker will die if it idles this many milliseconds
	 * @param maxQueueDepth If a request waits for more than this many milliseconds it is extrememly likely that the client 
	 * will have timed out/given up so it is pointless processing it.
	 * @param maxRequestsPerWorker Normally (0) unlimited. If a server has a memory leak this can be used to kill a thread (and
	 * so relase the memory) after a prescribed number of requests
	 */
	public RpcServer(ServerSocket listenSocket, int minWorkers, int maxWorkers, int maxIdle, int maxQueueDepth, int maxRequestsPerWorker) {
		// init() runs after the superclass is built. Subclasses override it to install a different
		// dispatcher before serving starts.
		super(listenSocket, minWorkers, maxWorkers, maxIdle, maxQueueDepth, maxRequestsPerWorker);
		init();
	}

    /**
     * Serve until shutDown().
     */
    public void run() {
        start();
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    // this is here so that we can create a subclass to override.
    protected class RpcWorker extends HTTPWorker
    {
        public RpcWorker()
        {
            super();
        }

		/* Here is where you overriede and make your own processPost
		 * method. Then to get your subclass running, override makeNewWorker()
		 * to return making your Worker. ;-) For a drop in rpc server, we've done that
		 * bit already (RpcServer) ;)
		 */
		protected void processPost(InputStream is, OutputStream os, String strUri, String strVersion)
        throws Exception
		{
			Reader reader;
            StringBuffer sbInput;
            StringBuffer sbOutput;
            // The body is read until end of stream; Content-Length is not consulted.
            char[] bufTest = new char[250];
            int read = -1;
            int nWaited = 0;

			// Decodes using the platform default charset.
			reader  = new InputStreamReader(is);
            sbInput = new StringBuffer(1024);
            while (true)
            {
                // get a chunk
                read = reader.read(bufTest, 0, bufTest.length);

                // did it succeed?
                if (read > 0)
                    sbInput.append(bufTest, 0, read);

                // give it a little room to breathe
                try
                {
                    // Every chunk sleeps 5 ms. After 4000 chunks (20000 ms of sleep, at most
                    // 1,000,000 chars) the read is abandoned with IOException.
                    if ((nWaited += 5) > 20000)
                        throw new IOException();
                    Thread.sleep (5);
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }

                // check for end of data
                if (read < 0)
                    break;
            }

            // Send it off to the dispatcher.
            sbOutput = dispatcher.executePost(strUri, sbInput);
            // Encoded in the platform default charset. The Content-Length written below counts
            // these bytes.
            byte[] byOutput = sbOutput.toString().getBytes();

            // post the header
            os.write(strVersion.getBytes());
            // The status line echoes the client's HTTP version string.
            os.write(okMessage);
            os.write(contentTypeXML);
            // Keep-alive is always advertised.
            os.write(keepConnection);
            os.write(contentLength);
            os.write( Integer.toString(byOutput.length).getBytes() );
            os.write(endOfLine);
            os.write(endOfLine);

            // Write out the buffer to the output stream.
            os.write(byOutput);
            os.flush();
		}

    }

    /**
     * Override to supply a preconfigured dispatcher.
     */
    protected void init() {
		this.dispatcher = new Dispatcher();
	}

    /**
     * Called for each worker. Override it together with RpcWorker to change how posts are
     * processed.
     */
    protected MinMLSocketServer.Worker makeNewWorker()
	{
		return new RpcWorker();
	}

	/*----------------------------------------------------------------*/
	// protecteds
	/*----------------------------------------------------------------*/
	protected void setDispatcher(Dispatcher dispatcher) { this.dispatcher = dispatcher; }


}
