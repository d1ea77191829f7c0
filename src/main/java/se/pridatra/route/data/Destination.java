/*
 * Plain record pairing a destination name with two integer indexes.
 */
package se.pridatra.route.data;

public final class Destination
{
    public String name;
    public int index;
    public int pointIndex;
}
