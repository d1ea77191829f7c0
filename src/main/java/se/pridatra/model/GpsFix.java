package se.pridatra.model;

import java.io.IOException;

import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Utils;

/**
 * The GpsFix class represents a GPS fix.
 */
public final class GpsFix extends GeoPoint {

  /**
   * Heading, in degrees.
   */
  public int angleDelta = -1;

  /**
   * Accuracy.
   */
  public float accuracy = 0f;

  /**
   * Speed.
   */
  public float speed = -1f;

  /**
   * Status: 0 valid, 1 invalid, 2 disconnected, 3 simulated, 4 tunnel.
   */
  public byte status = 0;

  /**
   * Flags.
   */
  public int flags = 0;

  /**
   * Timestamp, as returned by System.currentTimeMillis().
   */
  public long time = 0l;

  /**
   * Last seen value.
   */
  public int lastSeen = 0;

  /**
   * Number of hops.
   */
  public int hops = 0;

  /**
   * Index.
   */
  public int index = -1;

  /**
   * Bearing.
   */
  public float bearing = 0;

  /**
   * Heading rank.
   */
  public int rank = 0;
  
  /**
   * Status age.
   */
  public int age = 0;

  /**
   * Creates a new empty GPS fix object.
   */
  public GpsFix() {
    time = System.currentTimeMillis();
  }

  /**
   * Creates a GPS fix with the given parameters.
   * @param latitude Latitude.
   * @param longitude Longitude.
   * @param angleDelta Heading.
   */
  public GpsFix(float latitude, float longitude, int angleDelta) {
    super(latitude, longitude);
    this.angleDelta = angleDelta;
  }

  /**
   * Creates a GPS fix with the given parameters.
   * @param time Timestamp.
   */
  public GpsFix(long time) {
    this.time = time;
  }

  /**
   * Creates a GPS fix with the given parameters.
   * @param in Data input stream.
   * @param ignored Ignored.
   */
  private GpsFix(CountingDataInputStream in, boolean ignored) {
    // Coordinates arrive as integers in hundred-thousandths of a degree, so a stored 5933000
    // becomes 59.33 degrees.
    latitude = in.readInt() / 100000f;
    longitude = in.readInt() / 100000f;
    angleDelta = in.readShort();
    // Speed is sent in tenths, so a stored 125 becomes 12.5; toBytes multiplies by ten to match.
    speed = in.readShort() / 10f;
  }

  /**
   * Creates a GPS fix from the given position.
   * @param source Position.
   */
  public GpsFix(GeoPoint source) {
    super(source);
  }

  /**
   * Creates a GPS fix with the given parameters.
   * @param data GPS fix data.
   */
  public GpsFix(byte[] data) {
    // Fields are read in the order latitude, longitude, heading, speed; toBytes writes the same
    // order, and the two must change together.
    this(new CountingDataInputStream(data, false), false);
    time = System.currentTimeMillis();
    // A fix rebuilt from bytes is marked disconnected with zero speed, whatever speed was stored.
    status = 2;
    speed = 0;
  }

  /**
   * Returns the byte array representation of the object.
   * @throws IOException The method could not be completed.
   */
  public final byte[] toBytes() throws IOException {
    ProtocolWriter out = new ProtocolWriter();
    out.writeInt(getLatitudeMicro());
    out.writeInt(getLongitudeMicro());
    out.writeShort(angleDelta);
    // The cast truncates toward zero, so 12.37 is written as 123 and reads back as 12.3.
    out.writeShort((int)(speed * 10f));
    return out.toByteArray();
  }

  /**
   * Returns true if the fix is reliable.
   */
  public final boolean isReliable() {
    // A fix counts as unreliable when invalid, or when valid but older than 100 in age;
    // disconnected, simulated and tunnel fixes always count as reliable.
    return !(status == 1 || (status == 0 && age > 100));
  }

  /**
   * Returns true if the status is valid, simulated or tunnel.
   */
  @Override
  public final boolean isValid() {
    return (status == 0 || status == 3 || status == 4);
  }

  /**
   * Returns true if this fix is simulated or in a tunnel.
   */
  public final boolean isVirtual() {
    return (status == 3 || status == 4);
  }

  /**
   * Assigns a current creation timestamp to the fix.
   */
  public final void touch() {
    time = System.currentTimeMillis();
  }

  /**
   * Returns the difference between the given heading and the current fix heading.
   * @param testHeading Reference heading.
   * @return The difference, wrapped by one turn when outside -180..180.
   */
  public final int headingDelta(int testHeading) {
    // The result is shifted by one turn only once, so inputs within 0..359 give -180..180; for
    // example, 10 against 350 gives -340, returned as 20.
    int result = testHeading - angleDelta;
    if (result < -180) {
      return result + 360;
    } else if (result > 180) {
      return result - 360;
    } else {
      return result;
    }
  }

  /**
   * Returns the absolute value of headingDelta().
   * @param testHeading Reference heading.
   * @return Unsigned heading offset.
   */
  public final int absHeadingDelta(int testHeading) {
    return Math.abs(headingDelta(testHeading));
  }
  
  /**
   * Returns the fix bearing, with east=0, north=90, west=180, and south=270.
   */
  public final int angleFromEast() {
    // Converts a compass heading to an angle counted from east; heading 90 gives 0 and heading 180
    // gives -90, returned as 270.
    int result = 90 - angleDelta;
    return (result < 0) ? result + 360 : result;
  }
  
  /**
   * Returns true if the fix carries a speed; -1 marks none.
   */
  public final boolean hasSpeed() {
    return speed >= 0f;
  }

  /**
   * Returns true if the speed is above 70.
   */
  public final boolean isHighSpeed() {
    return speed > 70;
  }
  
  /**
   * Returns true if the latitude is within the accepted range.
   */
  public final boolean hasValidCoordinates() {
    // Only latitude is tested; the second pair of bounds adds nothing once the first pair holds.
    return ((latitude > -8500000f) && (latitude < 8500000f) && (latitude >= -18000000f) && (latitude <= 18000000f));
  }
  
  /**
   * Compares two fixes for equality, as defined by GeoPoint.
   * @param other Other fix.
   */
  @Override
  public final boolean equals(Object other) {
    return super.equals(other);
  }

  /**
   * Returns an integer for hashing purposes.
   * @return Hash value.
   */
  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  /**
   * Returns the status label for the given fix based on current connectivity.
   */
  public final String getLabel() {
    // Connectivity state 2 overrides the fix status when choosing the label.
    if ((Core.getInstance().events.lastPosition.status == 2)) {
      return AppServices.strings.lookupString(57);
    } else {
      return ((status == 2) ? AppServices.strings.lookupString(56) : AppServices.strings.lookupString(55));
    }
  }
  
  /**
   * Returns a human-readable description of the fix status.
   */
  @Override
  public final String toString() {
    StringBuffer buffer = new StringBuffer();
    switch (status) {
      case 0:
        buffer.append("Valid ");
        break;
      case 1:
        buffer.append("Invalid ");
        break;
      case 2:
        buffer.append("Disconnected ");
        break;
      case 3:
        buffer.append("Simulated ");
        break;
      case 4:
        buffer.append("Tunnel ");
        break;
    }
    buffer.append(latitude).append(" ").append(longitude);
    buffer.append(" ").append(speed);
    buffer.append(" ").append(angleDelta).append(" ").append(age);
    return buffer.toString();
  }

  /**
   * Returns the absolute heading difference between this fix and the
   * direction from (lat1, lon1) to (lat2, lon2).
   * @param lat1 Latitude.
   * @param lon1 Longitude.
   * @param lat2 Latitude.
   * @param lon2 Longitude.
   */
  public final int computeHeading(float lat1, float lon1, float lat2, float lon2) {
    // -1000 is used when both points coincide.
    int angle;
    // The longitude difference is scaled by the sine of the mean latitude before the angle is
    // taken.
    float deltaLongSin = (lon2 - lon1) * Utils.sin((lat1 + lat2) / 2f);
    float deltaLat = lat2 - lat1;
    if ((deltaLat != 0f) || (deltaLongSin != 0f)) {
      angle = ((AppServices.fastMath.compareFloats(deltaLat, deltaLongSin)));
    } else {
      // With both points equal, -1000 is passed on, and headingDelta shifts it by only one turn,
      // so the result is far outside 0..180.
      angle = -1000;
    }
    return absHeadingDelta(angle);
  }

}
