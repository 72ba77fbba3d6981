/**
 * One link of a singly linked chain: a stored value and the next link.
 */
public final class ListNode {
    Object value;
    ListNode next;

    ListNode(Object value) {
        this.value = value;
    }
}
