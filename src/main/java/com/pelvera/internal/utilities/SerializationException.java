package com.pelvera.internal.utilities;

/**
 * Thrown by {@link Json} when an object can't be turned into JSON or built from it.
 */
public class SerializationException extends Exception {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
