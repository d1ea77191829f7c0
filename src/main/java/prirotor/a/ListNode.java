/*
 * One link of DoublyLinkedList; the list's header node holds a null value.
 */
package prirotor.a;

public final class ListNode {
  Object value;
  ListNode next;
  ListNode prev;

  ListNode(Object value, ListNode next, ListNode prev) {
    this.value = value;
    this.next = next;
    this.prev = prev;
  }
}
