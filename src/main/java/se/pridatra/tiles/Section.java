/*
 * Stores a position, a magnitude split into an absolute value and a sign, and a type code for part
 * of a road; magnitude -7 gives magnitude 7 with negative set to true.
 */
package se.pridatra.tiles;

/**
 * Class for "section"s of a road. Describes properties for a subsection
 * of a road.
 */
public final class Section
{
    public OffsetLine[]               lines                = null;
    public int                        x                    = 0;
    public int                        y                    = 0;
    public int                        magnitude            = 0;
    public int                        flag                 = 0;
    public boolean                    negative             = false;
    public byte                       typeCode             = -1;

    public Section(int x, int y, int magnitude, int scale, byte typeCode)
    {
        this.x = x;
        this.y = y;
        this.magnitude = Math.abs(magnitude);
        flag = 0;
        negative = magnitude < 0;
        this.typeCode = typeCode;
    }
}
