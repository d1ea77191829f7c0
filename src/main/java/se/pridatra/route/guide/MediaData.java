/*
 * Raw media bytes with a short rank, which Route.read uses as a distance budget.
 */
package se.pridatra.route.guide;

public final class MediaData
{
    private byte[] data;
    private short rank;

    public final byte[] getData()
    {
        return data;
    }

    public final short getRank()
    {
        return rank;
    }

    public MediaData(byte[] data, short rank)
    {
        this.data = data;
        this.rank = rank;
    }
}
