/*
 * Marks items of one pivot field chosen by a bit mask. applyToPivot picks entries of the field's
 * rows by position according to selectMode, and applyToItem stamps each picked entry that contains
 * itemIndex with the stored value and a fixed kind code. The remaining hooks return fixed results:
 * no filter range, never empty, always enabled, and no change from range, record or coverage
 * checks.
 */
package com.mirafen.pivot;

/**
 * Filter that shows items of a pivot field selected by a mode bit mask.
 */
public class PivotFieldRangeFilter extends Token {
	private final short   fieldIndex;
	private final int     selectMode;
	private final int     itemIndex;
	private final int     value;

	/**
	 * Representation of a range filter applied to a Pivot Field.
	 */
	public PivotFieldRangeFilter( short fieldIndex, int selectMode, int itemIndex, int value ) {
		this.fieldIndex     = fieldIndex;
		this.selectMode     = selectMode;
		this.itemIndex      = itemIndex;
		this.value          = value;
	}

	@Override
	FilterRange getFilterRange() {
		return null;
	}

	/**
	 * Returns whether the entry holds itemIndex; only then is it changed.
	 */
	boolean applyToItem( SheetFormula field ) {
		boolean found = field.containsItem(itemIndex);
		if (found) {
			field.setValue(value);
			field.setKindCode( (short) 0x1F );
		}
		return found;
	}

	@Override
	boolean applyToPivot( Worksheet pivot ) {
		// get filtered field
		CursorPosition field = pivot.getFieldRows( fieldIndex );
		boolean changed = false;
        int itemCount = field != null ? field.size() : 0;
		if ( field != null && itemCount > 0 )
		{
            // Mode 8 alone picks just the last entry, and mode 0 picks the first entry only when
            // it is also the only one.
            if (selectMode == 8) {
                changed |= applyToItem(field.getEntry(itemCount - 1));
            } else if (selectMode == 0) {
                // take only first element
                if (itemCount == 1) {
                    changed |= applyToItem(field.getEntry(0));
                }
            } else {
                // take odd/even indices
                boolean flag = (selectMode & 1) != 0;

                // Entry 0 is governed by bit 1, then entries alternate between bit 2 and bit 4,
                // and the last entry also needs bit 8. With mode 11 and four entries, entries 0, 1
                // and 3 are picked and entry 2 skipped.
                int k = 0;
                for (int j = 1; j < itemCount; ++j) {
                    if (flag) {
                        changed |= applyToItem(field.getEntry(j - 1));
                    }

                    flag = (selectMode & (k != 0 ? 4 : 2)) != 0;
                    k = (k == 0 ? 1 : 0);
                }

                // include last element?
                if (flag && (selectMode & 8) != 0) {
                    changed |= applyToItem(field.getEntry(itemCount - 1));
                }
            }
		}

		return changed;
	}

	/**
	 * Nothing ever gets removed.
	 * @return false
	 */
	@Override
	boolean isEmpty() {
		return false;
	}

	@Override
	boolean applyToRange( Worksheet worksheet, int formatType, int arg ) {
		return false;
	}

	@Override
	boolean covers( Token parameter ) {
		return false;
	}

	@Override
	boolean applyToRecord( SpillRange tuples, CellSpan.ItemList detail, int flags ) {
		return false;
	}

	@Override
	void reset() { }

	@Override
	protected boolean isEnabled() {
		return true;
	}

}
