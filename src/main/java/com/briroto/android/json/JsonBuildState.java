package com.briroto.android.json;

import com.briroto.android.core.GCommon;

/**
 * Interface for the parser state shared with JSON handlers.
 */
public interface JsonBuildState extends GCommon
{
    /**
     * Pushes a new JSON event handler.
     * @param handler new JSON event handler
     */
    public void pushHandler(JsonHandler handler);

    /**
     * Pushes a new JSON event handler.
     * @param handler new JSON event handler
     * @param depth depth to continue parsing at
     */
    public void pushHandlerAt(JsonHandler handler, int depth);

    /**
     * Pushes a new object onto the context stack.
     * @param obj new object onto the context stack
     */
    public void pushContext(GCommon obj);

    /**
     * Pops the most recently used handler.
     */
    public void popHandler();

    /**
     * Pops the most recent context object.
     */
    public void popContext();

    /**
     * Peeks at the top object on the context stack.
     * @return object at the top of the context stack
     */
    public GCommon peekContext();

    /**
     * Resets the build state.
     */
    public void reset();
}
