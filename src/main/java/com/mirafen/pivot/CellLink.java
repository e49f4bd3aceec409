package com.mirafen.pivot;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.KeyValue;

/**
 * A link between two cache fields whose items correspond: the items of the first (left) field are
 * put in the order of the second (right) one. Links of one field form a chain through the nodes
 * they lead to.
 */
public abstract class CellLink extends AbstractArray {
	private final Cell first;
	private final Cell second;
	private Cell node;
	private Cell nextNode;
	private Cell previousNode;

	protected CellLink(Cell first, Cell second) {
		this.first = first;
		this.second = second;
		this.node = second;
	}

	public Cell getFirst() {
		return first;
	}

	public Cell getSecond() {
		return second;
	}

	/**
	 * The field this link leads to.
	 */
	public Cell getNode() {
		return node;
	}

	public void linkTo(Cell node) {
		this.node = node;
	}

	public Cell getNextNode() {
		return nextNode;
	}

	public void setNextNode(Cell next) {
		nextNode = next;
	}

	public void setPreviousNode(Cell previous) {
		previousNode = previous;
	}

	/**
	 * The number of right items no left item corresponds to.
	 */
	protected int getPendingCount() {
		int n = 0;
		for (int i = 0; i < rightSize(); i++) {
			CellItem r = rightAt(i);
			boolean found = false;
			for (int j = 0; j < leftSize() && !found; j++) {
				found = leftAt(j).getIndex() == r.getIndex();
			}
			if (!found) {
				n++;
			}
		}
		return n;
	}

	@Override
	public void copyFrom(CopyableValue value, CopyInfo info) {
		CellLink other = (CellLink) value;
		node = other.node;
		nextNode = other.nextNode;
		previousNode = other.previousNode;
		super.copyFrom(value, info);
	}

	protected abstract CellItem rightAt(int index);

	protected abstract CellItem rightAtOffset(int offset);

	protected abstract int rightSize();

	protected abstract CellItem leftAt(int index);

	protected abstract CellItem leftAtOffset(int offset);

	protected abstract int leftSize();

	/**
	 * The item the key names, or null.
	 */
	protected abstract CellItem findMatch(KeyValue key, CollationSource collation);

	/**
	 * Makes the left items follow the right ones again.
	 */
	protected abstract void rebuildLinks();

	/**
	 * Takes this link's node out of the chain.
	 */
	protected abstract void unlinkNode();
}
