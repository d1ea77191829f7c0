package se.pridatra.core.request;

import java.io.IOException;

/**
 * An exception in the protocol data exchange.
 */
public final class ProtocolException extends IOException {
    /**
     * Kept separately from the exception message, which this constructor leaves unset.
     */
    private String reason;

    public ProtocolException(String reason) {
        this.reason = reason;
    }

    public final String getReason() {
        return reason;
    }
}
