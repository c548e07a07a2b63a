/*
 * Test servlet whose plain-text output lets HttpServerTest check its name, the MSG init parameter,
 * the servlet path and path info, a per-session counter and the q parameter; its inclure parameter
 * exercises request dispatcher includes.
 */
package com.obvofen.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Test servlet: shows its name, init parameter, paths, a session counter, the parameter q, and includes the path inclure. */
public class EchoServlet extends HttpServlet {
    /**
     * Static, so it gathers the names of every instance initialized in this JVM; the test reads it
     * to see which servlets were preloaded.
     */
    static Vector inits = new Vector();

    public void init() {
        inits.add(getServletName());
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        res.setContentType("text/plain");
        String session = "";
        if (req.getParameter("session") != null) {
            HttpSession s = req.getSession(true);
            Integer n = (Integer) s.getAttribute("n");
            // The counter starts at 1 and rises by one for each request in the same session.
            n = new Integer(n == null ? 1 : n.intValue() + 1);
            s.setAttribute("n", n);
            session = "n=" + n + " url=" + res.encodeURL("/echo");
        }
        PrintWriter out = res.getWriter();
        out.println("name=" + getServletName() + " MSG=" + getInitParameter("MSG"));
        out.println("servletPath=" + req.getServletPath() + " pathInfo=" + req.getPathInfo());
        // Without the session parameter this prints an empty line, which the expected bodies in
        // the test include.
        out.println(session);
        if (req.getParameter("q") != null)
            out.println("q=" + req.getParameter("q"));
        // An included call sees the include request_uri attribute set and does not include again;
        // the outer call then prints fin after the included output.
        if (req.getParameter("inclure") != null && req.getAttribute("javax.servlet.include.request_uri") == null) {
            req.getRequestDispatcher(req.getParameter("inclure")).include(req, res);
            out.println("fin");
        }
    }
}
