package com.mirafen.pivot;

import com.mirafen.biff.CellStyle2;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.StyleRef;

import java.util.HashMap;

/**
 * The cell styles of a pivot sheet's cells: those its pivot-area formats set, cell by cell. A
 * cell no format reaches keeps the sheet's style of the cell.
 */
public class StyleSource {
	private final Worksheet sheet;
	private final HashMap<Long, CellStyle2> styles = new HashMap<Long, CellStyle2>();
	private final HashMap<Integer, CellStyle2> kindStyles = new HashMap<Integer, CellStyle2>();
	private boolean disabled;

	public StyleSource(Worksheet sheet) {
		this.sheet = sheet;
	}

	private static Long key(int row, int col) {
		return Long.valueOf(((long) row << 32) | (col & 0xffffffffL));
	}

	/**
	 * The style a format set for the cell; a cell no format reaches keeps the sheet's style of the
	 * cell (its own, else the workbook's default style).
	 */
	public CellStyle2 styleAt(int row, int col) {
		CellStyle2 s = isDisabled() ? null : styles.get(key(row, col));
		if (s == null) {
			com.mirafen.biff.Cell cell = sheet.getCanvas().getCell(row, col);
			s = cell != null && cell.getStyle() != null ? cell.getStyle() : sheet.getBook().getDefaultStyle();
		}
		return s;
	}

	/**
	 * The cell's style showing numbers in the format.
	 */
	public CellStyle2 styleAt(int row, int col, NumberFormat format) {
		CellStyle2 base = styleAt(row, col);
		if (format == null) {
			return base;
		}
		CellStyle2 s = new CellStyle2();
		if (base != null) {
			s.copy(base, null);
		}
		s.setNumberFormat(format);
		return s;
	}

	/**
	 * The style of a data cell; getCell(row, col, range) and the plain form keep the cell's own.
	 */
	public CellStyle2 getCell(int row, int col) {
		return styleAt(row, col);
	}

	public CellStyle2 getCell(int row, int col, DataItem range) {
		return styleAt(row, col);
	}

	/**
	 * The style of a data cell showing a number of the data field in the format (a number format's
	 * code; null keeps the cell's).
	 */
	public CellStyle2 getCell(int row, int col, DataItem range, StringSink format) {
		if (format == null || format.isEmpty()) {
			return styleAt(row, col);
		}
		NumberFormat number = new NumberFormat();
		if (!number.parse(sheet.getCollationSource(), format)) {
			return styleAt(row, col);
		}
		return styleAt(row, col, number);
	}

	/**
	 * The style of a field's header cell.
	 */
	public CellStyle2 cellStyle(int row, int col, ArrayBase.Cell field) {
		return styleAt(row, col);
	}

	/**
	 * The style of a cell no field or item label takes.
	 */
	public CellStyle2 defaultStyle(int row, int col) {
		return styleAt(row, col);
	}

	/**
	 * Sets the style a format gives the cell.
	 */
	public void setStyle(int row, int col, CellStyle2 style) {
		if (style == null) {
			styles.remove(key(row, col));
		} else {
			styles.put(key(row, col), style);
		}
	}

	/**
	 * A reference to the style the sheet's format gives a kind of label (14 a page field
	 * showing all items).
	 */
	public StyleRef getStyleRef(int kind) {
		return new StyleRef(kind);
	}

	/**
	 * The style of the label kind the reference names, or null.
	 */
	public CellStyle2 styleOf(StyleRef ref) {
		return kindStyles.get(Integer.valueOf(ref.getIndex()));
	}

	/**
	 * The copy context a style is cloned in.
	 */
	public CopyInfo getFactory() {
		return new CopyInfo();
	}

	/**
	 * The style the sheet uses for cells styled like the given one.
	 */
	public CellStyle2 intern(CellStyle2 style) {
		for (CellStyle2 s : styles.values()) {
			if (s.equals((com.mirafen.collation.CopyableValue) style)) {
				return s;
			}
		}
		return style;
	}

	/**
	 * Drops the styles of every cell.
	 */
	public void clear() {
		styles.clear();
	}

	/**
	 * True when the sheet's formats are off, so cells keep the sheet's own styles.
	 */
	public boolean isDisabled() {
		return disabled || !sheet.isFormattedOption();
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
