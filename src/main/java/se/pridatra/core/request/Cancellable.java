package se.pridatra.core.request;

/**
 * A running request that can be cancelled.
 */
public interface Cancellable {
    public void cancel();
}
