/*
 * Holds a kind code, up to three text fields and an optional typed payload, and moves them to and
 * from a binary stream. The stream constructor decodes a compact record whose fields depend on the
 * kind. The read and write methods use a fuller record with a presence flag for each part, and
 * their orders must match exactly: version byte, payload, set flag, kind, text, label, note.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

/**
 * An Envelope carries typed text fields and an optional payload.
 */
public final class Envelope implements Streamable {

  private Object payload;
  private boolean payloadSet;

  /**
   * Type identifier.
   */
  public byte kind;

  /**
   * Label.
   */
  public String label;

  /**
   * Title.
   */
  public String text;

  /**
   * Body.
   */
  public String note;

  public Envelope() {
  }

  /**
   * Compact form: the kind byte decides which strings follow, and any field it does not read is
   * null; for example, kind 7 reads label then note, and unlisted kinds read nothing more.
   */
  public Envelope(CountingDataInputStream cds) {
    kind = cds.readByte();
    switch (kind) {
      case 0:
      case 8:
      case 9:
        label = cds.readString();
        // Kinds 0 and 8 read a label and then a text, while kind 9 reads only the label.
        text = (kind == 9) ? null : cds.readShortString();
        note = null;
        break;
      case 7:
        label = cds.readString();
        note = cds.readShortString();
        text = null;
        break;
      case 1:
      case 11:
        text = cds.readShortString();
        label = null;
        note = null;
        break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        note = cds.readShortString();
        label = null;
        text = null;
        break;
      default:
        label = null;
        text = null;
        note = null;
        break;
    }
  }

  @Override
  public final Streamable read(CountingDataInputStream cds) throws IOException {
    cds.readByte(); // 0
    if (cds.readBoolean()) {
      final int type = cds.readInt(); // 1
      // Type 1 decodes a ReviewList and type 2 a PlaceImage; any other type leaves payload as it
      // was.
      switch (type) {
        case 1:
          payload = new ReviewList().read(cds);
          break;

        case 2:
          payload = new PlaceImage().read(cds);
          break;

        default:
          break;
      }
    }
    // The flag comes from the stream, not from whether a payload was decoded.
    this.payloadSet = cds.readBoolean(); // 2
    this.kind = cds.readByte(); // 3
    if (cds.readBoolean()) {
      text = cds.readShortString(); // 4
    }
    if (cds.readBoolean()) {
      label = cds.readString(); // 5
    }
    if (cds.readBoolean()) {
      note = cds.readShortString(); // 6
    }
    return this;
  }

  @Override
  public final void write(ProtocolWriter cds) throws IOException {
    cds.writeByte(0); // 0
    // Only ReviewList and PlaceImage payloads are written; any other object is sent as absent and
    // does not come back on read.
    if (payload != null) {
      int type = 0;
      if (payload instanceof ReviewList) {
        type = 1;
      } else if (payload instanceof PlaceImage) {
        type = 2;
      }
      if (type > 0) {
        cds.writeBoolean(true);
        cds.writeInt(type);
        ((Streamable)payload).write(cds);
      } else {
        cds.writeBoolean(false);
      }
    } else {
      cds.writeBoolean(false);
    }
    cds.writeBoolean(payloadSet); // 2
    cds.writeByte(kind); // 3
    // Null and empty strings are both written as absent, so read leaves that field unchanged, null
    // on a new object.
    if (text != null && text.length() > 0) {
      cds.writeBoolean(true);
      cds.writeShortString(text); // 4
    } else {
      cds.writeBoolean(false);
    }
    if (label != null && label.length() > 0) {
      cds.writeBoolean(true);
      cds.writeString(label); // 5
    } else {
      cds.writeBoolean(false);
    }
    if (note != null && note.length() > 0) {
      cds.writeBoolean(true);
      cds.writeShortString(note); // 6
    } else {
      cds.writeBoolean(false);
    }
  }

  public final Object getPayload() {
    return payload;
  }
  
  public final PlaceImage getPayloadAsImage() {
    return (PlaceImage) payload;
  }
  
  public final ReviewList getPayloadAsReviews() {
    return (ReviewList) payload;
  }
  
  public final boolean isPayloadSet() {
    return this.payloadSet;
  }
  
  /**
   * Also sets the flag that write sends, even when newPayload is null.
   */
  public final void setPayload(Object newPayload) {
    this.payload = newPayload;
    this.payloadSet = true;
  }
}
