package com.briroto.android.json;

/**
 * Interface of a JSON parser that reports what it reads to the handlers on its build state.
 */
public interface JsonParser extends JsonBuildState
{
    /**
     * Parses a JSON text.
     * @param json JSON text
     * @return true, if the text was read without failure
     */
    public boolean parse(String json);
}
