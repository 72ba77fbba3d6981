/**
 * A linked list of objects. A path is a Move of Squares; a move list is a Move of paths.
 */
public final class Move {
    private ListNode head;
    private ListNode tail;
    private int count;

    public Move() {
    }

    public final void add(Object value) {
        ListNode node = new ListNode(value);
        if (this.tail == null) {
            this.head = node;
        } else {
            this.tail.next = node;
        }
        this.tail = node;
        ++this.count;
    }

    public final void addFirst(Object value) {
        ListNode node = new ListNode(value);
        node.next = this.head;
        this.head = node;
        if (this.tail == null) {
            this.tail = node;
        }
        ++this.count;
    }

    /** The head value, or null when the list is empty. */
    public final Object first() {
        return this.head == null ? null : this.head.value;
    }

    /** Removes the head and returns its value, or null when the list is empty. */
    public final Object pollFirst() {
        if (this.head == null) {
            return null;
        }
        Object value = this.head.value;
        this.head = this.head.next;
        if (this.head == null) {
            this.tail = null;
        }
        --this.count;
        return value;
    }

    /** Drops the head and returns the new head value, or null. */
    public final Object rest() {
        this.pollFirst();
        return this.first();
    }

    public final int size() {
        return this.count;
    }

    public final boolean isEmpty() {
        return this.head == null;
    }

    public final NodeIterator iterator() {
        return new NodeIterator(this.head);
    }
}
