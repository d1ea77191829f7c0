package se.pridatra.palette.api;

/**
 * The platform's log.
 */
public interface Logger {
  public void log(String info);

  public void logError(String info, Throwable e);

  public void logWarning(String info);
}
