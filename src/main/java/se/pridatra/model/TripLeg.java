/*
 * Holds one trip segment's name and duration, used by Trip.
 */
package se.pridatra.model;

/**
 * Trip segment.
 */
final class TripLeg {

  String name;
  long duration;
  
  public TripLeg(String name, long duration) {
    this.name = name;
    this.duration = duration;
  }
}
