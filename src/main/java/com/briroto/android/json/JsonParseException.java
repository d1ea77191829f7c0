package com.briroto.android.json;

/**
 * Thrown inside the parser when a handler stops the parse.
 */
public class JsonParseException extends Exception
{
    private static final long serialVersionUID = (long)1;
}
