package com.mirafen.pivot;

import com.mirafen.biff.Range;
import com.mirafen.biff.Region;

/**
 * The label areas of a part of a pivot sheet as ranges: those of one area (an axis or the page
 * fields), or those a kind of pivot area condition picks (16 and 17 the page fields, 5 and 6 the
 * column axis, others the row axis; 3 the row labels and 4 the data, each one area below the
 * header rows). Entry i is the field whose labels range i holds.
 */
public class RangeSource {
	private final Worksheet sheet;
	private final CellHandler area;
	private short kind;

	public RangeSource(Worksheet sheet, CellHandler area) {
		this.sheet = sheet;
		this.area = area;
	}

	public RangeSource(Worksheet sheet, short kind) {
		this(sheet, kind == 16 || kind == 17 ? (CellHandler) sheet.frameRows()
				: kind == 5 || kind == 6 ? sheet.getSecondaryRows() : sheet.getPrimaryRows());
		this.kind = kind;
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
		if (kind == 3 || kind == 4) {
			Region body = new Region();
			Range bounds = sheet.getBounds();
			int left = kind == 3 ? bounds.getLeft() : sheet.getFirstCol();
			int right = kind == 3 ? sheet.getFirstCol() - 1 : bounds.getRight();
			if (sheet.getFirstRow() <= bounds.getBottom() && left <= right) {
				body.addRangeDefault(sheet.getFirstRow(), left, bounds.getBottom(), right);
			}
			return body;
		}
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
