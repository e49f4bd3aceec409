package com.mirafen.collation;

/**
 * The built-in number formats of a workbook: their codes by index, their categories, and which
 * of them format text. Categories: 0 general, 2 number, 3 currency, 4 date or time, 5 percent,
 * 6 fraction, 7 scientific, 8 text, 10 accounting.
 */
public class Defaults {
	public final String[] formatCodes = {
		"General", "0", "0.00", "#,##0", "#,##0.00",
		"\"$\"#,##0_);(\"$\"#,##0)", "\"$\"#,##0_);[Red](\"$\"#,##0)",
		"\"$\"#,##0.00_);(\"$\"#,##0.00)", "\"$\"#,##0.00_);[Red](\"$\"#,##0.00)",
		"0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??",
		"m/d/yy", "d-mmm-yy", "d-mmm", "mmm-yy", "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss",
		"m/d/yy h:mm", "General", "General", "General", "General", "General", "General", "General",
		"General", "General", "General", "General", "General", "General", "General",
		"#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
		"_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)",
		"_(\"$\"* #,##0_);_(\"$\"* (#,##0);_(\"$\"* \"-\"_);_(@_)",
		"_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)",
		"_(\"$\"* #,##0.00_);_(\"$\"* (#,##0.00);_(\"$\"* \"-\"??_);_(@_)",
		"mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0", "@"
	};

	public final short[] formatTypes = {
		0, 2, 2, 2, 2, 3, 3, 3, 3, 5, 5, 7, 6, 6,
		4, 4, 4, 4, 4, 4, 4, 4,
		4, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		2, 2, 2, 2,
		10, 10, 10, 10,
		4, 4, 4, 7, 8
	};

	public final boolean[] textFlags = new boolean[formatCodes.length];

	/**
	 * The default texts of the source by id (index 9: the formula a new chart's data starts
	 * from). Like the other string tables of the code, the ids keep empty values.
	 */
	public final String[] texts = { "", "", "", "", "", "", "", "", "", "" };

	public Defaults() {
		textFlags[formatCodes.length - 1] = true;
	}
}
