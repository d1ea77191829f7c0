package unnamed;

/**
 * A flag that one thread raises and the transfers it hands to poll, to stop a download.
 */
public final class AbortFlag {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
