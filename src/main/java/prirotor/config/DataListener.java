package prirotor.config;

/**
 * Receives the outcome of a request or an event: the event kind or source first, then the
 * caller's key, an address or other detail, and the data or, on failure, a message.
 */
public interface DataListener {
  void onEvent(Object event, Object key, Object detail, Object data);

  void onFailure(Object event, Object key, Object detail, String message);
}
