/*
 * Serves one accepted connection on its own thread. run creates the request and response objects,
 * parses the request, and hands it to the dispatcher named by the request's servlet name.
 * HttpException, ServletException and any other Exception are turned into an error response. The
 * server's handler count is raised before processing and lowered in finally, and the response,
 * request and socket are closed in that order.
 */
package com.obvofen.http;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

public class HttpServerHandler implements HttpStatusCodes,
                                          HttpReasonPhrases,
                                          HttpMethods,
                                          Runnable
{
  private HttpServer server;
  private Socket socket;
  private HttpRequest req;
  private HttpResponse res;

  /* Shared instance, reused to avoid repeated calls of Throwable.fillInStackTrace(). */
  protected static HttpException notFoundHttpException;

  protected HttpServerHandler(HttpServer server, Socket socket)
    throws HttpException
  {
    this.server = server;
    this.socket = socket;
  }

  /**
   * Returns false after logging and closing the socket, which makes run return before addHandler,
   * so the handler count stays balanced.
   */
  protected boolean init()
  {
    try
    {
      req = new HttpRequest(server, socket);
      res = new HttpResponse(server, req, socket);
    }
    catch (Exception e)
    {
      server.log(e);

      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException somethingsWrong) {}
      }

      return false;
    }
    return true;
  }

  public final void run()
  {
    // Allow sub-classes to add their own initialization.
    if (!init())
    {
      return;
    }

    try
    {
      server.addHandler();

      req.parseRequest();

      // Process the HTTP request.
      String servletName = req.getServletName();
      RequestDispatcher rd = server.getNamedDispatcher(servletName);
      if (rd != null)
      {
        rd.forward(req, res);
        // The dispatcher now owns the response. Clearing the field makes closeConnection skip
        // closing it.
        res = null;
      }
      else
      {
        if (notFoundHttpException == null)
        {
          notFoundHttpException = new HttpException(404, "Not Found");
        }
        throw notFoundHttpException;
      }
    }
    catch (HttpException e)
    {
      server.log(e);
      res.sendError(e.getStatusCode(), e.getReasonPhrase());
    }
    catch (ServletException e)
    {
      // An HttpException wrapped as the root cause keeps its own status. Any other cause becomes a
      // 500.
      Throwable t = e.getRootCause();
      if (t instanceof HttpException)
      {
        HttpException he = (HttpException) t;
        server.log(he);
        res.sendError(he.getStatusCode(), he.getReasonPhrase());
      }
      else
      {
        server.log(e);
        res.sendError(500, "Internal Server Error");
      }
    }
    catch (Exception e)
    {
      server.log(e);
      res.sendError(500, "Internal Server Error");
    }
    finally
    {
      closeConnection();

      server.removeHandler();
    }
  }

  protected void closeConnection()
  {
    if (res != null)
    {
      try
      {
        res.close();
      }
      catch (IOException ignored) {}
    }
    if (req != null)
    {
      try
      {
        req.close();
      }
      catch (IOException ignored) {}
    }
    if (socket != null)
    {
      try
      {
        socket.close();
      }
      catch (IOException ignored) {}
    }
  }
}
