package com.mirafen.pivot;

import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.Range;
import com.mirafen.biff.Region;

/**
 * An area of a pivot sheet as the pointer tools and the painter see it: its bounds, the ranges of
 * its field labels (which a pointer hit must avoid), and its fields.
 */
public class CursorPosition {
	private final Worksheet sheet;
	private final RangeSource source;

	public CursorPosition(Worksheet sheet, short axis) {
		this.sheet = sheet;
		this.source = new RangeSource(sheet, axis == 3 ? (CellHandler) sheet.frameRows()
				: axis == 2 ? sheet.getSecondaryRows() : sheet.getPrimaryRows());
	}

	/**
	 * The bounds of the area.
	 */
	public Range getRange() {
		return source.getRange();
	}

	/**
	 * The ranges of the area's field labels.
	 */
	public Region getRegion() {
		return source.getRegion();
	}

	public int size() {
		return source.size();
	}

	public int getCount() {
		return source.size();
	}

	/**
	 * The field whose label is range i.
	 */
	public SheetFormula getEntry(int i) {
		return (SheetFormula) source.entryAt(i);
	}

	/**
	 * True when the area's first field shows its first item collapsed.
	 */
	public boolean isCollapsed() {
		if (size() == 0 || !(getEntry(0) instanceof FormulaChain)) {
			return false;
		}
		FormulaChain f = (FormulaChain) getEntry(0);
		return f.getItemCount() > 0 && f.getItem(0).isCollapsed();
	}

	/**
	 * The style the area's labels are painted with.
	 */
	public CellStyle2 getStyle() {
		Range r = getRange();
		return sheet.getStyleSource().styleAt(r.getTop2(), r.getLeft());
	}
}
