/*
 * Turns a download id into an HTTP body stream. It asks the server for a URL, then opens a GET
 * connection, resuming from a byte offset when the id carries one. open sends a download request
 * with this object as its listener and waits on its own monitor. onResultReceived or
 * onRequestError runs on another thread, sets url or finished, and wakes it. Once the URL is
 * known, open connects, checks the status and keeps the stream for read. close releases the stream
 * and connection, and open must succeed before read is called.
 */
package se.pridatra.android.client.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.app.download.protocol.Connection;
import com.app.download.protocol.ProtocolException;

import se.pridatra.android.client.util.cpu.AdUnits;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

public final class HttpStream implements Connection, ResponseListener {
    private InputStream inputStream;

    private HttpURLConnection connection;

    private String url;

    /**
     * Set when waiting ends without a usable URL: bad id, error callback, null result, timeout or
     * interrupt. Once it is set, both callbacks ignore anything that arrives later.
     */
    private boolean finished;

    /**
     * Text for the IOException thrown by open; when it is null, a default message is used instead.
     */
    private String errorMessage;

    /**
     * Status of the last response, or -1 before a response and after close; getStatus returns it.
     */
    private int responseCode;

    // Byte offset to resume the download from
    private int position;

    public void open(String imageId, int loadType) throws IOException {
        String region = null; // To disable warning
        int imageSize = 0; // To disable warning
        // The id is read as region, a slash, a size before the next dot, and an optional "!"
        // offset. For example "eu/1200.png!4096" gives region "eu", imageSize 1200 and position
        // 4096. A slash at index 0 counts as absent.
        int imageIndexStart = imageId.indexOf("/");
        if (imageIndexStart > 0) {
            region = imageId.substring(0, imageIndexStart);
            int imageSizeStart = imageId.indexOf(".", imageIndexStart + 1);
            if (imageSizeStart > 0) {
                try {
                    imageSize = Integer.parseInt(imageId.substring(imageIndexStart + 1, imageSizeStart));
                } catch (NumberFormatException nfe) {
                    // A non-numeric size leaves 0, which the check below treats as invalid, so no
                    // request is sent.
                    imageSize = 0; // Error
                }
                int imageIndexEnd = imageId.indexOf("!", imageSizeStart + 1);
                if (imageIndexEnd > 0) {
                    try {
                        position = Integer.parseInt(imageId.substring(imageIndexEnd + 1));
                        AppServices.logger.log("Position in getURL: " + position);
                    } catch (NumberFormatException nfe) {
                        AppServices.logger.log("NumberformatException: " + nfe.getMessage());
                        position = 0; // Error
                    }
                }
            } else {
                imageIndexStart = 0; // Mark invalid
            }
        } else {
            imageIndexStart = 0; // Mark invalid
        }

        ServerRequest request = null;
        // Without a valid region and a positive size, finished is set at once, so the wait loop is
        // skipped and open throws the default message.
        if (imageIndexStart > 0 && imageSize > 0) {
            request = ServerRequest.createDownloadRequest(0, region, imageSize, this);
        } else {
            finished = true;
        }

        long timeStarted = System.currentTimeMillis();
        synchronized (this) {
            // Wakes every 5 s to check the total wait. After 20 s it gives up and cancels the
            // request. The loop also ends when onResultReceived or onRequestError sets url or finished.
            while (url == null && !finished) {
                try {
                    wait(5000);
                    long timeNow = System.currentTimeMillis();
                    if (timeNow - timeStarted > 20000) {
                        // Timeout
                        request.cancel();
                        finished = true;
                        errorMessage = Utils.getString(931);
                    }
                } catch (InterruptedException ie) {
                    request.cancel();
                    finished = true;
                    errorMessage = Utils.getString(932);
                    // Restores the interrupt flag that wait cleared, so callers further up still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }

            if (finished) {
                throw new IOException(errorMessage != null ? errorMessage : Utils.getString(884));
            }
        }
        // Starting at -1 means the finally block below closes everything if any step before
        // getResponseCode throws.
        responseCode = -1;
        try {
            try {
                AppServices.logger.log("URL from Server: " + url + " connection: 0");
                connection = (HttpURLConnection) (new URL(url)).openConnection();
            } catch (IOException in) {
                if (AdUnits.debug) {
                    // Keep the cause in debug builds
                    throw new IOException(Utils.getString(884), in);
                } else {
                    throw new IOException(Utils.getString(884));
                }
            } catch (Exception e) {
                AppServices.logger.log("Exception:" + e.getMessage());
                throw new IOException(Utils.getString(884));
            }

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", "Contoso WisePilot");

            // Asks only for the rest of the file; with position 4096 the header is "bytes=4096-".
            if (position > 0) {
                connection.setRequestProperty("Range", "bytes=" + position + "-");
            }

            responseCode = connection.getResponseCode();
            // 206 is accepted only when a range was requested. A 200 is always accepted, even on a
            // resume where the server sends the whole body.
            if (responseCode != HttpURLConnection.HTTP_OK && !(position > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL)) {
                AppServices.logger.log("HTTP connect error: " + responseCode + " current: 0");
                throw new ProtocolException(url, responseCode, Utils.getString(884));
            }
            try {
                inputStream = connection.getInputStream();
            } catch (IOException in) {
                throw new IOException(Utils.getString(884));
            }
        } finally {
            // On every failure path (wrong status or no stream) the connection is released, so a
            // failed open leaves nothing open.
            if ((responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) || inputStream == null) {
                close();
            }
        }
    }

    @Override
    public void onResultReceived(ServerRequest request, int requestId, Object extra) {
        synchronized (this) {
            if (!finished) {
                // The request's extra is taken as the URL; a null URL ends the wait as a failure.
                url = (String) extra;
                if (url == null) {
                    finished = true;
                }
                // Wakes the thread blocked in open so it can re-check url and finished.
                notify();
            }
        }
    }

    @Override
    public void onRequestError(ServerRequest request, int requestId, byte errorCode, Object extra) {
        synchronized (this) {
            // Ignores an error that arrives after a timeout, an interrupt or an earlier result.
            if (!finished) {
                finished = true;
                errorMessage = Utils.errorMessage(errorCode, extra);
                notify();
            }
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int bytesRead;
        try {
            // Fills up to the whole buffer and, like InputStream, returns -1 at the end of the
            // stream.
            bytesRead = inputStream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            if (AdUnits.debug) {
                // For debugging
                throw new IOException(Utils.getString(932), e);
            } else {
                throw new IOException(Utils.getString(932));
            }
        }

        return bytesRead;
    }

    @Override
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ioe) {
                // Ignore close errors
            }
            inputStream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        // Reset so getStatus reports -1 once the connection is gone.
        responseCode = -1;
    }

    @Override
    public String getHeaderField(String name) {
        return connection != null ? connection.getHeaderField(name) : null;
    }

    @Override
    public int getStatus() {
        return responseCode;
    }
    
}
