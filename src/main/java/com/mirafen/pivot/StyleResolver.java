package com.mirafen.pivot;

import com.mirafen.biff.CellStyle2;
import com.mirafen.collation.StyleRef;

/**
 * Picks the style of a page field cell: the style the sheet's formats give the cell, or the
 * style a label kind refers to.
 */
public class StyleResolver {
	private final Worksheet sheet;

	public StyleResolver(Worksheet sheet) {
		this.sheet = sheet;
	}

	public CellStyle2 resolve(int row, int col, FormulaChain field) {
		return sheet.getStyleSource().styleAt(row, col);
	}

	/**
	 * The cell's style, or when it has none the style the reference names.
	 */
	public CellStyle2 resolveWithStyle(int row, int col, FormulaChain field, StyleRef ref) {
		CellStyle2 s = resolve(row, col, field);
		if (s == null && ref != null) {
			s = sheet.getStyleSource().styleOf(ref);
		}
		return s;
	}
}
