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

	protected void setHead(Cell head) {
		this.head = head;
	}

	/**
	 * The first group field made from the head, or null.
	 */
	public Cell getNextMember() {
		return members.isEmpty() ? null : members.get(0);
	}

	/**
	 * The group field after the given one, or null.
	 */
	public Cell memberAfter(Cell member) {
		int i = members.indexOf(member);
		return i >= 0 && i + 1 < members.size() ? members.get(i + 1) : null;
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

	public void removeMember(Cell member) {
		members.remove(member);
	}

	public int getMemberCount() {
		return members.size();
	}
}
