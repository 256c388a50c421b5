/*
 * Receives an ANXHTTPRequest's response with its tag, or a failure with the tag.
 */
package com.solvivik.wettertv;

public interface ANXHTTPRequestListener
{
   public abstract void ANXHTTPRequestFinished(String response, int tag);
   public abstract void ANXHTTPRequestFailed(int tag);
}
