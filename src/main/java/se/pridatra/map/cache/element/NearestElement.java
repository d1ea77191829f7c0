/*
 * Pairs a road element with the score it was found at; toString prints the score before the road.
 */
package se.pridatra.map.cache.element;

public final class NearestElement
{
  public RoadElement element;
  public float distance;

  public NearestElement(RoadElement element, float distance)
  {
    this.element = element;
    this.distance = distance;
  }

  @Override
  public final String toString()
  {
    return distance + ": " + element;
  }
}
