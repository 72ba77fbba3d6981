/**
 * Walks ListNode links from a start node, returning each node's value and null once the chain
 * ends; hasNext reports whether one remains.
 */
public final class NodeIterator {
	private ListNode node;

	NodeIterator(ListNode startNode) {
		node = startNode;
	}

	
	
	public final boolean hasNext() {

		if (node != null)
			return true;

		return false;
	}

	
	
	public final Object next() {
		if (node == null)
			return null;

		Object value = node.value;
		node = node.next;

		return value;
	}

}
