/*
 * Serves static files: doGet maps the request URI to a path under the servlet context's document
 * root and answers 404 when no readable regular file is there. Otherwise it streams the file with
 * a MIME type looked up from the file name and its length as Content-Length.
 */
package com.obvofen.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet used when no mapping matches: sends the file of the doc root
 * named by the request path, or 404.
 */
public class DefaultServlet extends HttpServlet
{
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        ServletContext context = getServletContext();
        // getRealPath refuses any ".." segment.
        String path = context.getRealPath(request.getRequestURI());
        File f = (path == null) ? null : new File(path);
        // A directory such as /sub is not a file, so it gets 404 like a missing path.
        if (f == null || !f.isFile() || !f.canRead())
        {
            response.sendError(404, "Not Found");
            return;
        }

        response.setContentType(context.getMimeType(f.getName()));
        response.setContentLength((int)f.length());
        OutputStream out = response.getOutputStream();
        FileInputStream in = new FileInputStream(f);
        try
        {
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        // The file stream is closed even if a write fails; the response stream is only flushed
        // here, not closed.
        out.flush();
    }
}
