/*
 * Iterates over a DoublyLinkedList and edits it in place. nextNode is the node the next call to
 * next returns, with the header standing for the end, and lastNode is the node that remove and
 * copy work on.
 */
package prirotor.a;

import java.util.NoSuchElementException;

public final class ListCursor {
  private DoublyLinkedList list;

  private ListNode nextNode;
  private ListNode lastNode;

  private ListCursor(DoublyLinkedList list, ListNode nextNode, ListNode lastNode) {
    this.list = list;
    this.nextNode = nextNode;
    this.lastNode = lastNode;
  }

  /**
   * The index may equal size, which places the cursor at the end. Otherwise nextNode ends on the
   * element at that index, whichever direction the walk takes.
   */
  ListCursor(DoublyLinkedList list, int index) {
    this.list = list;
    if (index < 0 || index > list.size) {
      throw new IndexOutOfBoundsException(
          "Index: " +
          index + ", Size: " +
          list.size);
    }

    // walk from whichever end is closer
    if (index < (list.size >> 1)) {
      nextNode = list.header.next;
      for (int i = 0; i < index; i++) {
        lastNode = nextNode;
        nextNode = nextNode.next;
      }
    } else {
      nextNode = list.header;
      for (int i = list.size; i > index; i--) {
        lastNode = nextNode;
        nextNode = nextNode.prev;
      }
    }
  }

  public final boolean hasNext() {
    return nextNode != list.header;
  }

  public final Object next() {
    if (nextNode == list.header) {
      throw new NoSuchElementException();
    }
    Object value = nextNode.value;
    lastNode = nextNode;
    nextNode = nextNode.next;
    return value;
  }

  /**
   * Returns a new cursor whose next call to next returns lastNode again. It throws when lastNode
   * is the header.
   */
  public final ListCursor copy() {
    if (lastNode == list.header) {
      throw new NoSuchElementException();
    }
    return new ListCursor(list, lastNode, lastNode.prev);
  }

  public final void remove() {
    try {
      list.unlink(lastNode);
    } catch (NoSuchElementException e) {
      // Removing when lastNode is the header surfaces as IllegalStateException instead.
      throw new IllegalStateException();
    }
  }

  public final void add(Object e) {
    list.insertBefore(e, nextNode);
    lastNode = nextNode.prev;
  }
}
