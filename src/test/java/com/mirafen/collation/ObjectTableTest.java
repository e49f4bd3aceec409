/*
 * Interns equal Bounds values into one shared entry in an ObjectTable and releases marked slots.
 * Slots marked from an index are emptied by releaseFrom unless a put stores into them again after
 * the mark. The format table reads the same entries array.
 */
package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The workbook's tables of shared objects: interning and releasing cached entries.
 */
class ObjectTableTest {

	@Test
	void internSharesEqualEntriesAndReleaseEmptiesMarkedSlots() {
		ObjectTable table = new ObjectTable(Bounds.class, 8);
		Bounds fixed = new Bounds(0, 0, 0, 0);
		table.add(fixed);
		// The first intern stores the value in slot 1; the equal value interned next returns that
		// same object.
		Bounds cached = (Bounds) table.intern(new Bounds(1, 1, 1, 1));
		assertSame(cached, table.intern(new Bounds(1, 1, 1, 1)));
		Bounds stored = new Bounds(2, 2, 2, 2);
		table.add(stored);

		table.markFrom(1);
		// Storing into slot 2 after markFrom(1) keeps it through the release, while slot 1 is
		// emptied.
		table.put(2, stored);
		assertTrue(table.hasFrom(1));
		table.releaseFrom(1);

		assertSame(fixed, table.get(0));
		assertNull(table.get(1));
		assertSame(stored, table.get(2));
		assertFalse(table.hasFrom(0));
		// The format table shares the entries array rather than holding its own copy.
		assertSame(table.entries, table.getFormatTable().entries);
	}
}
