package se.pridatra.core.request;

/**
 * Receives the results and messages of a synchronization.
 */
public interface MessageSink {
    /** @return the available width */
    public int getWidth();

    /** @return the available height */
    public int getHeight();

    /** Called when new results were delivered */
    public void refresh();

    /** Inform the user of a message.
     * 
     * @param type the message type
     * @param data the message data
     */
    public void onMessage(byte type, Object data);
    
}
