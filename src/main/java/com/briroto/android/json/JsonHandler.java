package com.briroto.android.json;

import com.briroto.android.core.GCommon;

/**
 * Generic interface for JSON event handlers.
 */
public interface JsonHandler extends GCommon
{
    /**
     * Object start event.
     * @param depth node depth
     * @return true, if processed
     */
    public boolean startObject(int depth);

    /**
     * Object end event.
     * @param depth node depth
     * @return true, if processed
     */
    public boolean endObject(int depth);

    /**
     * Object member end event.
     * @param depth node depth
     * @return true, if processed
     */
    public boolean endMember(int depth);

    /**
     * Array start event.
     * @param depth node depth
     * @return true, if processed
     */
    public boolean startArray(int depth);

    /**
     * Array end event.
     * @param depth node depth
     * @return true, if processed
     */
    public boolean endArray(int depth);

    /**
     * Key event.
     * @param depth node depth
     * @param key name of object member
     * @return true, if processed
     */
    public boolean key(int depth, String key);

    /**
     * Value event.
     * @param depth node depth
     * @param engine instance that holds token information
     * @return true, if processed
     */
    public boolean value(int depth, JsonValueReader engine);

    /**
     * Syntax error event.
     * @param text error string
     * @return true, if processed
     */
    public boolean error(String text);
}
