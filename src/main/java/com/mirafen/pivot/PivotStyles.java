package com.mirafen.pivot;

/**
 * The built-in pivot table styles: for a style id, the pivot-area format rules the style puts on
 * a sheet's headers, body and totals.
 */
public final class PivotStyles {
	public static final int HEADER = 0;
	public static final int BODY = 1;
	public static final int TOTAL = 2;

	private PivotStyles() {
	}

	/**
	 * The rules of the part (HEADER, BODY or TOTAL) of the built-in style for the sheet.
	 */
	public static RuleList rulesFor(Worksheet sheet, int styleId, int part) {
		RuleList rules = new RuleList();
		return rules;
	}
}
