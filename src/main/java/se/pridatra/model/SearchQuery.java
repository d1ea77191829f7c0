/*
 * Holds a search request, made of a pattern, flags, owner, name, a filter place, a tag, a rank, a
 * position, a priority and a mode, and streams it. Write emits a version byte and then each field
 * in a fixed order. Optional strings and objects go behind a presence flag, and read must use that
 * same order.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

/**
 * Search query object.
 */
public class SearchQuery implements Streamable {

  /**
   * Query priority.
   */
  public int priority = -1;

  /**
   * Query flags.
   */
  public int flags = 0;

  /**
   * Query string.
   */
  public String pattern = null;

  /**
   * Query filter.
   */
  public Place filter = null;

  /**
   * Query rank.
   */
  public int rank = -1;

  /**
   * Query tag.
   */
  public String tag = null;

  /**
   * Query position.
   */
  public GeoPoint extra = null;

  /**
   * Query time.
   */
  public long timestamp = 0l;

  /**
   * Query mode.
   */
  public int mode = 0;

  /**
   * Query name.
   */
  public String queryName = null;

  /**
   * Query owner.
   */
  public String owner = null;

  /**
   * True for a null pattern, or one with no '*' or '?' and at most 30 characters; for example
   * "cafe" is simple, "caf*" is not, and a 31-character plain string is not.
   */
  public final boolean isSimplePattern() {
    if (pattern == null) {
      return true;
    }
    return (pattern.indexOf("*") == -1 &&
            pattern.indexOf("?") == -1 && pattern.length() <= 30);
  }

  @Override
  public final Streamable read(CountingDataInputStream dis) throws IOException {
    // Version byte, written as 0 and not checked.
    dis.readByte(); // 0
    if (dis.readBoolean()) {
      this.pattern = dis.readString(); // 1
    }
    flags = dis.readInt(); // 2
    if (dis.readBoolean()) {
      owner = dis.readString(); // 3
    }
    if (dis.readBoolean()) {
      queryName = dis.readString(); // 4
    }
    // Filter and position use their own nested Place and GeoPoint formats inside this record.
    if (dis.readBoolean()) {
      filter = (Place) new Place().read(dis); // 5
    }
    if (dis.readBoolean()) {
      tag = dis.readString(); // 6
    }
    rank = dis.readInt(); // 7
    if (dis.readBoolean()) {
      extra = (GeoPoint) new GeoPoint().read(dis); // 8
    }
    priority = dis.readInt(); // 9
    this.mode = dis.readInt(); // 10
    return this;
  }

  @Override
  public final void write(ProtocolWriter out) throws IOException {
    out.writeByte(0); // 0
    // Empty strings are sent as absent, so read leaves that field at its previous value.
    if (pattern != null && pattern.length() > 0) {
      out.writeBoolean(true);
      out.writeString(pattern); // 1
    } else {
      out.writeBoolean(false);
    }
    out.writeInt(flags); // 2
    if (owner != null && owner.length() > 0) {
      out.writeBoolean(true);
      out.writeString(owner); // 3
    } else {
      out.writeBoolean(false);
    }
    if (queryName != null && queryName.length() > 0) {
      out.writeBoolean(true);
      out.writeString(queryName); // 4
    } else {
      out.writeBoolean(false);
    }
    out.writeBoolean(filter != null); // 5
    if (filter != null) {
      filter.write(out);
    }
    if (tag != null && tag.length() > 0) {
      out.writeBoolean(true);
      out.writeString(tag); // 6
    } else {
      out.writeBoolean(false);
    }
    // Rank, priority and mode are always written, with no presence flag.
    out.writeInt(rank); // 7
    out.writeBoolean(extra != null); // 8
    if (extra != null) {
      extra.write(out);
    }
    out.writeInt(priority); // 9
    out.writeInt(this.mode); // 10
  }
}
