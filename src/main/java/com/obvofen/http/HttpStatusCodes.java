package com.obvofen.http;

/**
 * Marker interface implemented by the server classes.
 */
public interface HttpStatusCodes
{
}
