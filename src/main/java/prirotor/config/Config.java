package prirotor.config;

/**
 * One element of a configuration tree (XML or binary): its name, attributes and child elements.
 */
public interface Config {
  /**
   * @throws ConfigException if the attribute is missing
   */
  String getString(String key) throws ConfigException;

  String getString(String key, String defaultvalue);

  double getDouble(String key, double defaultvalue);

  int getInt(String key, int defaultvalue);

  boolean getBoolean(String key, boolean defaultvalue);

  boolean hasAttribute(String key);

  String getName();

  /**
   * Resolves a path relative to the location the configuration was read from.
   */
  String resolve(String path);

  Config[] getChildren(String name) throws ConfigException;

  Config[] getChildren() throws ConfigException;

  /**
   * The attribute resolved as a path, see resolve.
   *
   * @throws ConfigException if the attribute is missing
   */
  String getResolvedString(String key) throws ConfigException;
}
