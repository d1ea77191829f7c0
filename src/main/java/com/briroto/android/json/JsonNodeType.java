package com.briroto.android.json;

/**
 * Describes the type of a Json value.
 */
public class JsonNodeType
{
    /** Boolean value. */
    public static final int TYPE_BOOLEAN = 1;

    /** 64-bit integer value (long). */
    public static final int TYPE_LONG = 2;

    /** 64-bit IEEE floating point value (double). */
    public static final int TYPE_DOUBLE = 3;

    /** String value. */
    public static final int TYPE_STRING = 4;

    /** Represents the null value. */
    public static final int TYPE_NULL = 5;
}
