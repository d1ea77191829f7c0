package com.briroto.android.kit.send;

/**
 * Wraps a failure inside the send wizard's controller for the log.
 */
class SendException extends Exception
{
    SendException(Throwable cause)
    {
        super(cause);
    }
}
