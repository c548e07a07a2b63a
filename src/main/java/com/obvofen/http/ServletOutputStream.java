/*
 * Adapts a plain OutputStream to javax.servlet.ServletOutputStream by forwarding each write, flush
 * and close to the wrapped stream, so closing it closes that stream as well.
 */
package com.obvofen.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The response body stream handed out by HttpResponse.getOutputStream.
 */
public class ServletOutputStream extends javax.servlet.ServletOutputStream
{
    private OutputStream out;

    public ServletOutputStream(OutputStream out)
    {
        this.out = out;
    }

    public void write(int b) throws IOException
    {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        // Forwarding the bulk write avoids the inherited byte-by-byte loop.
        out.write(b, off, len);
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
