package com.mirafen.pivot;

import com.mirafen.collation.AbstractArray;

import java.util.ArrayList;

/**
 * The grouping of cache fields: the fields grouped together and the place of one field in it. The
 * head is the base field; the members are the group fields made from it, in order.
 */
public abstract class Grouping extends AbstractArray {
	private final ArrayList<Cell> members = new ArrayList<Cell>();
	private Cell head;

	protected Grouping(Cell head) {
		this.head = head;
	}

	/**
	 * The base field of the grouping.
	 */
	public Cell getHead() {
		return head;
	}

	/**
	 * The first group field made from the head, or null.
	 */
	public Cell getNextMember() {
		return members.isEmpty() ? null : members.get(0);
	}

	/**
	 * The next field of the family after the head, or null.
	 */
	public Cell getNextSibling() {
		return getNextMember();
	}

	public void addMember(Cell member) {
		if (!members.contains(member)) {
			members.add(member);
		}
	}
}
