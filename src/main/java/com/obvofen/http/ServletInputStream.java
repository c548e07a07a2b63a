/*
 * Adapts a plain InputStream to javax.servlet.ServletInputStream by forwarding read, available and
 * close to the wrapped stream, so closing it closes that stream too.
 */
package com.obvofen.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The request body stream handed out by HttpRequest.getInputStream.
 */
public class ServletInputStream extends javax.servlet.ServletInputStream
{
    private InputStream in;

    public ServletInputStream(InputStream in)
    {
        this.in = in;
    }

    public int read() throws IOException
    {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // Forwarding the bulk read avoids the inherited byte-by-byte loop.
        return in.read(b, off, len);
    }

    public int available() throws IOException
    {
        return in.available();
    }

    public void close() throws IOException
    {
        in.close();
    }
}
