/*
 * Cursor into geometry records that adds ring, path, bounds and coordinate reads, plus rebinding
 * to another cursor's position or to an empty, unbound state.
 */
package prirotor;

public abstract class GeoCursor extends DataCursor {
	GeoCursor() {
	}

	/**
	 * The short index is widened to int and passed straight to getSibling.
	 */
	public final DataCursor getMember(short index) {
		return this.getSibling((int) index);
	}

	/**
	 * Points this cursor at what cursor points at; null leaves it unbound.
	 */
	public final void setCursor(DataCursor cursor) {
		if (cursor == null) {
			this.assign(null, null, (short) 0, 0, (short) 0, null);
		} else {
			this.assignFrom(cursor);
		}
	}

	public abstract void readRing(PointArray p);

	public abstract void readPath(PointArray p, IntList l);

	public abstract void getBounds(int[] min, int[] max);

	public abstract void fillCoordinates(int[] coordinates);
}
