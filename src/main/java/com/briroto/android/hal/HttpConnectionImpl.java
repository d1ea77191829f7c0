package com.briroto.android.hal;

import android.os.Build;

import com.briroto.android.net.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

class HttpConnectionImpl implements HttpConnection
{
    static {
        //  Before Froyo, disable the pooled connections.
        try {
            // Build.VERSION.SDK is a string; parse errors are ignored and keep-alive stays at its
            // default.
            int sdkversion = Integer.parseInt(Build.VERSION.SDK);
            if (sdkversion < Build.VERSION_CODES.FROYO)
                System.setProperty("http.keepAlive", "false");
        } catch (Throwable t) { }
    }

    public HttpConnectionImpl()
    {

    }

    @Override
    public void setUrl(String url)
    {
        // open a briroto http connection
        try
        {
            Logger.log(1, "URL: \"" + url + "\"");
            URL u = new URL(url);
            // Any failure leaves m_c null, and every later call then does nothing or returns a
            // default value.
            m_c = (HttpURLConnection)u.openConnection();
            if (m_c != null)
            {
                // Both timeouts are 90 seconds.
                m_c.setConnectTimeout(90000);
                m_c.setReadTimeout(90000);

                configureSsl(u, m_c);

                m_c.setAllowUserInteraction(false);
            }
        }
        catch (Throwable t)
        {
            m_c = null;
        }

        if (m_c == null)
        {
            String strNullUrl = "Failed to open URL: \"" + url + "\"";
            Logger.log(5, strNullUrl);
        }
    }

    @Override
    public void setFollowRedirects(boolean follow)
    {
        if (m_c != null)
        {
            m_c.setInstanceFollowRedirects(follow);
        }
    }

    @Override
    public void setDoOutput(boolean postReq)
    {
        if (m_c != null)
        {
            m_c.setDoOutput(postReq);
        }
    }

    @Override
    public void addHeader(String key, String value)
    {
        if (m_c != null)
        {
            m_c.setRequestProperty(key, value);
        }
    }

    @Override
    public void setCookie(String name, String value)
    {
        //  Not supported here.
        PhoneUtil.notImplemented();
    }

    /**
     * Despite the name, this sets the request body to the UTF-8 bytes of the string; null clears
     * the body.
     */
    @Override
    public void setHeader(String auth)
    {
        m_body = null;
        m_length = 0;

        // a non-null string is the payload
        // to send to the service
        if (auth != null)
        {
            try
            {
                //  Save the UTF-8 bytes for writing.
                m_body = auth.getBytes("UTF-8");
                m_length = m_body.length;
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
    }

    @Override
    public void writeBody(byte[] body, int length)
    {
        // The array is kept as is, not copied, and only the first length bytes are sent.
        m_body = body;
        m_length = length;
    }

    @Override
    public boolean isConnected()
    {
        // Reports whether output mode is enabled, not whether the socket is open.
        return (m_c != null) ? m_c.getDoOutput() : false;
    }

    @Override
    public void connect()
    {
        java.io.OutputStream os = null;
        if (m_c != null)
        {
            StackTraces.capture(null);

            // A request without a body is not sent here; the connection opens when the response is
            // read.
            if (m_length > 0)
            {
                try
                {
                    if (m_c != null)
                    {
                        // A fixed length must be set before getOutputStream(), and it must match
                        // the bytes written.
                        m_c.setFixedLengthStreamingMode(m_length);
                    }
                    os = openOutputStream();
                    if (os != null)
                    {
                        os.write(m_body, 0, m_length);
                        os.flush();
                    }
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
                finally
                {
                    if (os != null)
                    {
                        try
                        {
                            os.close();
                        }
                        catch (Throwable t2)
                        {
                            Logger.logThrowable(t2, false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getResponseCode()
    {
        int rc = 0;
        Throwable error = null;

        if (m_c != null)
        {
            try
            {
                rc = m_c.getResponseCode();
            }
            catch (Throwable t)
            {
                error = t;
                try
                {
                    // Used when getResponseCode() throws; the first token of the status header is
                    // taken as the code.
                    String statusLine = m_c.getHeaderField("status");
                    if (!PhoneUtil.isEmpty(statusLine))
                    {
                        // Use the first token of the status header as the code.
                        Vector responseTokens = PhoneUtil.split(statusLine, ' ');
                        int code = PhoneUtil.parseInt((String) responseTokens.elementAt(0));
                        if (code > 0)
                        {
                            return code;
                        }
                    }
                }
                catch (Throwable t2)
                {
                    Logger.logThrowable(t2, false);
                }
            }
        }

        if (error != null)
        {
            // An IOException with this exact message is reported as 401.
            if (error.getClass().equals(java.io.IOException.class) && PhoneUtil.stringsMatch(error.getMessage(), "Received authentication challenge is null"))
            {
                rc = 401;
            }
            else
            {
                Logger.log(4, "BrirotoHttpConnection.getResponseCode() threw " + error.getMessage());
            }
        }

        return rc;
    }

    @Override
    public String getHeader(String key)
    {
        String value = null;
        if (m_c != null)
        {
            try
            {
                value = m_c.getHeaderField(key);
            }
            catch (Throwable t)
            {
            }
        }

        return value;
    }

    @Override
    public String getCookie(String name)
    {
        //  Not supported here.
        PhoneUtil.notImplemented();
        return null;
    }

    @Override
    public String readResponseText()
    {
        String result = null;

        //  Check if the content has been loaded.
        if (m_responseText != null)
        {
            result = m_responseText;
        }
        else
        {
            byte[] bytes = readResponseBytes();
            if (bytes != null)
            {
                //  Loaded.  Convert to string.
                m_responseText = new String(bytes);
                result = m_responseText;
            }
        }

        return result;
    }

    /**
     * Returns the response content, reading it on first use.
     *
     */
    @Override
    public byte[] readResponseBytes()
    {
        // The response is read at most once, even when that read failed; after a failure this
        // keeps returning null.
        if (! m_isContentLoaded)
        {
            readResponse();
        }
        return m_responseBytes;
    }

    @Override
    public int getContentLength()
    {
        // Reading the length also reads the whole body.
        int contentLength = 0;
        try
        {
            // prefer the length of the loaded response
            byte[] bytes = readResponseBytes();
            if (bytes != null)
            {
                contentLength = bytes.length;
            }
            else if (m_c != null)
            {
                // fall back to the reported length
                contentLength = m_c.getContentLength();
            }
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
        }

        // share results
        return contentLength;
    }

    @Override
    public void close()
    {
        if (m_c != null)
        {
            try
            {
                m_c.disconnect();
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
            m_c = null;
        }
    }

    //////////////////////////////////////////////////////////////////
    //////////////////////// Helper methods //////////////////////////
    //////////////////////////////////////////////////////////////////
    public OutputStream openOutputStream()
    {
        OutputStream stream = null;
        if (m_c != null)
        {
            try
            {
                stream = m_c.getOutputStream();
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return stream;
    }

    private InputStream openInputStream()
    {
        InputStream stream = null;
        if (m_c != null)
        {
            try
            {
                stream = m_c.getInputStream();
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
                stream = null;
            }

            // try to get error stream
            if (stream == null)
            {
                Logger.log(4, "Failed to get input stream.  Attempting to get error stream.");
                try
                {
                    stream = m_c.getErrorStream();
                    Logger.log(4, "Error stream: " + ((stream == null) ? "null" : "not null"));
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
            }

            // if the HTTP content encoding is gzip, wrap it gzip read stream
            try
            {
                String encoding = m_c.getHeaderField("Content-Encoding");
                if (!PhoneUtil.isEmpty(encoding) && (encoding.equalsIgnoreCase("gzip")))
                    stream = new GZIPInputStream(stream);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return stream;
    }

    private boolean readResponse()
    {
        boolean result = false;
        boolean loaded = false;
        java.io.InputStream is = null;

        if ((m_c != null) && (! m_isContentLoaded))
        {
            // Set before reading, so a failed read is never retried.
            m_isContentLoaded = true;

            try
            {
                // check response size
                int contentLength = m_c.getContentLength();
                Logger.log(1, "Response content-length: " + contentLength);

                // check if there is any content
                if (contentLength != 0)
                {
                    // try to get input stream
                    is = openInputStream();
                    if (is != null)
                    {
                        // read response off the wire.
                        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();

                        // attempt to find a buffer large enough to read the response
                        final int MinCopyBuf = 1024;
                        final int MaxCopyBuf = 8 * 1024;
                        // Example: a length of 600 gives a buffer of 1200 bytes; a length of
                        // 100000 is capped at 8192.
                        final int buflen = (contentLength <= 512) ? MinCopyBuf : Math.min(MaxCopyBuf, contentLength * 2);
                        byte[] buf = new byte[buflen];

                        // copy the response..
                        for (;;)
                        {
                            int len = is.read(buf, 0, buf.length);
                            if (len >= 0)
                                os.write(buf, 0, len);
                            else break;
                        }

                        // share results
                        Logger.log(1, "Response bytes read: " + os.size());
                        m_responseBytes = os.toByteArray();
                        loaded = true;
                    }
                }
                else
                {
                    // nothing to read
                    loaded = true;
                }
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
            finally
            {
                // free resources, if any
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (Throwable t2)
                    {
                        Logger.logThrowable(t2, false);
                    }
                }
            }

            // report whether the content was read
            result = loaded;
        }

        return result;
    }

    public static void configureSsl(URL url, HttpURLConnection connection)
    {
        //  Check if we are using a secure connection.
        if (url.getProtocol().equalsIgnoreCase("https"))
        {
            //  Use a more forgiving set of verification rules.
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setHostnameVerifier(new BrowserCompatHostnameVerifier());
        }
    }

    private byte[] m_body;
    private int m_length;
    private HttpURLConnection m_c = null;
    private byte[] m_responseBytes = null;
    private String m_responseText = null;
    private boolean m_isContentLoaded;
}
