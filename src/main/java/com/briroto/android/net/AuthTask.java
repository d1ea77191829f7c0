package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandler;

/**
 * Authenticated task interface. Tasks build a network request
 * and process its response.
 */
public interface AuthTask extends GCommon
{
    /**
     * Emits data for the associated HTTP request.
     *
     * @param   state       State to use for build.
     *
     * @return  Handler to process response with.
     */
    JsonHandler createHandler(JsonBuildState state);

    /**
     * Returns the method to use when issuing the request
     * to the server.
     *
     * @return  Method to use.
     */
    String getToken();

    /**
     * Cancel the pending request.
     */
    void cancel();

    /**
     * Determines if the current response is an asynchronous
     * response.
     *
     * @return  True if the response is asynchronous, false otherwise.
     */
    boolean usesAgentHeader();

    /**
     * Processes the HTTP response to the posted request.
     *
     * @return  True if the task should be marked as a success, false otherwise.
     */
    boolean processResponse();

    /**
     * Identify the particular REST host to use for the task.
     *
     * @return  Host to use for URLs.
     */
    String getResult();

    /**
     * Identify the particular API base path to use for the task.
     *
     * @return  Base path to use for URLs.
     */
    String getError();

    /**
     * Retrieves the body for the request.
     *
     * @return  Body text for the request.
     */
    String buildBody();

    /**
     * Returns the time that the task should be issued.
     *
     * @return  Time in milliseconds when the task should execute.
     */
    long getTime();

    /**
     * Builds up the URL corresponding to the task.
     *
     * @param   host        Host to use during build process.
     * @param   basePath    Base path override to use during build process.
     *
     * @return  URL associated with the task.
     */
    String buildUrl(String host, String basePath);
    String getErrorDetail();
    boolean isRetryable();
    boolean isSuccess();
}
