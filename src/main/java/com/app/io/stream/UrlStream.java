package com.app.io.stream;

import com.app.encoding.ParsedUrl;
import com.app.encoding.UrlConnection;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An open input stream together with the URL it was opened from. Resource URLs are read from the
 * class path; others (files, http) through UrlConnection.
 */
public final class UrlStream {
  public final ParsedUrl url;
  public final InputStream stream;
  /** Character encoding of the content when the source names one, else null. */
  public final String encoding;

  private UrlStream(ParsedUrl url, InputStream stream, String encoding) {
    this.url = url;
    this.stream = stream;
    this.encoding = encoding;
  }

  /**
   * @throws IOException if the URL cannot be read, or an http server answers other than 200
   */
  public static UrlStream open(ParsedUrl url) throws IOException {
    if (url.isResource()) {
      InputStream stream = UrlStream.class.getResourceAsStream(url.getPath());
      if (stream == null) {
        throw new IOException("resource not found: " + url.getPath());
      }
      return new UrlStream(url, stream, null);
    }
    UrlConnection connection = new UrlConnection(url.toString(), null, false, true);
    InputStream stream = connection.getInputStream();
    if (connection.isHttp() && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      int status = connection.getResponseCode();
      connection.close();
      throw new IOException("HTTP response code: " + status + " for " + url);
    }
    return new UrlStream(url, stream, null);
  }
}
