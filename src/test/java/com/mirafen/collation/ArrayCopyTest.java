/*
 * Exercises deep, shallow and in-place copying, comparison, sorting and growth of object arrays
 * whose elements are Bounds values. One CopyInfo is passed through a whole clone, and it records
 * each source element's copy, so an element met again, even inside a nested array, maps to the
 * same copy. The BoundsList subclass shows that a subclass can hold a typed alias of the storage,
 * which setItems keeps current whenever the storage is replaced.
 */
package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Copying and ordering of arrays of copyable values: NestedArray over ObjectArray, with Bounds as
 * elements.
 */
class ArrayCopyTest {

	/** A subclass with a typed view, kept by the setItems hook. */
	static class BoundsList extends NestedArray {
		/**
		 * Alias of the current storage, so elements can be read without casts; it is valid only
		 * while it is the array last passed to setItems.
		 */
		Bounds[] bounds;

		BoundsList() {
			super(Bounds.class);
		}

		@Override
		protected void setItems(Object[] items) {
			super.setItems(items);
			// The cast relies on the storage being created as a Bounds[] for the Bounds.class
			// element type given to the constructor.
			bounds = (Bounds[]) items;
		}
	}

	@Test
	void copyMakesOneCopyPerElementAndKeepsTheClass() {
		BoundsList list = new BoundsList();
		Bounds shared = new Bounds(1, 2, 3, 4);
		list.add(shared);
		list.add(new Bounds(5, 6, 7, 8));
		list.add(shared);

		CopyInfo info = new CopyInfo();
		// The clone is still a BoundsList, and info now maps each source element to its copy.
		BoundsList copy = (BoundsList) list.clone(info);

		assertEquals(3, copy.size());
		assertNotSame(shared, copy.get(0));
		// A compare result of 0 means equal field values, even though the objects differ.
		assertEquals(0, shared.compare((Bounds) copy.get(0)));
		// an element reached twice is copied once
		assertSame(copy.get(0), copy.get(2));
		assertSame(copy.get(0), info.getCopy(shared));
		// the typed view follows the copied storage
		assertSame(copy.get(1), copy.bounds[1]);
	}

	@Test
	void copyComparesEqualToItsSourceUntilAnElementChanges() {
		NestedArray list = new NestedArray(Bounds.class);
		list.add(new Bounds(1, 1, 2, 2));
		list.add(new Bounds(3, 3, 4, 4));

		NestedArray copy = (NestedArray) list.clone(new CopyInfo());
		// The cast selects the equals overload that compares values rather than the Object
		// identity check.
		assertTrue(copy.equals((CopyableValue) list));

		((Bounds) copy.get(1)).right = 9;
		// Raising one field of the copy's second element makes the copy order after its source;
		// dropping that element makes the shorter copy order first.
		assertTrue(copy.compare(list) > 0);
		copy.removeRange(1, 1);
		assertTrue(copy.compare(list) < 0);
	}

	@Test
	void nestedArraysAreCopiedLevelByLevel() {
		NestedArray rows = new NestedArray(NestedArray.class);
		// Fills rows with two inner arrays of Bounds, so both levels can be cloned.
		BaseValue.setArrayOfArrays(rows, Bounds.class, 2);
		Bounds shared = new Bounds(1, 1, 1, 1);
		((NestedArray) rows.get(0)).add(shared);
		((NestedArray) rows.get(1)).add(shared);
		((NestedArray) rows.get(1)).add(new Bounds(2, 2, 2, 2));

		CopyInfo info = new CopyInfo();
		// One CopyInfo serves the outer and both inner clones, which is what lets shared be copied
		// once.
		NestedArray copy = (NestedArray) rows.clone(info);
		NestedArray first = (NestedArray) copy.get(0);
		NestedArray second = (NestedArray) copy.get(1);

		assertNotSame(rows.get(0), first);
		assertEquals(2, second.size());
		assertNotSame(shared, first.get(0));
		// the element both inner arrays hold is copied once for the whole copy
		assertSame(first.get(0), second.get(0));
		assertEquals(0, copy.compare(rows));
	}

	@Test
	void plainObjectArrayCopiesIntoTheElementsItHolds() {
		ObjectArray source = new ObjectArray(Bounds.class);
		source.add(new Bounds(1, 2, 3, 4));
		source.add(new Bounds(5, 6, 7, 8));
		ObjectArray target = new ObjectArray(Bounds.class);
		Bounds held = new Bounds();
		target.add(held);

		// In-place copy: index 0 already holds an element, so the source values are written into
		// it, while index 1 gets a new copy.
		target.copy(source, new CopyInfo());
		assertEquals(2, target.size());
		assertSame(held, target.get(0));
		assertEquals(0, held.compare((Bounds) source.get(0)));
		assertNotSame(source.get(1), target.get(1));
	}

	@Test
	void assignCopyAndShallowCopyShareTheElements() {
		NestedArray list = new NestedArray(Bounds.class);
		Bounds a = new Bounds(0, 0, 1, 1);
		list.add(a);

		NestedArray assigned = new NestedArray(Bounds.class);
		// assignCopy, like a copy with CopyInfo.SHALLOW below, puts the source's own element
		// objects into the target.
		assigned.assignCopy(list, new CopyInfo());
		assertSame(a, assigned.get(0));

		NestedArray shallow = new NestedArray(Bounds.class);
		shallow.copy(list, new CopyInfo(CopyInfo.SHALLOW));
		assertSame(a, shallow.get(0));
	}

	@Test
	void copyOfAnEmptyArrayEmptiesTheTarget() {
		NestedArray target = new NestedArray(Bounds.class);
		target.add(new Bounds());
		// A copy from an empty source removes every element the target held.
		target.copy(new NestedArray(Bounds.class), new CopyInfo());
		assertTrue(target.isEmpty());
	}

	@Test
	void sortOrdersByCompareWithEmptySlotsLast() {
		NestedArray list = new NestedArray(Bounds.class);
		Bounds low = new Bounds(1, 0, 1, 0);
		Bounds high = new Bounds(9, 0, 9, 0);
		list.add(high);
		list.add(null);
		list.add(low);

		// The null slot sorts after both elements, whatever its position before.
		list.sort();
		assertSame(low, list.get(0));
		assertSame(high, list.get(1));
		assertNull(list.get(2));

		// a key change is put back in order by update
		low.top = 20;
		// After low's key rises from 1 to 20, above high's 9, update(0, 1) moves it behind high.
		list.update(0, 1);
		assertSame(high, list.get(0));
		assertSame(low, list.get(1));
	}

	@Test
	void growingKeepsElementsAndTypedView() {
		BoundsList list = new BoundsList();
		for (int i = 0; i < 50; i++)
			list.add(new Bounds(i, 0, i, 0));
		// Opens a null slot at index 10 and shifts elements 10 to 49 up by one, so Bounds 10 now
		// sits at index 11, read through the typed view.
		list.insertGap(10);
		assertNull(list.get(10));
		assertEquals(10, list.bounds[11].top);
		assertEquals(51, list.size());
		// pop removes and returns the last element, the Bounds built with 49.
		assertEquals(49, ((Bounds) list.pop()).top);
		assertEquals(50, list.size());
	}
}
