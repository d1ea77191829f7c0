/*
 * An unsynchronized list backed by an Object array whose capacity can exceed its size; add
 * appends, removals shift later items left, and equals and hashCode compare contents in order.
 */
package prirotor.config;

/**
 * A small object list that does not synchronize and does not implement the
 * Collection interface. It grows its underlying array in a Vector like way.
 */
public final class ObjectList {

  public ObjectList() {
    clear();
  }

  public final void clear() {
    values = new Object[0];
    length = 0;
  }

  public final int size() {
    return length;
  }

  public final Object get(int n) {
    return values[n];
  }

  public final void set(int n, Object o) {
    values[n] = o;
  }

  /**
   * Shifts the items after n left by one and nulls the freed last slot so it holds no reference.
   */
  public final void removeAt(int n) {
    for (int i = n; i < length - 1; ++i) {
      values[i] = values[i + 1];
    }
    --length;
    values[length] = null;
  }

  /**
   * Removes only the first match, found by equals or, for null, by a null slot; an absent object
   * leaves the list unchanged.
   */
  public final void remove(Object o) {
    int index = -1;
    if (o == null) {
      for (int i = 0; i < length; ++i) {
        if (values[i] == null) {
          index = i;
          break;
        }
      }
    }
    else {
      for (int i = 0; i < length; ++i) {
        if (o.equals(values[i])) {
          index = i;
          break;
        }
      }
    }

    if(index >= 0) removeAt(index);
  }

  public final Object peek() {
    return values[length - 1];
  }

  /**
   * Grows only when full, to (length+1)*3/2+4 slots: 0 to 5, then 5 to 13. Length is restored to
   * its old value before the shift, whose count length-index is zero, so o always lands at the
   * end.
   */
  public final void add(Object o) {
    int delta = 4;
    int index = length;
    Object[] items = values;
    if (items.length == length) {
      int n = delta;
      if (items.length < length * 3 / 2 + n) {
        int z = length;
        int l = length + 1;
        n = delta;
        int newLength = l * 3 / 2 + n;
        if (newLength > items.length) {
          items = new Object[newLength];
          if (z > 0)
            System.arraycopy(values, 0, items, 0, newLength > z ? z : newLength);
        }
        else if (newLength < items.length) {
          for (int i = newLength; i < items.length; ++i)
            items[i] = null;
        }
        length = newLength;
        length = z;
      }
    }
    values = items;
    if (length > 0)
      System.arraycopy(values, index, values, index + 1, length - index);
    values[index] = o;
    ++length;

  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof ObjectList))
      return false;
    ObjectList o = (ObjectList)obj;
    if (length != o.length)
      return false;
    for (int i = 0; i < length; ++i) {
      Object x = values[i];
      Object y = o.values[i];
      // The x == y test lets identical elements match without calling equals.
      if (!(x == null ? y == null : x == y || x.equals(y)))
        return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    int result = 1;
    for (int i = 0; i < length; ++i) {
      Object o = values[i];
      result = 31 * result + (o == null ?
                              0 :
                              o.hashCode());
    }
    return result;
  }

  /**
   * Returns the backing array itself, so it may be longer than size() with trailing nulls, and
   * writes to it change the list.
   */
  public final Object[] toArray() {
    return values;
  }

  private Object[] values;

  private int length;
}
