package se.pridatra.core.request;

import lombok.val;

/**
 * Limits how often a request is retried.
 */
public final class RetryThrottle {
    private long lastAttempt = 0;
    private int attemptCount = 0;
    private ServerRequest request = null;

    public final boolean shouldRetry() {
        val now = System.currentTimeMillis();
        // After 21 attempts no more retries happen until reset().
        if (attemptCount > 20) {
            return false;
        }
        val delay = attemptCount > 5 ? 120000L : 10000L;
        // While an attempt is in progress (-1), or the delay since the last send hasn't passed, no
        // retry; 10 seconds for the first six attempts, 2 minutes after that.
        if (lastAttempt != 0 && (lastAttempt == -1 || lastAttempt + delay >= now)) {
            return false;
        }
        // -1 marks an attempt in progress until markSent() is called
        lastAttempt = -1;
        attemptCount++;
        return true;
    }

    public final void setRequest(ServerRequest r) {
        request = r;
    }

    /**
     * Records the time of the last attempt.
     */
    public final void markSent() {
        lastAttempt = System.currentTimeMillis();
        request = null;
    }

    /**
     * Allows a new attempt right away.
     */
    public final void clearLastAttempt() {
        lastAttempt = 0;
    }

    /**
     * Resets the attempt time and count.
     */
    public final void reset() {
        lastAttempt = 0;
        attemptCount = 0;
        request = null;
    }
}
