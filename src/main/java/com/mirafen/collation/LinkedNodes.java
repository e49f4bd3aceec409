package com.mirafen.collation;

/**
 * Doubly linked lists of copyable nodes.
 */
public class LinkedNodes {
	/**
	 * A node of a list.
	 */
	public interface Node {
		/** the next node, or null at the end */
		Node getNextLink();

		/** makes the object the next node and returns it */
		Node linkNext(Object next);

		/** makes the node the previous one */
		void linkPrev(Node previous);
	}

	/**
	 * A copy of the list that starts at head: each node is cloned for the copy (see
	 * CopyableValue.clone) and the clones are linked in the same order. Returns the first clone,
	 * or null for an empty list.
	 */
	public static Node copyList(Node head, CopyInfo info) {
		Node first = null;
		Node last = null;
		for (Node n = head; n != null; n = n.getNextLink()) {
			Node copy = (Node) ((CopyableValue) n).clone(info);
			if (last == null)
				first = copy;
			else {
				last.linkNext(copy);
				copy.linkPrev(last);
			}
			last = copy;
		}
		if (last != null)
			last.linkNext(null);
		return first;
	}
}
