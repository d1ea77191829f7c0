/*
 * Integer grid coordinate with an optional timestamp and a weight, usable as a hash key. Equality
 * looks only at x and y, and the hash is their sum, so (1,2) and (2,1) share a bucket but are not
 * equal. The stamp and weight play no part in equality.
 */
package se.pridatra.util;

public final class GridPoint {

    private int x = 0, y = 0;
    private long stamp;
    private float weight;

    public GridPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public GridPoint(int x, int y, long stamp) {
        this.x = x;
        this.y = y;
        this.stamp = stamp;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final long getStamp() {
        return stamp;
    }

	@Override
	public final int hashCode() {
        return x + y;
    }

    @Override
    public final boolean equals(Object obj) {
    	boolean ret = false;
    	if (obj instanceof GridPoint) {
    		GridPoint cell = (GridPoint)obj;
    		if (this.x == cell.x && this.y == cell.y) ret = true;
    	}
    	return ret;
    }

	@Override
	public final String toString() {
		return x+","+y;
	}

	public final void setWeight(float weight) {
	    this.weight = weight;
	}

    public final float getWeight() {
        return weight;
    }

}
