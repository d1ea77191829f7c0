/*
 * Decodes and encodes a message entry, a Place that also carries a title, an icon shape, a parent
 * place, a review summary, a tag body, an author and a location. The list constructor reads a
 * compact record, picking its shape from a shared icon list and skipping blocks by the huge mode.
 * The read and write pair handle a fuller record that embeds the shape's encoded bytes and,
 * recursively, the parent. Both pairs depend on exact field order, since nothing in the stream
 * names a field.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.palette.api.AppServices;
import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Shape;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.Utils;

public class MessageEntry extends Place implements Streamable {

  private String title      = null;
  private int    code       = -1;
  private Place  parent     = null;
  private Shape  shape      = null;

  public byte entryKind  = 0;
  public byte  level      = 0;
  
  private ReviewSummary extra = null;
  
  /**
   * Tag list.
   */
  private String body = null;
  
  private String author = null;
  
  private String location = null;

  public short priority = -1;

  
  public MessageEntry() {
  }

  /**
   * The huge mode picks how much is read: 1 skips title, street, zip, score and address; 0 also
   * reads a description; any other value reads the same as 0 but without the description.
   */
  public MessageEntry(Place parent, CountingDataInputStream cds, boolean includePriorities, byte huge, Vector icons, int rank) {
    this.rank = rank;
    setName(cds.readString());
    if (cds.readBoolean()) {
      displayName = cds.readString();
    }
    // The shape is picked from the shared icons list by a byte index.
    shape = (Shape) icons.elementAt(cds.readByte());
    entryKind = cds.readByte();
    // A true flag gives type 0 and false gives type 1.
    type = (byte) (cds.readBoolean() ? 0 : 1);
    this.code = cds.readInt();
    level = cds.readByte();
    label = cds.readShortString();
    this.parent = parent;
    category = 7;
    if (huge != 1) {
      this.title = cds.readString();
      street = cds.readString();
      this.zip = cds.readString();
      score = cds.readInt();
    }
    if (huge == 0) {
      description = cds.readShortString();
    }
    if (huge != 1 && cds.readBoolean()) {
      contactInfo = new Address(cds);
    }
    // For entry kind 1 the label is decoded by formatDetails and put ahead of any description,
    // separated by a blank line.
    if (entryKind == 1 && label != null) {
      // Build road details.
      if (description != null) {
	      this.description = formatDetails(this.label) + "\n\n" + this.description;
      } else {
	      this.description = formatDetails(this.label);
      }
    }
    if (cds.readBoolean()) {
      position = new GeoPoint(cds.readInt(), cds.readInt());
      approved = (cds.readByte() == 1);
    }
    // This flag is read only to keep later fields aligned.
    cds.readBoolean();
    // When priorities are included, a short priority and one ignored byte follow.
    if (includePriorities) {
      this.priority = cds.readShort();
      cds.readByte();
    }
    if (cds.readBoolean()) {
      this.extra = new ReviewSummary(cds);
    }    
    body = cds.readShortString();
    author = cds.readString();
    location = cds.readShortString();
    email = cds.readString();
    timestamp = cds.readLong();
    // Inherited entries come last, after the timestamp.
    readEntries(cds);
  }

  @Override
  public final Streamable read(CountingDataInputStream cds) throws IOException {
    // The Place fields come first, then this class's own fields, matching the order write uses.
    super.read(cds);
    byte kind = cds.readByte();
    if (cds.readBoolean()) {
      this.title = cds.readString();
    }
    priority = cds.readShort();
    // A layout byte of 0 carries one more flag to skip; write always emits 1, so this class's own
    // output never has it.
    if (kind == 0) {
      cds.readBoolean();
    }
    entryKind = cds.readByte();
    code = cds.readInt();
    level = cds.readByte();
    // Shape bytes are length-prefixed; a length of 0 or less means no shape.
    final int length = cds.readInt();
    if (length > 0) {
      final byte[] source = readBytes(cds, length);
      shape = new Shape(AppServices.codec.wrapBytes(source));
    }
    if (cds.readBoolean()) {
      body = cds.readShortString();
    }
    if (cds.readBoolean()) {
      extra = (ReviewSummary) new ReviewSummary().read(cds);
    }
    boolean hasMinor = cds.readBoolean();
    if (hasMinor) {
      int minorKind = cds.readByte();
      // Minor kind 2 rebuilds the parent as a MessageEntry, and so may nest further; any other
      // value rebuilds a plain Place.
      switch (minorKind) {
        case 2: 
          parent = (Place) new MessageEntry().read(cds);
          break;
        
        default:
          parent = (Place) new Place().read(cds);
          break;
      }
    }
    if (cds.readBoolean()) {
      author = cds.readString();
    }
    if (cds.readBoolean()) {
      location = cds.readString();
    }
    return this;
  }

  @Override
  public final void write(ProtocolWriter cds) throws IOException {
    super.write(cds);
    cds.writeByte(1);
    if (title != null && title.length() > 0) {
      cds.writeBoolean(true);
      cds.writeString(title);
    } else {
      cds.writeBoolean(false);
    }
    cds.writeShort(priority);
    cds.writeByte(entryKind);
    cds.writeInt(code);
    cds.writeByte(level);
    if (shape != null) {
      final byte[] source = AppServices.codec.encodeImage(shape.data);
      cds.writeInt(source.length);
      cds.write(source, 0, source.length);
    } else {
      cds.writeInt(0);
    }
    if (body != null && body.length() > 0) {
      cds.writeBoolean(true);
      cds.writeShortString(body);
    } else {
      cds.writeBoolean(false);
    }
    if (extra != null) {
      cds.writeBoolean(true);
      extra.write(cds);
    } else {
      cds.writeBoolean(false);
    }
    // The parent gets a 2 or 1 tag so read can choose the matching class.
    if (parent != null) {
      cds.writeBoolean(true);
      if (parent instanceof MessageEntry) {
        cds.writeByte(2);
      } else {
        cds.writeByte(1);
      }
      parent.write(cds);
    } else {
      cds.writeBoolean(false);
    }
    if (author != null && author.length() > 0) {
      cds.writeBoolean(true);
      cds.writeString(author);
    } else {
      cds.writeBoolean(false);
    }
    if (location != null && location.length() > 0) {
      cds.writeBoolean(true);
      cds.writeString(location);
    } else {
      cds.writeBoolean(false);
    }
  }

  @Override
  public final GeoPoint findPosition() {
    // The position comes from the parent, not from this entry, and is null when there is no
    // parent.
    return (parent != null) ? parent.position : null;
  }

  public final String sortKey() {
    return this.title;
  }

  @Override
  public final Shape getSource() {
    return shape;
  }

  @Override
  public final ReviewSummary getMedia() {
    return extra;
  }

  @Override
  public final Vector getTags() {
    // Tags are taken by splitting the body string.
    return Tokenizer.split(body);
  }

  @Override
  public final String getDetail() {
    return author;
  }

  @Override
  public final String getInfo() {
    return location;
  }
  
  @Override
  public boolean equals(Object other) {
    return super.equals(other);
  }
  
  @Override
  public int hashCode() {
    return super.hashCode();
  }
  
  /**
   * Expects length greater than zero. For example, a length of 20000 gives a chunk size of 8192
   * and three reads: 8192, 8192, then 3616 into a fresh array of that size.
   */
  private static byte[] readBytes(CountingDataInputStream cds, int length) throws IOException {
    // Reads in chunks so that memory grows only with the data actually present.
    final int chunkSize = Math.min(length, 8192);
    final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    final byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      final int count = Math.min(remaining, chunkSize);
      final byte[] target = (count == chunkSize) ? chunk : new byte[count];
      cds.readFully(target);
      out.write(target, 0, count);
      remaining -= count;
    }
    return out.toByteArray();
  }

  /**
   * The base holds '#'-separated fields: a version, a maximum speed, a value that is skipped, and
   * a comma-separated list of heading and value pairs.
   */
  private static String formatDetails(String base) {
    // Append route profile information; the input is returned unchanged on failure.
    try {
      final Tokenizer fields = new Tokenizer(base, '#');
      final int dataVersion = fields.nextInt();
      // For any version other than 1 or 2 the input comes back unchanged.
      if (dataVersion == 1 || dataVersion == 2) {
        final int maxspeed = fields.nextIntOrDefault(0);
        fields.nextIntOrDefault(500);
        final String directions = fields.nextToken();
        final StringBuffer sb = new StringBuffer();
        if (maxspeed != 0)  {
          sb.append(AppServices.strings.lookupString(49)).append(": ");
          sb.append(Utils.formatSpeedRounded(maxspeed, true));
        }
        final Tokenizer directionList = new Tokenizer(directions, ',');
        while (directionList.hasMoreTokens()) {
          final int heading = directionList.nextInt();
          final int speedInDeg = directionList.nextInt();
          // Pairs whose second value is 180 add no line; for example, "1#0#500#90,180" has a zero
          // speed and one skipped pair, so the result is an empty string.
          if (speedInDeg != 180) {
            sb.append("\n").append(AppServices.strings.lookupString(48)).append(": ");
            sb.append(Utils.compassPoint(heading));
          }
        }
        // The base is replaced only after every field has been parsed, so a failure partway
        // through leaves it intact.
        base = sb.toString();
      }
    } catch (Exception exc) {
      // Ignore.
    }
    return base;
  }

}
