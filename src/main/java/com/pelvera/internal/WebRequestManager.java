package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the framework's HTTP requests on a pool of background threads, sized by the config, and
 * hands each result to its callback on the service thread.
 */
class WebRequestManager {
    private static final String TAG = "WebRequestManager";

    private final ThreadPoolExecutor mExecutor;

    private static class SingletonHolder {
        static WebRequestManager INSTANCE = new WebRequestManager();

        private SingletonHolder() {
        }
    }

    public static WebRequestManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    WebRequestManager() {
        ConfigManager config = ConfigManager.getInstance();
        mExecutor = new ThreadPoolExecutor(config.maximumWebRequestThreads, config.maximumWebRequestThreads,
                config.webRequestThreadKeepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "XoneWebRequest");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * A GET request of the URL; nothing is sent until {@link Request#send()}.
     */
    public Request get(String url, WebCallback callback) {
        return new Request("GET", url, null, null, callback);
    }

    /**
     * A POST request of the URL with the given headers and body (the body may be null).
     */
    public Request post(String url, Map<String, String> headers, String data, WebCallback callback) {
        return new Request("POST", url, headers, data, callback);
    }

    class Request {
        private final String mMethod;
        private final String mUrl;
        private final Map<String, String> mHeaders;
        private final String mData;
        private final WebCallback mCallback;
        private Integer mReadTimeout;

        Request(String method, String url, Map<String, String> headers, String data, WebCallback callback) {
            mMethod = method;
            mUrl = url;
            mHeaders = headers;
            mData = data;
            mCallback = callback;
        }

        /**
         * Replaces the config's default read timeout for this request.
         */
        public Request withReadTimeout(Integer readTimeoutMilliseconds) {
            mReadTimeout = readTimeoutMilliseconds;
            return this;
        }

        /**
         * Starts the request; cancelling the returned future interrupts it.
         */
        public Future<?> send() {
            return mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        }

        final void execute() {
            HttpURLConnection connection = null;
            try {
                ConfigManager config = ConfigManager.getInstance();
                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                connection.setRequestMethod(mMethod);
                connection.setConnectTimeout(config.defaultConnectTimeout);
                connection.setReadTimeout(mReadTimeout != null ? mReadTimeout : config.defaultReadTimeout);
                if (mHeaders != null) {
                    for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (mData != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(mData.getBytes(StandardCharsets.UTF_8));
                    }
                }

                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " from " + mMethod + " " + mUrl);
                }
                final String body = readAll(connection.getInputStream());
                final Map<String, List<String>> headers = connection.getHeaderFields();
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onSuccess(body, headers);
                    }
                });
            } catch (final IOException | RuntimeException e) {
                DebugLog.w(TAG, mMethod + " " + mUrl + " failed", e);
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onException(e);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Result of a WebRequestManager request, called on the service thread; exactly one method is
     * called per request.
     */
    interface WebCallback {
        /**
         * The server answered with a 2xx status.
         */
        void onSuccess(String body, Map<String, List<String>> headers);

        void onException(Exception e);
    }
}
