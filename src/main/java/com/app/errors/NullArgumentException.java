/*
 * Exception for a null argument, with a message naming it, for example "path must not be null."
 */
package com.app.errors;

public final class NullArgumentException extends IllegalArgumentException {

    public NullArgumentException(String argumentName) {
        super(argumentName + " must not be null.");
    }
}
