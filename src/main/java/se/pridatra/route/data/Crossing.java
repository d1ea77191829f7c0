/*
 * Plain record of a point index, lane and offset.
 */
package se.pridatra.route.data;

public final class Crossing
{
    public int pointIndex, lane, offset;
}
