/*
 * A circular doubly linked list of objects built around a sentinel header node. An empty list is
 * the header linked to itself, so insertBefore and unlink never test for null neighbours, and size
 * tracks the count. ListCursor walks and edits the list through the package-level node links.
 */
package prirotor.a;

import java.util.NoSuchElementException;

public final class DoublyLinkedList {
  protected transient ListNode header = new ListNode(null, null, null);
  protected transient int size = 0;

  public DoublyLinkedList() {
    header.next = header.prev = header;
  }

  public final Object getFirst() {
    if (size == 0) throw new NoSuchElementException();
    return header.next.value;
  }

  /**
   * On an empty list, header.next is the header itself, so unlink throws NoSuchElementException.
   */
  public final Object removeFirst() {
    Object first = header.next.value;
    unlink(header.next);
    return first;
  }

  public final void addLast(Object e) {
    insertBefore(e, header);
  }

  public final int getSize() {
    return size;
  }

  public final ListCursor listIterator(int index) {
    ListCursor cursor =
        new ListCursor(this, index);
    return cursor;
  }

  protected final ListNode insertBefore(Object e, ListNode nextNode) {
    ListNode newNode = new ListNode(e, nextNode, nextNode.prev);
    newNode.prev.next = newNode;
    newNode.next.prev = newNode;
    size++;
    return newNode;
  }

  protected final void unlink(ListNode nextNode) {
    if (nextNode == header) {
      throw new NoSuchElementException();
    }

    nextNode.prev.next = nextNode.next;
    nextNode.next.prev = nextNode.prev;
    size--;
  }
}
