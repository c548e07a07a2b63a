package com.obvofen.http;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;

public class NamedRequestDispatcher implements RequestDispatcher
{
  protected String name;
  protected Servlet servlet;

  protected NamedRequestDispatcher(String name, Servlet servlet)
  {
    this.name = name;
    this.servlet = servlet;
  }

  protected String getName()
  {
    return name;
  }

  /**
   * Forward resets any buffered headers, runs the servlet, and then closes the response. The
   * caller must not use the response afterwards.
   */
  public void forward(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    if (!(response instanceof HttpResponse))
    {
      throw new IllegalArgumentException();
    }

    HttpResponse r = (HttpResponse) response;
    if (r.isCommitted())
    {
      throw new IllegalStateException("Response already committed.");
    }

    response.reset();

    // Invoke the Servlet specified by the Servlet Path.
    invokeServlet(request, response);

    // Close the response once the servlet has finished.
    r.close();
  }

  public void include(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    if (!(response instanceof HttpResponse))
    {
      throw new IllegalArgumentException();
    }

    // Get current "including" state.
    HttpResponse r = (HttpResponse) response;
    // The previous flag is restored rather than cleared, so nested includes keep the outer
    // include's restrictions.
    boolean including = r.isIncluding();

    // Set "including".
    r.setIncluding(true);
    try
    {
      // While including, status, header and cookie changes are ignored.
      invokeServlet(request, response);
    }
    finally
    {
      // Return to previous "including".
      r.setIncluding(including);
    }
  }

  protected void invokeServlet(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    // Allow only one service call at a time for SingleThreadModel servlets.
    if (servlet instanceof SingleThreadModel)
    {
      // Locking on the servlet instance serializes its service calls across every request that
      // uses it.
      synchronized (servlet)
      {
        servlet.service(request, response);
      }
    }
    else
    {
      servlet.service(request, response);
    }
  }
}
