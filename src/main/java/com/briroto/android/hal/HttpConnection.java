/*
 * HTTP connection contract: setters for the URL, redirect following, headers, cookies and output
 * mode; connect and close; and readers for status, content length, headers, cookies and the body
 * as text or bytes. writeBody takes an explicit byte count.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>HttpConnection</code> provides an HTTP connection object.
 */
public interface HttpConnection extends GCommon
{
    public int getResponseCode();

    public int getContentLength();

    public void setUrl(String url);

    public void setFollowRedirects(boolean follow);

    public void setHeader(String header);

    public void setDoOutput(boolean output);

    public String getHeader(String name);

    public void setCookie(String name, String value);

    public void writeBody(byte [] body, int bytesLen);

    public void addHeader(String name, String value);

    public String readResponseText();

    public byte [] readResponseBytes();

    public boolean isConnected();

    public void connect();

    public void close();

    public String getCookie(String key);
}
