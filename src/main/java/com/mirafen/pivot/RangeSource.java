package com.mirafen.pivot;

import com.mirafen.biff.Range;
import com.mirafen.biff.Region;

/**
 * The label areas of a part of a pivot sheet as ranges: those of one area (an axis or the page
 * fields), or those a kind of pivot area condition picks (16 and 17 the page fields, 5 and 6 the
 * column axis, others the row axis). Entry i is the field whose labels range i holds.
 */
public class RangeSource {
	private final Worksheet sheet;
	private final CellHandler area;

	public RangeSource(Worksheet sheet, CellHandler area) {
		this.sheet = sheet;
		this.area = area;
	}

	public RangeSource(Worksheet sheet, short kind) {
		this(sheet, kind == 16 || kind == 17 ? (CellHandler) sheet.frameRows()
				: kind == 5 || kind == 6 ? sheet.getSecondaryRows() : sheet.getPrimaryRows());
	}

	/**
	 * 1 for the rows, 2 the columns, 3 the page fields, 0 no area.
	 */
	public int getMode() {
		return area != null ? area.getKind() : 0;
	}

	/**
	 * The ranges of the field labels.
	 */
	public Region getRegion() {
		if (area instanceof ArrayBase) {
			return ((ArrayBase) area).getRanges();
		}
		if (area instanceof PivotLayout) {
			return ((PivotLayout) area).getRanges();
		}
		return new Region();
	}

	/**
	 * The whole area.
	 */
	public Range getRange() {
		if (area instanceof ArrayBase) {
			return ((ArrayBase) area).getRegion();
		}
		if (area instanceof PivotLayout) {
			return ((PivotLayout) area).getArea();
		}
		return new Range(sheet.getBounds());
	}

	public int size() {
		return getRegion().size();
	}

	/**
	 * The field whose label is at range i.
	 */
	public CellEntry entryAt(int i) {
		if (area instanceof ArrayBase) {
			return (CellEntry) ((ArrayBase) area).getCell(i);
		}
		if (area instanceof PivotLayout) {
			return (CellEntry) ((PivotLayout) area).getItem(i);
		}
		return null;
	}

	public int indexOf(CellEntry entry) {
		for (int i = 0; i < size(); i++) {
			if (entryAt(i) == entry) {
				return i;
			}
		}
		return -1;
	}
}
