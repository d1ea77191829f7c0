package com.briroto.android.json;

/**
 * Base adapter class for JSON handlers.
 */
public class JsonHandlerAdapter implements JsonHandler
{
    /** {@inheritDoc} */
    @Override
    public boolean startObject(int depth) { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean endObject(int depth) { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean key(int depth, String pKey) { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean endMember(int depth) { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean startArray(int depth) { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean endArray(int depth) { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean value(int depth, JsonValueReader valueReader) { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean error(String pError) { return true; }
}
