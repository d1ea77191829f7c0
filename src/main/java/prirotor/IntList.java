/*
 * Growable int array with a separate logical size; get and put check only the backing array, not
 * that size.
 */
package prirotor;

public final class IntList {
	private int[] values = new int[0];
	private int size = 0;

	public final int getSize() {
		return this.size;
	}

	/**
	 * Growing copies into an array of exactly newSize; shrinking keeps the old array, and stale
	 * values past size stay in it.
	 */
	public final void setSize(int newSize) {
		if (newSize > this.values.length) {
			int[] grown = new int[newSize];
			if (this.size > 0) {
				System.arraycopy(this.values, 0, grown, 0, newSize > this.size ? this.size : newSize);
			}

			this.values = grown;
		}

		this.size = newSize;
	}

	public final int get(int index) {
		return this.values[index];
	}

	public final void put(int index, int value) {
		this.values[index] = value;
	}
}
