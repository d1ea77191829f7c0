package se.pridatra.core.request;

/**
 * Receives the results and the errors of server requests.
 */
public interface ResponseListener {
    public void onRequestError(ServerRequest request, int requestType, byte errorCode, Object data);

    public void onResultReceived(ServerRequest request, int requestType, Object data);
}
