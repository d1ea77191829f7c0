package prirotor.config;

/**
 * Raised when a config value or file is missing or malformed.
 */
public final class ConfigException extends Exception {

  /**
   * Constructor with the error msg
   *
   * @param msg String
   */
  public ConfigException(String msg) {
    super(msg);
  }

}
