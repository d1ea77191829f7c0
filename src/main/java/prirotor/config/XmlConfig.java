package prirotor.config;

import com.app.encoding.ParsedUrl;
import com.app.io.stream.UrlStream;
import com.app.io.stream.xml.XmlElement;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Config backed by an XML element. Flag bit 1 enables include elements, bit 2 enables ref
 * attributes on children, and bit 4 enables define elements and "@" variables. The default of 7
 * enables all three.
 */
public final class XmlConfig implements Config  {

  private static final int DEFAULT_FLAGS = 7;

  /**
   * Opens a Config from an Url.
   *
   * @param data String The url of the configuration file.
   * @throws IOException Thrown if an I/O error occurs.
   * @throws ConfigLoadException Thrown if the configuration cannot be loaded.
   */
  public XmlConfig(String data) throws IOException, ConfigLoadException {
    this(data, null);
  }

  /**
   * Constructs a new Config by loading the configuration file at data.
   *
   * @param data String Url to the configuration file.
   * @param name String Not used.
   * @throws IOException Thrown if an I/O error occurs.
   * @throws ConfigLoadException Thrown if the configuration cannot be loaded.
   */
  private XmlConfig(String data, String name)
      throws IOException, ConfigLoadException {
    this(ParsedUrl.parse(data), null, null);
  }

  /**
   * Children take the parent's flags before definitions are scanned, because the scan depends on
   * them.
   */
  private XmlConfig(ParsedUrl url, String name, XmlConfig parent) throws IOException, ConfigLoadException {
    element = load(url, name);
    this.parent = parent;
    if(parent != null) flags = parent.flags;
    loadDefinitions();
  }

  private XmlConfig(XmlElement elem, XmlConfig parent, ParsedUrl url)
      throws IOException, ConfigLoadException {
    this.parent = parent;
    if (parent != null) flags = parent.flags;
    boolean isRef = (flags & 2) != 0;
    String ref = isRef ? elem.getAttribute("ref") : null;
    // A child with a ref is replaced by the root of the referenced file, whose root name must
    // equal the child's tag.
    if(ref != null) element = load(resolveRelative(url, ref), elem.getName());
    else {
      element = elem;
      element.setUrl(url);
    }
    loadDefinitions();
  }

  private static ParsedUrl resolveRelative(ParsedUrl base, String path) {
    return base == null ? ParsedUrl.parse(path) : base.resolve(path);
  }

  private static XmlElement load(ParsedUrl url, String name)
      throws IOException, ConfigLoadException {
    UrlStream s = UrlStream.open(url);
    try {
      XmlElement element = new XmlElement();
      element.setUrl(s.url);
      element.parse(s.stream, s.encoding);
      
      if(name != null && !element.getName().equals(name)) {
          throw new ConfigLoadException("Name of root element does not match actual root element in " + url);
      }
      String ref = element.getAttribute("ref");
      // Follows ref chains recursively; a cycle of refs never terminates.
      return ref == null ? element : load(resolveRelative(url, ref), name);
    }
    finally {
      s.stream.close();
    }
  }

  /**
   * Scan all child xml elements of on child level for variable declarations.
   */
  private void loadDefinitions() throws IOException, ConfigLoadException {
    // Only direct children are scanned. Included files add their variables to this scope, and a
    // later define with the same name overwrites an earlier one.
    Vector _children = element.getChildren();
    for (int ix = 0; ix < _children.size(); ix++) {
      XmlElement e = (XmlElement) _children.elementAt(ix);
      if(isDefine(e)) {
        String n = e.getAttribute("name");
        if(n == null) throw new Error("Invalid variable declaration, name is missing");
        String v = e.getAttribute("value");
        if(v == null) throw new Error("Invalid variable declaration, value is missing");
        if(variables == null) variables = new Hashtable();
        variables.put(n, v);
      }
      else if(isInclude(e)) importVariables(e);
    }
  }

  private void importVariables(XmlElement e) throws IOException, ConfigLoadException {
    XmlConfig c = loadInclude(e);
    Hashtable vars = c.variables;
    if(variables == null) variables = new Hashtable();
    if(vars != null) {
      for(Enumeration n = vars.keys() ; n.hasMoreElements(); ) {
        Object key = n.nextElement();
        variables.put(key, vars.get(key));
      }
    }
  }

  /**
   * Looks the name up in this config, then in each parent in turn. A name missing everywhere
   * raises Error rather than ConfigException.
   */
  private String resolveVariable(String value) {
    XmlConfig c = this;
    String variable;
    if(value.length() > 0 && value.charAt(0) == '@' && (c.flags & 4) != 0) {
      variable = value.substring(1);
      while(!variable.startsWith("@")) {
        Object res = null;
        if(c.variables != null) res = c.variables.get(variable);
        if(res != null) return (String)res;
        if(c.parent != null) c = c.parent;
        else throw new Error("Variable " + variable + " not found.");
      }
      // "@@name" is an escaped literal "@name"
      return variable;
    }
    return value;
  }

  /**
   * Returns the value specified by key or throws ConfigException if the value is not present.
   * The value is not resolved as a URL.
   *
   * @param key String The value identifier.
   * @throws ConfigException Thrown if no value is found.
   * @return String the value specified by key.
   */
  @Override
  public final String getString(String key) throws ConfigException {
    final String value = element.getAttribute(key);
    if (value == null) {
      String msg;
      msg = "Missing value " + key;
      ParsedUrl url = this.element.getUrl();
      if (url != null) {
        msg += " in " + element.getName() + " element in " + url;
      }
      throw new ConfigException(msg);
    }
    else {
      return resolveVariable(value);
    }
  }

  /**
   * Returns a String identified by variable key or returns defaultvalue if the
   * variable is not present.
   *
   * @param key String
   * @param defaultvalue String
   * @return Returns the value of key if key is present, otherwise defaultValue.
   */
  @Override
  public final String getString(String key, String defaultvalue) {
    return hasAttribute(key) ?
        resolveVariable(element.getAttribute(key)) :
        defaultvalue;
  }

  /**
   * Returns a double identified by variable key or returns defaultvalue if the
   * variable is not present.
   *
   * @param key String
   * @param defaultvalue double
   * @return double Value with key.
   */
  @Override
  public final double getDouble(String key, double defaultvalue) {
    if (hasAttribute(key)) {
      String value = resolveVariable(element.getAttribute(key));
      try {
        return Double.parseDouble(value);
      }
      catch (NumberFormatException ex) {
        ;
      }
      throw invalidValue(key);
    }
    else {
      return defaultvalue;
    }
  }

  /**
   * Returns Integer identified by variable key or returns defaultvalue if the
   * variable is not present.
   *
   * @param key String
   * @param defaultvalue int
   * @return int Value with key.
   */
  @Override
  public final int getInt(String key, int defaultvalue) {
    if (hasAttribute(key)) {
      String value = resolveVariable(element.getAttribute(key));
      try {
        return Integer.parseInt(value);
      }
      catch (NumberFormatException ex) {
        ;
      }
      throw invalidValue(key);
    }
    else {
      return defaultvalue;
    }
  }

  /**
   * Returns Boolean identified by variable key or returns defaultvalue if the
   * variable is not present.
   *
   * @param key String
   * @param defaultvalue boolean
   * @return boolean Value with key.
   */
  @Override
  public final boolean getBoolean(String key, boolean defaultvalue) {
    return hasAttribute(key) ?
        resolveVariable(element.getAttribute(key)).equalsIgnoreCase("true") :
        defaultvalue;
  }

  /**
   * Returns true is the variable is present.
   *
   * @param key String
   * @return boolean
   */
  @Override
  public final boolean hasAttribute(String key) {
    return element.getAttribute(key) != null;
  }

  /**
   * Builds a descriptive NumberFormatException for invalid values
   * of attributes.
   * @param name String The name of the attribute.
   * @return The exception to throw.
   */
  private NumberFormatException invalidValue(String name) {
    String message;
    message = "Invalid value for attribute \"" + name + "\"" +
        " in element \"" + element.getName() + "\"" +
        " on line 0";
    ParsedUrl url = element.getUrl();
    if (url != null) {
      message += "\nin \"" + url + "\"";
    }
    message += ".";
    return new NumberFormatException(message);
  }

  /**
   * Get the tagname of this element.
   *
   * @return The tag name.
   */
  @Override
  public final String getName() {
    return element.getName();
  }

  private void collectChildren(ObjectList list, String name)

      throws IOException, ConfigLoadException {
    Vector _children = element.getChildren();
    for (int ix = 0; ix < _children.size(); ix++) {
      XmlElement e = (XmlElement)_children.elementAt(ix);
      // Defines are skipped and includes are flattened into this level, so callers see included
      // elements as direct children.
      if(isDefine(e)) continue;
      else if(isInclude(e)) {
        XmlConfig inc = loadInclude(e);
        inc.collectChildren(list, name);
      }
      else if (e.getName().equals(name))
        list.add(new XmlConfig(e, this, element.getUrl()));
    }
  }

  private void collectChildren(ObjectList list)
      throws IOException, ConfigLoadException {
    Vector _children = element.getChildren();
    for (int ix = 0; ix < _children.size(); ix++) {
      XmlElement e = (XmlElement)_children.elementAt(ix);
      if(isDefine(e)) continue;
      if(isInclude(e)) {
        XmlConfig inc = loadInclude(e);
        inc.collectChildren(list);
      }
      else list.add(new XmlConfig(e, this, element.getUrl()));
    }
  }

  private boolean isInclude(XmlElement e) {
    return (flags & 1) != 0 && e.getName().equalsIgnoreCase("include");
  }

  private boolean isDefine(XmlElement e) {
    return (flags & 4) != 0 && e.getName().equalsIgnoreCase("define");
  }

  /**
   * Includes are resolved against this element's URL and cached per URL, so a repeated include
   * reuses one instance and takes on the current flags.
   */
  private XmlConfig loadInclude(XmlElement e) throws IOException, ConfigLoadException {
    if(element.getUrl() == null)
        throw new ConfigLoadException("include-elements not allowed when Config is used with an InputStream");
    String file = e.getAttribute("file");
    if(file == null) throw new Error("Invalid include declaration, file is missing");
    ParsedUrl url = resolveRelative(element.getUrl(), file);
    XmlConfig inc = includes == null ? null : (XmlConfig)includes.get(url);
    if(inc != null) inc.flags = flags;
    else {
      // The included file's root element must be named "fragment".
      inc = new XmlConfig(url, "fragment", this);
      if(includes == null) includes = new Hashtable();
      includes.put(url, inc);
    }
    return inc;
  }

  /**
   * Resolves a URI in the child's context of this Config.
   *
   * @param path String The relative URI.
   * @return String The resolved URI.
   */
  @Override
  public final String resolve(String path) {
    ParsedUrl url = this.element.getUrl() == null ?
    ParsedUrl.parse(path) : element.getUrl().resolve(path);
    return url.toString();
  }

  /**
   * Returns the children of this element with the given name.
   *
   * @return Config[]
   */
  @Override
  public final Config[] getChildren(String name) throws ConfigException {
    ObjectList list = new ObjectList();
    try {
      collectChildren(list, name);
    }
    catch (Exception ex) {
      // Load and parse failures are wrapped in ConfigException with the requested name added to
      // the message.
      throw new ConfigException(ex.getMessage() + " (" + name + ")");
    }
    return toArray(list);
  }

  /**
   * Returns all children of this element, if any.
   *
   * @return Config[]
   */
  @Override
  public final Config[] getChildren() throws ConfigException {
    ObjectList list = new ObjectList();
    try {
      collectChildren(list);
    }
    catch (Exception ex) {
      throw new ConfigException(ex.getMessage());
    }
    return toArray(list);
  }

  private static XmlConfig[] toArray(ObjectList list) {
    XmlConfig[] result = new XmlConfig[list.size()];
    for(int i = 0; i < result.length; ++i) result[i] = (XmlConfig)list.get(i);
    return result;
  }

  /**
   * Returns a value identified by key, resolved as a URL, or throws
   * ConfigException if the value is not present.
   *
   * @param key String
   * @throws ConfigException Thrown if no value is found.
   * @return String
   */
  @Override
  public final String getResolvedString(String key) throws ConfigException {
    String value = getString(key);
    return value == null ? null : resolve(value);
  }

  private final XmlElement element;

  private final XmlConfig parent;

  private Hashtable variables;
  private Hashtable includes;

  private int flags = DEFAULT_FLAGS;
}
