package com.briroto.android.hal;

/**
 * Unchecked exception for errors in this layer.
 */
public class HalException extends RuntimeException
{
    public HalException(String message)
    {
        super(message);
    }

    public HalException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = -4778020858043588633L;
}
