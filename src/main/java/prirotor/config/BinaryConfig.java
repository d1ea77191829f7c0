package prirotor.config;

import com.app.encoding.ParsedUrl;
import com.app.io.stream.UrlStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Read-only view of one element in a flat table: the shorts array holds element records and the
 * strings array holds every tag, key and value. All children share both arrays and differ only in
 * base.
 */
public final class BinaryConfig implements Config  {

  /**
   * Opens a Config from an Url.
   *
   * @param url String
   * @throws IOException Thrown if an I/O error occurs.
   * @throws ConfigException Thrown if the file is not a binary config.
   * @throws IllegalArgumentException if the url is not a valid url.
   * @return The newly created Config.
   */
  public static BinaryConfig open(String url) throws IOException, ConfigException {
    if(!ParsedUrl.isUrl(url)) throw new IllegalArgumentException("Not a URL " + url);
    return read(UrlStream.open(ParsedUrl.parse(url)));

  }

  /**
   * Closes the stream whether parsing succeeds or throws.
   */
  private static BinaryConfig read(UrlStream stream)
      throws IOException, ConfigException {
    try {
      return new BinaryConfig(stream.stream, stream.url.toString());
    }
    finally {
      stream.stream.close();
    }
  }

  private BinaryConfig(InputStream stream, String parent) throws IOException, ConfigException {
    values = new Hashtable();
    this.base = 0;
    // The parent URL is kept so relative paths in values can be resolved against the file's
    // location.
    this.parent = parent == null? null : ParsedUrl.parse(parent);

    short magic1 = readShort(stream);
    short magic2 = readShort(stream);
    // Both magic shorts must match exactly, otherwise the data is rejected before any table is
    // allocated.
    if (magic1 != 0x1DE0 || magic2 != 0x0CB1)
      throw new ConfigException("Not a binary config.");

    // header fields that are not used here
    readShort(stream);
    readShort(stream);
    readShort(stream);
    readShort(stream);
    readShort(stream);
    // The shorts length is a byte count, so the array gets half as many entries.
    short shortsLength = readShort(stream);
    short stringsCount = readShort(stream);
    readShort(stream);

    shorts = new short[shortsLength / 2];
    strings = new String[stringsCount];

    // The shorts table comes before the strings table in the stream, so these two reads must stay
    // in this order.
    readShorts(stream, shortsLength);
    readStrings(stream, stringsCount);
  }

  private BinaryConfig(int base, short[] shorts, String[] strings, ParsedUrl parent, Hashtable values) {
    this.values = values;
    this.base = base;
    this.shorts = shorts;
    this.strings = strings;
    this.parent = parent;
  }

  private void readStrings(InputStream stream, short length)
      throws IOException {
    // One scratch buffer is reused for every string and grows only when a longer string arrives.
    byte[] data = new byte[100];
    int len;

    for (int i = 0; i < length; ++i) {
      len = readShort(stream);
      if (len > data.length) {
        data = new byte[len + 8];
      }
      byte[] ptr = data;
      // Loops because read may return fewer bytes than requested. End of stream in mid-string is
      // an error.
      for (int s = 0, remain = len, r; remain > 0; remain -= r, s += r) {
        r = stream.read(ptr, s, remain);
        if (r == -1) throw new IOException("Binary config data ended prematurely.");
      }
      for (int c = 0; c < len; ++c) {
        // Each stored byte is shifted back by 0x40 before UTF-8 decoding; writer and reader must
        // agree on this offset.
        data[c] += 0x40;
      }
      strings[i] = new String(data, 0, len, "UTF-8");
    }
  }

  private void readShorts(InputStream stream, short length)
      throws IOException {
    for (int i = 0, len = length/2; i < len; ++i)
      shorts[i] = readShort(stream);
  }

  /**
   * Big-endian, high byte first. End of stream is not detected here: read returns -1, which is
   * folded into the result.
   */
  private static short readShort(InputStream stream)
      throws IOException {
    int high = stream.read();
    int low = stream.read();
    return (short)(high << 8 | low);
  }

  /**
   * Resolves a path relative and to this.URL into an absolute URL.
   *
   * @param path String
   * @return String
   */
  @Override
  public final String resolve(String path) {
    ParsedUrl url = this.parent == null? ParsedUrl.parse(path) : parent.resolve(path);
    return url.toString();
  }

  /**
   * Get the tagname of this element.
   *
   * @return The tag name.
   */
  @Override
  public final String getName() {
    // Element record layout at base: name string index, attribute count, then count pairs of (key
    // index, value index), then child count, then child offsets relative to base.
    return strings[shorts[base]];
  }

  /**
   * Returns the children of this element named key, or all children if key
   * is null.
   *
   * @param key String
   * @return Config[]
   */
  @Override
  public final Config[] getChildren(String key) {
    Config[] configs;
    int thisBase = base + 2;
    // Skips name and count, then the attribute pairs, plus one for the child-count slot. Example:
    // with 2 attributes the child count sits at base+6 and offsets start at base+7.
    int childpos = thisBase + 2 * getAttributeCount() + 1;

    int numChildren = shorts[childpos - 1];
    configs = new Config[numChildren];

    int count = 0;
    for(int i = 0 ; i < numChildren; ++i) {
      int offset = shorts[childpos + i];
      int pos = base + offset;
      String name = strings[shorts[pos]];
      if(key == null || name.equals(key)) {
        // Children share this config's tables and values table; nothing is copied.
        configs[count++] = new BinaryConfig(pos, shorts, strings, parent, values);
        if(count == 0) break;
      }
    }
    // Trims the array when the key filtered some children out.
    if(count != numChildren) {
      Config[] tmp = configs;
      configs = new Config[count];
      System.arraycopy(tmp, 0, configs, 0, count);
    }
    
    return configs;
  }

  /**
   * Returns all children of this element, if any.
   *
   * @return Config[]
   */
  @Override
  public final Config[] getChildren() {
    return getChildren(null);
  }

  /**
   * Returns a value identified by key or throws ConfigException if the value is
   * not present.
   *
   * @param key String
   * @throws ConfigException Thrown if no value is found.
   * @return String
   */
  @Override
  public final String getString(String key)
      throws ConfigException {
    String value = findAttribute(key);
    if (value == null) {
      throw new ConfigException("Unknown property " + key);
    }
    return value;
  }

  private int getAttributeCount() {
    return shorts[base + 1];
  }

  /**
   * Returns the first matching key. A value starting with "@" names an entry in values; if that
   * entry is absent, the raw "@..." text is returned.
   */
  private String findAttribute(String key) {
    int t = getAttributeCount();
    int attrStart = base + 2;
    String value;
    for (int i = 0; i < t; ++i) {
      if (strings[shorts[i*2 + attrStart]].equals(key)) {
        value = strings[shorts[i*2 + attrStart + 1]];
        if (value.startsWith("@")) {
          key = value.substring(1);
          Object valueObject = this.values.get(key);
          if (valueObject != null)
            value = valueObject.toString();
        }
        return value;
      }
    }
    return null;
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
    String result = findAttribute(key);
    return result != null ? result : defaultvalue;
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
    String intString = findAttribute(key);
    return intString != null ? Double.parseDouble(intString) : defaultvalue;
  }

  /**
   * Returns Integer identified by variable key or returns defaultvalue if the
   * variable is not present.
   *
   * @param key String
   * @param defaultValue int
   * @return int Value with key.
   */
  @Override
  public final int getInt(String key, int defaultValue) {
    String intString = findAttribute(key);
    return intString != null ? Integer.parseInt(intString) : defaultValue;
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
    String intString = findAttribute(key);
    return intString != null ? intString.equalsIgnoreCase("true") : defaultvalue;
  }

  /**
   * Returns true is the variable is present.
   *
   * @param key String
   * @return boolean
   */
  @Override
  public final boolean hasAttribute(String key) {
    return findAttribute(key) != null;
  }

  /**
   * @param key String
   * @throws ConfigException Thrown if no value is found.
   * @return The resolved value specified by key.
   */
  @Override
  public final String getResolvedString(String key)
      throws ConfigException {
    // getString throws on absence, so the null branch below is never taken.
    String value = getString(key);
    if (value == null) {
      return null;
    }
    else {
      return resolve(value);
    }
  }

  /**
   * Copies the entries into a fresh table so later changes to the argument do not reach the
   * returned view.
   */
  public final BinaryConfig withValues(Hashtable values) {
    Hashtable newValues = new Hashtable();
    Enumeration e = values.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      newValues.put(key, values.get(key));
    }
    return new BinaryConfig(base, shorts, strings, parent, newValues);
  }

  private final int base;

  private final short[] shorts;

  private final String[] strings;

  private final Hashtable values;

  private final ParsedUrl parent;
}
