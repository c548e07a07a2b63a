package com.obvofen.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class Mailer
 */
public class Mailer
{
    /**
     * Both the copy buffer and the output buffer use this size.
     */
    public final static int BUFFER_SIZE = 512;
    /**
     * Every header is written as "Name: value" followed by CRLF; one more CRLF after the last
     * header ends the header block.
     */
    public final static byte[] HEADER_SEPARATOR = {':', ' '};
    public final static byte[] CRLF = {'\r', '\n'};
    
    public final static String HEADER_FROM     = "From";
    public final static String HEADER_TO       = "To";
    public final static String HEADER_CC       = "Cc";
    public final static String HEADER_BCC      = "Bcc";
    public final static String HEADER_SUBJECT  = "Subject";
    public final static String HEADER_DATE     = "Date";
    
	/**
	 * Sends the contents of the specified file as an email with the
	 * specified headers (recipient contained in headers.)
	 * Note: there are no checks whether or not this is a valid file.
	 * @param headers Headers in a hashtable.
	 * @param file File whose contents will be included in email message.
	 */
	public static void send(Hashtable headers, File file) throws IOException
	{
		//Invoke full send method.
		send(headers, new FileInputStream(file));
	}
	/**
	 * Sends the contents of the specified input stream as an email with the
	 * specified headers (recipient contained in headers.)
	 * Note: Upon return the input stream will be closed.
	 * @param headers Headers in a hashtable.
	 * @param inputStream Input stream providing the contents to be included in the email message.
	 */
	public static void send(Hashtable headers, InputStream inputStream) throws IOException
	{
        //Send the headers.
        OutputStream out = new BufferedOutputStream(Mailer.send(headers), BUFFER_SIZE);
        //Send the contents.
        int bytesRead;
        // Copies the body bytes unchanged; the input stream is closed before the output, and
        // neither is closed if a write throws.
        byte[] buffer = new byte[BUFFER_SIZE];
        while((bytesRead=inputStream.read(buffer))!=-1)
            out.write(buffer, 0, bytesRead);
        //Close the streams.
        inputStream.close();
        out.close();
	}
	/**
	 * Sends an email to the specified recipient with the specified headers.
	 * @param headers Headers in a hashtable.
	 */
	public static OutputStream send(Hashtable headers) throws IOException
	{
        //Open a connection to the specified recipient.
        URL recipientURL;
        try
        {
            // With no "To" header the cast gives null, which the URL constructor rejects with
            // NullPointerException; that is reported as a MalformedURLException.
            recipientURL = new URL("mailto", null, (String)headers.get(HEADER_TO));
        }
        catch(NullPointerException nullPointer)
        {
            throw new MalformedURLException("No recipient specified.");
        }
        // Sending depends on the mailto URL handler of the running Java platform.
        URLConnection urlConnection = recipientURL.openConnection();
        urlConnection.setDoOutput(true);
        //Connect to the recipient.
        urlConnection.connect();
        //Get the output stream.
        OutputStream out = urlConnection.getOutputStream();
        //Send the headers.
        Enumeration headerNames = headers.keys();
        // The "To" value is carried in the URL, so only the other headers are written, in the
        // Hashtable's order.
        while(headerNames.hasMoreElements())
        {
            String headerName = (String)headerNames.nextElement();
            //Don't include the recipient in the headers.
            if( !HEADER_TO.equals(headerName))
            {
                // Both name and value are turned into bytes with the platform default charset.
                byte[] headerNameBytes = headerName.getBytes();
                // Every header value has to be a String, or this cast fails.
                byte[] headerValueBytes = ((String)headers.get(headerName)).getBytes();
                out.write(headerNameBytes);
                out.write(HEADER_SEPARATOR);
                out.write(headerValueBytes);
                out.write(CRLF);
            }
        }
        // Blank line between the headers and the body; the caller writes the body to the returned
        // stream and closes it.
        out.write(CRLF);
        return out;
	}
}
