package com.briroto.android.json;

import com.briroto.android.core.GCommon;

/**
 * Contains token information.
 */
public class JsonToken implements GCommon
{
    /** End of data token. */
    public static final int TYPE_END = 1;

    /** Start of a new object definition token. */
    public static final int TYPE_OBJECT_START = 2;

    /** End of an object definition token. */
    public static final int TYPE_OBJECT_END = 3;

    /** Start of a new array definition token. */
    public static final int TYPE_ARRAY_START = 4;

    /** End of an array definition token. */
    public static final int TYPE_ARRAY_END = 5;

    /** String token. */
    public static final int TYPE_STRING = 6;

    /** 64-bit integer token (long). */
    public static final int TYPE_LONG = 7;

    /** 64-bit IEEE floating point token (double). */
    public static final int TYPE_DOUBLE = 8;

    /** Boolean TRUE token (literal). */
    public static final int TYPE_TRUE = 9;

    /** Boolean FALSE token (literal). */
    public static final int TYPE_FALSE = 10;

    /** Represents the null value. */
    public static final int TYPE_NULL = 11;

    /** Comma token (common to objects and arrays). */
    public static final int TYPE_COMMA = 12;

    /** Colon token (used only for object definitions). */
    public static final int TYPE_COLON = 13;

    /** Whitespace character token (common to objects and arrays). */
    public static final int TYPE_WHITESPACE = 14;

    /** Parse error token. */
    public static final int TYPE_ERROR = 15;

    //////////////////////////////////////////////////////////////////////
    // PROPERTIES
    //////////////////////////////////////////////////////////////////////

    /** Captured/input character buffer. */
    public char[] buffer;

    /** Starting offset of the token. */
    public int start;

    /** Ending offset of the token. */
    public int end;

    /** Type of token. */
    public int type;
}
