/*
 * Base for requests whose reply is parsed into an ApiResponse: the response object itself is the
 * JSON handler, and the getters read what it collected. The other hooks default to no token, no
 * agent header, no body and no retry.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandler;

/**
 * @exclude
 */
abstract class ResponseAdapter implements AuthTask {

    public ApiResponse response;

    public static final int SMALL_LIMIT = 100;
    public static final int LARGE_LIMIT = 1000000;

    @Override public JsonHandler createHandler(JsonBuildState parser) {
        // Subclasses must set response first; the parser is stored on it so it can push nested
        // handlers, as ConfigResponse does for "urls".
        response.parser = parser;
        return response;
    }

    @Override public String getToken() {
        return null;
    }

    @Override public long getTime() {
        return response.time;
    }

    @Override public String getResult() {
        return response.result;
    }

    @Override public String getError() {
        return response.error;
    }

    @Override public String getErrorDetail() {
        return response.errorDetail;
    }

    /**
     * True when the server answered "ok".
     */
    @Override public boolean isSuccess() {
        return "ok".equals(response.result);
    }

    /**
     * Only requests that say so carry the agent header.
     */
    @Override public boolean usesAgentHeader() {
        return false;
    }

    /**
     * Requests without a body (GET) return null.
     */
    @Override public String buildBody() {
        return null;
    }

    @Override public boolean isRetryable() {
        return false;
    }
}
