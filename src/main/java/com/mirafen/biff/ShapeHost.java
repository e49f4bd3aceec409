package com.mirafen.biff;

import com.mirafen.collation.FormatOptions;

/**
 * The owner of a cell value with a reference (ShapeCell): the workbook references are parsed in
 * and the options they are parsed with.
 */
public interface ShapeHost
{
	public Workbook getWorkbook();

	public FormatOptions getOptions();
}
