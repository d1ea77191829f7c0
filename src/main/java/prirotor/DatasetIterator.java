/*
 * Base for iterators over a dataset's items at a tile level; reachedLevel is true only when the
 * iterator's level is at most the requested index and items remain.
 */
package prirotor;

public abstract class DatasetIterator {
	DatasetIterator() {
	}

	public final boolean reachedLevel(int index) {
		return this.getLevel() <= index && this.hasMore();
	}

	public abstract boolean advance(GeoCursor c) throws RouteException;

	public abstract void reset();

	public abstract TypeDescriptor getCurrentItem();

	public abstract int getLevel();

	public abstract boolean hasMore();

	public boolean canSkip() {
		return false;
	}

	public abstract GeoDataset getDataset();

	public abstract GeoCursor getCursor();
}
