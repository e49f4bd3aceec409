package com.mirafen.pivot;

import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeSet;
import com.mirafen.biff.Sheet2;

/**
 * The format a pivot-area rule gives the cells it selects: the rule's condition finds the ranges,
 * the view puts its style on every cell of them.
 */
public class RuleView {
	private final Worksheet sheet;
	private CellStyle2 style;

	private CellCondition rule;
	private boolean marked;

	public RuleView(Worksheet sheet, CellStyle2 style) {
		this.sheet = sheet;
		this.style = style;
	}

	/**
	 * A format read from a file: its style follows in the file.
	 */
	public RuleView(Worksheet sheet) {
		this(sheet, null);
	}

	/**
	 * The condition that selects the cells of the format.
	 */
	public CellCondition getRule() {
		return rule;
	}

	public void setRule(CellCondition rule) {
		this.rule = rule;
	}

	/**
	 * True for a format that only marks its area (an action) and gives it no style.
	 */
	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	/**
	 * True when the format's style follows it in the file.
	 */
	public boolean hasExtension() {
		return !marked;
	}

	public CellStyle2 getStyle() {
		return style;
	}

	public void setStyle(CellStyle2 style) {
		this.style = style;
	}

	/**
	 * Puts the style on the cells of the ranges.
	 */
	public void apply(RangeSet ranges) {
		if (style == null) {
			return;
		}
		Sheet2 canvas = ranges.getCellCount() > 0 ? ranges.getCell(0) : sheet.getCanvas();
		StyleSource styles = sheet.getStyleSource();
		for (int i = 0; i < ranges.size(); i++) {
			Range r = ranges.getRange(i);
			for (int row = r.getTop(); row <= r.getBottom(); row++) {
				for (int col = r.getLeft(); col <= r.getRight(); col++) {
					styles.setStyle(row, col, style);
					canvas.setCellValue(row, col, null, style, false);
				}
			}
		}
	}

	/**
	 * Takes the style into the workbook of the sheet again, after a copy or a load.
	 */
	public void relink() {
		if (style != null) {
			style = sheet.getBook().internStyle(style);
		}
	}
}
