/*
 * Growable array list with a public backing array and element count. insert shifts later elements
 * right and grows the array when it is full. equals and hashCode look only at the first size
 * elements, in order.
 */
package unnamed;

public final class ObjectList
{
    public Object[] elements = new Object[0];
    public int size = 0;

    public final void insert(int index, Object element)
    {
        if (this.elements.length == this.size)
        {
            // When the array is full, its length equals size, so both size checks pass. The array
            // is replaced by one of length ((size + 1) * 3) / 2 + 4 holding the old size elements,
            // and size ends unchanged. For example, an empty list grows to 5 slots and a full list
            // of 5 grows to 13.
            int newSize = (this.size * 3) / 2 + 4;
            if (this.elements.length < newSize)
            {
                int oldSize = this.size;

                int grownSize = ((this.size + 1) * 3) / 2 + 4;
                if (grownSize > this.elements.length)
                {
                    Object[] newElements = new Object[grownSize];
                    if (this.size > 0)
                    {
                        int srcPos;
                        int count;
                        if (grownSize > this.size)
                        {
                            srcPos = 0;
                            count = this.size;
                        }
                        else
                        {
                            srcPos = 0;
                            count = grownSize;
                        }
                        System.arraycopy(this.elements, srcPos, newElements, 0, count);
                    }
                    this.elements = newElements;
                }
                else if (grownSize < this.elements.length)
                {
                    for (int j = grownSize; j < this.elements.length; j++)
                    {
                        this.elements[j] = null;
                    }
                }
                this.size = grownSize;
                this.size = oldSize;
            }
        }
        if (this.size > 0)
        {
            // Elements from index to size - 1 move one slot right, so index must lie between 0 and
            // size.
            System.arraycopy(this.elements, index, this.elements, index + 1, this.size - index);
        }
        this.elements[index] = element;
        this.size++;
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (other instanceof ObjectList)
        {
            ObjectList o = (ObjectList) other;
            if (this.size == o.size)
            {
                for (int i = 0; i < this.size; i++)
                {
                    Object o1 = this.elements[i];
                    Object o2 = o.elements[i];
                    // Each pair of elements must both be null, be identical or satisfy equals.
                    if (!(o1 == null ? o2 == null : o1 == o2 || o1.equals(o2)))
                    {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        int hashCode = 1;

        for (int i = 0; i < this.size; i++)
        {
            Object elem = this.elements[i];
            // This is the 31-based rolling hash also used by java.util.List, so a list holding one
            // null hashes to 31.
            hashCode = 31 * hashCode + (elem == null ? 0 : elem.hashCode());
        }

        return hashCode;
    }
}
