package se.pridatra.model;

import java.util.Vector;

import se.pridatra.util.Rankable;

/**
 * Trip meta-data class.
 */
public final class Trip implements Rankable {

  private String id;
  private String name;
  private String description;
  
  private long position;
  /**
   * A limit of -1 means no cap; getProgress caps only when the limit is positive.
   */
  private long limit = -1;
  
  private int state;
  
  private long totalLength;
  
  private Vector legs = new Vector();
  
  /**
   * Creates a new empty trip.
   * @param id Trip id.
   * @param name Trip name.
   * @param desc Trip description.
   */
  public Trip(String id, String name, String desc) {
    this.id = id;
    this.name = name;
    this.description = desc;
    // A new trip starts pending (1); states 1, 2 and 3 are pending, active and done.
    state = 1;
  }
  
  @Override
  public final int compare(Object other, int ignored) {
    // Order is by id alone, and a null id throws.
    return this.id.compareTo(((Trip)other).id);
  }
  
  /**
   * Identifies this trip.
   */
  public final String getId() {
    return this.id;
  }
  
  /**
   * The trip name.
   */
  public final String getName() {
    return this.name;
  }
  
  /**
   * The trip description.
   */
  public final String getDescription() {
    return this.description;
  }
  
  public final void setDescription(String newDescription) {
    this.description = newDescription;
  }
  
  /**
   * Returns the current progress, capped by a positive limit.
   */
  public final synchronized long getProgress() {
    // The progress never goes past a positive limit; for example, position 120 with limit 100
    // returns 100.
    if ((position >= limit) && (limit > 0)) {
      return limit;
    }
    return this.position;
  }
  
  /**
   * Sets the current progress.
   * @param position Progress.
   */
  public final synchronized void setPosition(long position) {
    this.position = position;
  }
  
  /**
   * Clears the progress limit; the argument is not used.
   * @param newLimit Ignored.
   */
  public final synchronized void resetLimit(long newLimit) {
    // Always clears the cap, whatever value is passed.
    this.limit = -1;
  }
  
  /**
   * Returns the local status of this trip.
   * @return Status {1, 2, 3} = {pending, active, done}.
   */
  public final synchronized int getState() {
    return this.state;
  }
  
  /**
   * Returns true if the current state is pending.
   */
  public final synchronized boolean isPending() {
    return this.state == 1;
  }
  
  /**
   * Returns true if the current state is active.
   */
  public final synchronized boolean isActive() {
    return this.state == 2;
  }
  
  /**
   * Returns true if the current state is done.
   */
  public final synchronized boolean isDone() {
    return this.state == 3;
  }
  
  /**
   * Mark this trip as pending.
   */
  public final synchronized void setPending() {
    this.state = 1;
  }
  
  /**
   * Mark this trip as active.
   */
  public final synchronized void setActive() {
    this.state = 2;
  }
  
   /**
   * Mark this trip as done.
   */
  public final synchronized void setDone() {
    this.state = 3;
    // Finishing a trip also clears the progress cap.
    this.limit = -1;
  }
  
  /**
   * Returns the number of segments in this trip.
   * @return Number of segments.
   */
  public final int getLegCount() {
    // The leg list and total are not synchronized, unlike the progress and state methods.
    return legs.size();
  }
  
  /**
   * Returns the summed duration of all segments.
   * @return Total duration.
   */
  public final long getTotalLength() {
    return totalLength;
  }
  
  public final String getLegName(int leg) {
    return ((TripLeg)legs.elementAt(leg)).name;
  }
  
  public final long getLegDuration(int leg) {
    return ((TripLeg)legs.elementAt(leg)).duration;
  }
  
  public final long getLegDurationByName(String legName) {
    for (int i = 0, count = legs.size(); i < count; i++) {
      // The first leg with a matching name wins; no match gives 0, and a null legName throws.
      if (legName.equals(((TripLeg)legs.elementAt(i)).name)) {
        return ((TripLeg)legs.elementAt(i)).duration;
      }
    }
    return 0;
  }
  
  public final void addLeg(String legName, long duration) {
    this.legs.addElement(new TripLeg(legName, duration));
    // The total is kept as a running sum, so leg durations must only be added through this method.
    totalLength += duration;
  }
}
