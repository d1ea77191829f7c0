/*
 * A read-only window of count ints starting at base in a shared array. valueAt checks the index
 * only against the array's own bounds, not against count.
 */
package prirotor.a;

public final class IntArrayView {
  private int count;
  private int[] values;
  private int base;

  private IntArrayView() {}

  public IntArrayView(int[] values, int base, int count) {
    this.count = count;
    this.values = values;
    this.base = base;
  }

  public final int getCount() {
    return count;
  }

  public final int valueAt(int index) {
    return values[base + index];
  }
}
