/*
 * Opens either an HTTP connection or a local file behind one interface, chosen by whether the URL
 * starts with "http". For HTTP, parameters become a query string on GET, or a form-encoded body
 * written during construction on POST. For anything else, the URL is turned into a File through a
 * URI. The input stream is opened on the first request and then reused, and close releases both
 * the stream and the connection.
 */
package com.app.encoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class UrlConnection {

    private HttpURLConnection connection;
    private File file;
    private InputStream stream = null;

    private UrlConnection() {
    }

    public UrlConnection(String absolutePathOrUrl, String parameters,
            boolean post, boolean useCache) throws IOException {
        // The test ignores case and matches any "http" prefix, so https URLs take this branch too.
        boolean isHttp = absolutePathOrUrl.toLowerCase().startsWith("http");
        if (isHttp) {
            boolean addParameters = !post && parameters != null
                    && parameters.length() > 0;
            String url = addParameters ? absolutePathOrUrl + "?" + parameters
                    : absolutePathOrUrl;
            HttpURLConnection conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            if (!useCache) {
                conn.setRequestProperty("Cache-Control", "no-cache");
            }
            if (post) {
                if (parameters != null && parameters.length() > 0) {
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The body is written while constructing. parameters must be non-null on POST,
                // since getBytes is called on it, which encodes it in the default charset.
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(parameters.getBytes());
                outputStream.close();
            }
            this.connection = conn;
            this.file = null;
        } else {
            try {
                // new File(URI) accepts only absolute file: URIs. Any other URI makes it throw
                // IllegalArgumentException, which is not caught here.
                this.file = new File(new URI(absolutePathOrUrl));
                this.connection = null;
            } catch (URISyntaxException e) {
                throw new IOException("Can't create URI");
            }
        }
    }

    public final InputStream getInputStream() throws IOException {
        if (stream == null) {
            // Opened once and kept, so repeated calls return the same stream, including any bytes
            // already consumed.
            stream = isHttp() ? connection.getInputStream()
                    : new FileInputStream(file);
        }
        return stream;
    }

    public final int getResponseCode() throws IOException {
        // Files report 0. Likewise, getHeaderDate gives 0 for files and Long.MAX_VALUE when an
        // HTTP header is missing or cannot be parsed.
        return isHttp() ? connection.getResponseCode() : 0;
    }

    public final long getHeaderDate(String key) {
        return isHttp() ? connection.getHeaderFieldDate(key, Long.MAX_VALUE)
                : 0;
    }

    public final boolean isHttp() {
        return connection != null;
    }

    public final void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
        if (connection != null) {
            connection.disconnect();
        }
    }
}
