package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rows x columns block of cells behind array formulas: resizing keeps cells, copying copies
 * values, not cells.
 */
class ArrayBlockTest {

	@Test
	void resizeKeepsCellsAndStorage() {
		ArrayBlock block = new ArrayBlock();
		block.resize(2, 3);
		Cell kept = block.getCell(1, 2);
		kept.setNumber(7);

		block.resize(4, 5);
		assertSame(kept, block.getCell(1, 2));
		assertEquals(20, block.size());

		// a smaller size keeps the lines, so working columns stay valid
		block.resize(1, 5);
		assertEquals(1, block.getRowCount());
		assertSame(kept, block.column(1)[2]);
		assertEquals(5, block.getRowLength(3));
	}

	@Test
	void copyFromCopiesValuesAndSameAsComparesThem() {
		ArrayBlock source = new ArrayBlock(2, 2);
		source.getCell(0, 1).setNumber(3);
		source.getCell(1, 0).setNumber(4);

		ArrayBlock copy = new ArrayBlock();
		copy.copyFrom(source);
		assertEquals(2, copy.getColumnCount());
		assertNotSame(source.getCell(0, 1), copy.getCell(0, 1));
		assertEquals(3, copy.getCell(0, 1).getNumber());
		assertTrue(copy.sameAs(source));

		copy.getCell(1, 0).setNumber(5);
		assertFalse(copy.sameAs(source));
		assertTrue(copy.isMatrix());
	}
}
