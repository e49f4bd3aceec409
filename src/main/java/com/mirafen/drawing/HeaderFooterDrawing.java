package com.mirafen.drawing;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures a workbook file places in the headers and footers of its sheets (the "&G" fields).
 */
public class HeaderFooterDrawing
{
	/** set once a header or footer picture record was read */
	public boolean active;

	/** the pictures read, each named by its section (LH, CH, RH, LF, CF, RF) */
	public final List<FormattedCell> pictures = new ArrayList<FormattedCell>();
}
