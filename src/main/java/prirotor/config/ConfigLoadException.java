package prirotor.config;

/**
 * Raised when a configuration file can be read but not used, e.g. its root element is not the one
 * expected.
 */
public final class ConfigLoadException extends Exception {

  public ConfigLoadException(String msg) {
    super(msg);
  }
}
