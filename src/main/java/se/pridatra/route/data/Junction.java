/*
 * Plain record of a point index, turn type and distance.
 */
package se.pridatra.route.data;

public final class Junction
{
    public int pointIndex;
    public int turnType;
    public int distance;
}
