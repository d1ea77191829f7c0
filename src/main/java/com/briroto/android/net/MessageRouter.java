package com.briroto.android.net;

/**
 * Class for dealing with a collection of handlers and
 * routing messages to them appropriately.
 */
public interface MessageRouter extends MessageHandler
{
    /**
     * Adds a new message handler to the list of handlers.
     *
     * @param   handler     Handler to add.
     */
    void addRule(MessageHandler handler);
}
