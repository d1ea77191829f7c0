package se.pridatra.core.request;

/**
 * Receives the events of timers and requests, named by a code.
 */
public interface ClientCallback {
    public void onEvent(short code, Object data);
}
