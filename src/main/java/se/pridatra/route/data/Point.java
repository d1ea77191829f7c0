/*
 * Plain record holding a pair of integer x and y offsets.
 */
package se.pridatra.route.data;

public final class Point
{
    public int xOffset, yOffset;
}
