/*
 * Holds one place: its name, street, postcode, contact address, coordinates, image and a list of
 * typed Envelope entries, plus flags that drive listing, sorting and saving. Two wire formats
 * exist. In the full Streamable form, read and write handle the same fields in the same order and
 * mark each optional field with a presence boolean. In the compact form, the stream constructor
 * reads and writeCompact writes, with times relative to a base and extra fields gated by a version
 * number. readEntries replaces the entry list while keeping payloads already loaded, and tag
 * lookups through the overridable getTags decide whether a place can be saved, shared or routed
 * to.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Joiner;
import se.pridatra.util.Rankable;
import se.pridatra.util.Shape;
import se.pridatra.util.Utils;

public class Place 
  implements Streamable, Rankable
{
  /**
   * Zero marks an untimed place, as isTimed shows. A non-zero value adds update time and
   * visibility flags to the compact format, and equals requires it to match unless either side is
   * zero.
   */
  public int kind = 0;
  public int rank = 0;
  /**
   * Defaults to 4, which getCategoryIndex ranks first and which isSaveable excludes.
   */
  public byte category = 4;
  public int updateTime = 0;
  public boolean visible = false;
  public boolean locked = false;
  public boolean active = true;
  /**
   * Ordering key for sort mode 4 in compare.
   */
  public int sortIndex = -1;

  public String label = null;
  public byte type = 1;
  protected String name = null;
  /**
   * Carried through both wire formats without being read by any method of this class.
   */
  private byte flags = 0;
  public String street = null;
  public String zip = null;
  public String area = null;
  public String description = null;
  public String phone = null;
  public Address contactInfo = null;  
  public GeoPoint position = null;
  public boolean approved = false;
  public int score = 0;

  public PlaceImage image = null;
  public String summary = null;
  public String altName = null;
  public String displayName = null;

  public int priority = -1;

  public String email = null;
  
  /**
   * Ordering key for sort mode 5 in compare.
   */
  public long timestamp = 0;
  public Envelope[] entries = null;

  /** False for destinations others sent the user. */
  public boolean editable = true;
  public String senderName = null;
  public String senderMessage = null;
  
  /**
   * Every Place whose class does not override getTags returns this same Vector, so a change to it
   * reaches all such places.
   */
  public static Vector defaultTags;  
  
  static 
  {
    defaultTags = new Vector();
    defaultTags.addElement("routeButtons");
    defaultTags.addElement("image");
    defaultTags.addElement("address");
    defaultTags.addElement("contact");
    defaultTags.addElement("info");
    defaultTags.addElement("weather");
    
    defaultTags.addElement("footer");    
  }

  public Place() {
  }

  public Place (byte category_, String name_,
    Address contctInfo, GeoPoint pos) {
    category = category_;
    name = name_;
    contactInfo = contctInfo;
    position = pos;
  }   
    

  /**
   * Reads the compact format. For a timed place the stored update time is an offset: with baseTime
   * 1000 and a stored 25, updateTime becomes 1025. score is present from version 6, area from 7
   * and the entry list from 9; older versions leave them at their defaults.
   */
  public Place (CountingDataInputStream in, int baseTime, int version) {
    kind = in.readInt();    
    if (kind != 0) {
      updateTime = in.readInt() + baseTime;
      visible = in.readBoolean(); locked = in.readBoolean();
      active = in.readBoolean();
    }
    name = in.readString();
    flags = in.readByte();
    street = in.readString();    
    zip = in.readString();

    if (version>=6) score = in.readInt();    
    if (version>=7) area = in.readString();

    description = in.readShortString();
    if (in.readBoolean()) {
      contactInfo = new Address(in);
    }
    final int lat = in.readInt();
    final int lon = in.readInt();
    position = new GeoPoint(lat, lon);

    if (version >= 9)
      readEntries(in);
  }
  
  /**
   * Copies only the listed fields and takes a new category, so kind, entries, email, phone, flags
   * and the rest keep their defaults. contactInfo, position and image refer to the same objects as
   * in old.
   */
  public Place (final Place old, final byte category_) {
    this();
    area = old.area;
    category = category_;
    name = old.name;
    street = old.street;
    zip = old.zip;
    description = old.description;
    contactInfo = old.contactInfo;
    position = old.position;
    label = old.label;
    score = old.score;
    image = old.image;
  }

  /**
   * Reads the full format field by field in the exact order write emits them, so any change to one
   * must be mirrored in the other. The leading byte is read and ignored. An optional field whose
   * presence flag is false keeps its current value, which is null on a fresh Place.
   */
  @Override
  public Streamable read(CountingDataInputStream in) throws IOException {
    in.readByte(); // instance

    if (in.readBoolean()) {
      contactInfo = (Address)(new Address()).read(in);
    }
    if (in.readBoolean()) { // != null
      email = in.readString();
    }
    if (in.readBoolean()) { // != null
      phone = in.readString();
    }
    if (in.readBoolean()) { // != null
      label = in.readString();
    }
    if (in.readBoolean()) { // != null
      area = in.readString();
    }

    type = in.readByte();
    flags = in.readByte();
    kind = in.readInt();
    if (in.readBoolean()) { // != null
      image = (PlaceImage)(new PlaceImage()).read(in);
    }
    score = in.readInt();
    approved = in.readBoolean();
    rank = in.readInt();
    if (in.readBoolean()) { // != null
      description = in.readShortString();
    }
    // A count of zero or less leaves entries as it was; otherwise every Envelope is read in turn
    // and the array replaced.
    final int entriesLength = in.readInt();
    if (entriesLength > 0) {
      final Vector read = new Vector();
      for (int i=0; i < entriesLength; i++) {
        read.addElement((Envelope)(new Envelope()).read(in));
      }
      entries = new Envelope[read.size()];
      read.copyInto(entries);
    }//if
    visible = in.readBoolean();
    active = in.readBoolean();
    locked = in.readBoolean();

    if (in.readBoolean()) { // != null
      altName = in.readString();
    }
    if (in.readBoolean()) { // != null
      name = in.readString();
    }
    if (in.readBoolean()) { // != null
      street = in.readString();
    }
    if (in.readBoolean()) { // != null
      position = (GeoPoint)((new GeoPoint()).read(in));
    }
    sortIndex = in.readInt();
    timestamp = in.readLong();
    if (in.readBoolean()) { // != null
      displayName = in.readString();
    }
    if (in.readBoolean()) { // != null
      summary = in.readString();
    }
    updateTime = in.readInt();
    category = in.readByte();    
    if (in.readBoolean()) { // != null
      zip = in.readString();
    }
    priority = in.readInt(); // remember to update

    return this;
  }

  /**
   * Each optional string is written only when non-null and non-empty, so an empty string comes
   * back as absent after read. The leading byte is always 0.
   */
  @Override
  public void write(ProtocolWriter out) throws IOException {
    out.writeByte(0); // version 
    
    if (contactInfo != null) {
      out.writeBoolean(true);
      contactInfo.write(out);
    } else out.writeBoolean(false);
    
    if (email != null && email.length() > 0) {
      out.writeBoolean(true);
      out.writeString(email);
    } else out.writeBoolean(false);
    
    if (phone != null && phone.length() > 0) {
      out.writeBoolean(true);
      out.writeString(phone);
    } else out.writeBoolean(false);
    
    if (label != null && label.length() > 0) {
      out.writeBoolean(true);
      out.writeString(label);
    } else out.writeBoolean(false);
    
    if (area != null && area.length() > 0) {
      out.writeBoolean(true);
      out.writeString(area);
    } else out.writeBoolean(false);

    out.writeByte(type);
    out.writeByte(flags);
    out.writeInt(kind);

    if (image != null) {
      out.writeBoolean(true);
      image.write(out);
    } else out.writeBoolean(false);
    
    out.writeInt(score);
    out.writeBoolean(approved);
    out.writeInt(rank);
    
    if (description != null && description.length() > 0) {
      out.writeBoolean(true);
      out.writeShortString(description);
    } else {
      out.writeBoolean(false);
    }
    
    // The count is written even for a null array, as 0, so read knows how many Envelopes follow.
    out.writeInt(entries==null ? 0 : entries.length);
    if (entries!=null && entries.length>0)
      for (int i=0; i<entries.length; i++) {
        entries[i].write(out);
      }
      
      out.writeBoolean(visible);
      out.writeBoolean(active);
      out.writeBoolean(locked);
      if (altName != null && altName.length()>0) {
        out.writeBoolean(true);
        out.writeString(altName);
      } else out.writeBoolean(false);
      
      if (name != null && name.length()>0) {
        out.writeBoolean(true);
        out.writeString(name);
      } else out.writeBoolean(false);
      
      if (street != null && street.length()>0) {
        out.writeBoolean(true);
        out.writeString(street);
      } else out.writeBoolean(false);

      if (position != null) {
        out.writeBoolean(true);
        position.write(out);
      } else out.writeBoolean(false);

      out.writeInt(sortIndex);
      out.writeLong(timestamp);
      
      if (displayName != null && displayName.length()>0) {
        out.writeBoolean(true);
        out.writeString(displayName);
      } else out.writeBoolean(false);
      
      if (summary != null && summary.length()>0) {
        out.writeBoolean(true);
        out.writeString(summary);
      } else out.writeBoolean(false);
      
      out.writeInt(updateTime);
      out.writeByte(category);
      
      if (zip != null && zip.length()>0) {
        out.writeBoolean(true);
        out.writeString(zip);
      } else out.writeBoolean(false);
      
      out.writeInt(priority);

      // remember to update
  }
  
  /**
   * The entries of the given kind, in order.
   */
  public final Vector getEntryGroup(final int kind) {
    // Returns an empty Vector rather than null when entries is null or nothing matches.
    final Vector group = new Vector();
    if (entries != null)
      for (int i=0; i<entries.length; i++)
        if (entries[i].kind == kind) group.addElement(entries[i]);
    return group;
  }

  /**
   * Reads a count and that many Envelopes, then replaces entries. When the count is zero the
   * existing entries stay untouched.
   */
  public final void readEntries (CountingDataInputStream in) {
    final int count = in.read();
    if (count>0) {
      final Vector v = new Vector();
      
      for (int i=0; i<count; i++) 
        v.addElement(new Envelope(in));  
      
      // In demo mode entries of kinds 2 to 6 are dropped; the loop runs backwards so removing
      // index i does not shift entries not yet visited.
      if (UserSettings.getInstance().isDemoMode()) {
          for (int i=v.size()-1; i>=0; i--) switch (((Envelope)v.elementAt(i)).kind) {
            // remove unwanted content in demo mode
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: v.removeElementAt(i); break;
          }
      }      
      // Only current entries that already carry a payload are kept, as donors for the new list.
      final Vector old = new Vector();
      if (entries!=null && entries.length>0)
        for (int i=0; i<entries.length; i++) {
          final Envelope e = entries[i];
          if (e.isPayloadSet()) old.addElement(e);
        }

      entries = new Envelope[v.size()];
      for (int i=0; i<v.size(); i++) {
        // when loading, try to maintain payloads
        entries[i] = (Envelope)v.elementAt(i);
        // The first donor with the same kind, text, note and label hands its payload to the new
        // entry. Donors are not removed after a match, so one donor can supply several identical
        // new entries.
        old: for (int j=0; j<old.size(); j++) {
          final Envelope e = (Envelope)old.elementAt(j);
          if (entries[i].kind == e.kind && 
              Utils.equalsSafe(entries[i].text, e.text) &&
              Utils.equalsSafe(entries[i].note, e.note) &&
              Utils.equalsSafe(entries[i].label, e.label)) {
            entries[i].setPayload(e.getPayload());
            break old;
          }//if
        }//for j
        
      }//for i      
    }
  }

  /**
   * Writes the compact format; for example updateTime 1025 with baseTime 1000 is written as 25.
   * active is included only when merge is true, a missing position is written as 0, 0, and the
   * final 0 byte is the entry count.
   */
  public final void writeCompact(ProtocolWriter out, int baseTime, boolean merge) throws IOException {
    out.writeInt(kind);
    if (kind != 0) {
      if (baseTime == 0)
        out.writeInt(updateTime);
      else {
        // Written relative to baseTime; the reader adds baseTime back.
        out.writeInt(updateTime - baseTime);
      }
      out.writeBoolean(visible);
      out.writeBoolean(locked);
      if (merge) out.writeBoolean(active);
    }
    out.writeString(name);
    out.writeByte(flags);
    out.writeString(street);
    out.writeString(zip);

    out.writeInt(score);
    out.writeString(area);
    out.writeShortString(description);

    out.writeBoolean(contactInfo != null);
    if (contactInfo != null) {
      contactInfo.writeStrings(out);
    }
    out.writeInt(position==null?0:position.getLatitudeMicro());
    out.writeInt(position==null?0:position.getLongitudeMicro());
    
    out.writeByte(0); // no entries
  }
  
  public final String getName() { return name; }
  public final void setName(String name_) {
    name = name_;
  }  
  /**
   * Current time in whole seconds since the epoch, truncated to int.
   */
  public final void touch() {
    updateTime = (int)(System.currentTimeMillis() / 1000);
  }
  
  public boolean isTimed() {
    return kind != 0;
  }
  /**
   * No source shape for a base place; subclasses may override.
   */
  public Shape getSource() {
    return null;
  }

  
  //
  // comparison methods
  //
  public final int getCategoryIndex() {
    switch (category) {
      case 4: return 0;
      case 5: return 1;
      case 6: return active ? 2 : 3;
      case 9: return 4;
    }      
    return 5;
  }
  
  @Override
  public final int compare(final Object o, final int sortMode) {
    if (o instanceof Page && !(this instanceof Page)) {
      return Integer.MAX_VALUE;
    }    
    switch (sortMode) {
      case 0:final Place p0 = (Place)o; return sortKey().compareTo(p0.sortKey()); // name
      // The difference is truncated to int: distances 120.7 and 30.2 give 90, and two places less
      // than 1 apart compare as 0.
      case 1:final Place p1 = (Place)o; return (int)(distance()-p1.distance()); // distance
      case 4:final Place p4 = (Place)o; return sortIndex-p4.sortIndex;
      // Equal timestamps give 1, so this mode never returns 0.
      case 5:final Place p5 = (Place)o; return (timestamp<p5.timestamp) ? -1 : 1;
    }
    return 0;
  }

  /**
   * Lower-cased area and name joined by a slash, e.g. area "Old Town" and name "Cafe" give "old
   * town/cafe"; without an area the key starts with "/".
   */
  private String sortKey() {
    return (area != null ? area + "/" + name : "/" + name).toLowerCase();
  }
  /**
   * Reference point for distance; null here, so distance falls back to the last known position
   * held by Core.
   */
  public GeoPoint findPosition() {
    return null;
  }
  /**
   * Returns 1.0e8f as a sentinel for a missing or invalid position; getDistanceText tests for that
   * exact value.
   */
  public final float distance() {
    GeoPoint ref = findPosition();
    if (ref == null) {
      ref = Core.getInstance().events.lastPosition;
    }
    return (position == null || !position.isValid()) ?
      1.0e8f : ref.distanceTo(position);
  }
  
  public final long getTimestamp() { return timestamp; }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Place) {
      final Place other = (Place)obj;
      return (other.kind==0 || kind==0 || (other.kind == kind)) &&
        Utils.equalsNullSafe(other.name, name) &&
        Utils.equalsNullSafe(other.contactInfo, contactInfo) &&
        Utils.equalsNullSafe(other.position, position);
    }
    return false;
  }

  /**
   * Ignores kind, and also accepts unequal positions when both are present and distanceTo between
   * them is below 50.
   */
  public final boolean isSameAs(final Place place) {
    return Utils.equalsNullSafe(place.name, name) &&
      Utils.equalsNullSafe(place.contactInfo, contactInfo) &&
      (Utils.equalsNullSafe(place.position, position) ||
        ((place.position != null) && (position != null) &&
        place.position.distanceTo(position) < 50));
  }

  @Override
  public int hashCode() {
    return 42;
  }
  @Override
  public String toString() {
    return name;
  }
  
  /**
   * Picks a secondary line: displayName if set, else text from contactInfo chosen by what the name
   * already repeats, else formatted coordinates, else null.
   */
  public String getDisplayText () {  
    if (displayName != null)
      return displayName;
    if (contactInfo != null) {
      String s = name;
      if (s != null) {
        // A name equal to the city or district is followed only by region and country; a name
        // equal to the street gets city, region and country.
        if (s.equals(contactInfo.getCity()) ||
            s.equals(contactInfo.getDistrict())) {
          final Joiner j = new Joiner(", ");
          j.append(contactInfo.getRegion()); 
          j.append(contactInfo.getCountryName());
          return j.toString();
        }
        if (s.equals(contactInfo.getStreet())) {
          final Joiner j = new Joiner(", ");
          j.append(contactInfo.getCity());
          j.append(contactInfo.getRegion()); 
          j.append(contactInfo.getCountryName());
          return j.toString();
        }
      }
      // A name that already is the city line shows the region instead, and a city line equal to
      // the literal "null" falls back to the country name.
      if (s != null && s.equals(contactInfo.getCityLine()))
        return contactInfo.getRegion();
      if (contactInfo.getCityLine().equals("null"))
        return contactInfo.getCountryName();
      return contactInfo.getCityLine();
    }
    if (position != null && position.isValid()) {
      return position.formatLatitude() + ", " + position.formatLongitude();
    }
    return null;
  } 

  /**
   * A SimplePlace always fails this through its noSave tag.
   */
  public final boolean isSaveable() {
    return !isTimed() && category != 4 &&
      (position != null) && !hasTag("noSave");
  }
  public final boolean isShareable() {
    return !hasTag("noShare");
  }

  public boolean isBold() { return description!=null && description.startsWith("<b>"); }
  public String getDistanceText () {
    // The 1.0e8f sentinel from distance maps to null, so a place without a valid position shows no
    // distance text.
    return (distance() == 1.0e8f) ? null : Utils.formatDistance(distance(), false);
  }
  public ReviewSummary getMedia() {
    return null;
  }
  public Vector getTags() { return defaultTags; }
  public final boolean hasTag(String tag) { return getTags().contains(tag); }
  public String getDetail () { return null; }
  public String getInfo () { return null; }
  public final boolean isRouteable() {
    final boolean validPos = position != null && position.isValid();
    // Routing needs the last position status to be 1 or 2, a valid own position, category other
    // than 9, the routeButtons tag and no active navigation.
    final byte gp = Core.getInstance().events.lastPosition.status;
    return (gp == 2 || gp == 1) && validPos &&
    category != 9 && hasTag("routeButtons") &&
      !Core.getInstance().navigator.isActive();
  }


  /**
   * Does nothing without contactInfo. A known city is remembered under its country code and a
   * settings save is scheduled. The place also enters the favourites cache when it has a valid
   * position, category other than 6, is untimed and lacks noSave.
   */
  public final void cacheAndStore() {
    if (contactInfo != null) {
      if (contactInfo.getCity() != null){
        Catalog.remember(contactInfo.getCountryCode(), contactInfo.getCity());
        UserSettings.getInstance().scheduleSave();
      }
      if (position != null && position.isValid() &&
          category != 6 && !isTimed() && !hasTag("noSave")) {
        FavouritesManager.getInstance().addToCache(this);
      }
    }
  }
  /**
   * Only one entry receives the image: the first of kind 2, 3, 4, 6 or 9 with no payload yet. If
   * none qualifies, the image is not attached.
   */
  public final void addImage(final PlaceImage i) {
    // attach the image to the first matching entry without a payload
    for (int j=0; j<entries.length; j++) {
      final Envelope e = entries[j];
      final boolean pinned = e.kind == 2 ||
        e.kind == 3 || e.kind == 6 ||
        e.kind == 9 || e.kind == 4;
      if (pinned && !e.isPayloadSet()) {
        e.setPayload(i);
        break;
      }
    }
  }
  
  /**
   * Kind -1 returns the leading run of kind-5 entries, stopping at the first other entry. For n of
   * 0 or more, each kind-4 entry lowers the count and the one that reaches -1 is returned. For n =
   * 1, the first kind-4 entry brings the count to 0 and the second reaches -1 and is returned.
   */
  public final Vector getRoutesOfKind(int kind) {
    final Vector v = new Vector();
    for (int i=0; i<entries.length; i++) {
      if (kind == -1 && entries[i].kind == 5) {
        v.addElement(entries[i]);
      } else if (kind == -1 && entries[i].kind != 5) {
        break;
      }
      if (entries[i].kind == 4 && --kind == -1) {
        v.addElement(entries[i]);
      }
    }
    return v;
  }
  /**
   * First kind-9 entry, or null if there is none.
   */
  public final Envelope findRouteButton() {
    for (int i=0; i<entries.length; i++) {
      if (entries[i].kind == 9)
        return entries[i];
    }
    return null;
  }
}//class
