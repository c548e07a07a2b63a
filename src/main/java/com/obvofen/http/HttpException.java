package com.obvofen.http;

/**
 * An error that is answered with an HTTP status code and reason phrase.
 */
public class HttpException extends Exception
{
    private int statusCode;
    private String reasonPhrase;

    public HttpException(int statusCode, String reasonPhrase)
    {
        // The message reads e.g. "404 Not Found".
        super(statusCode + " " + reasonPhrase);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getReasonPhrase()
    {
        return reasonPhrase;
    }
}
