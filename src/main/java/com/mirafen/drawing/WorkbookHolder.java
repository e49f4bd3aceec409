package com.mirafen.drawing;

/**
 * Something that can hand out the drawing context (Workbook2) of the workbook it belongs to: the
 * workbook itself, a drawing view of one of its sheets, the drawing context.
 */
public interface WorkbookHolder
{
	public Workbook2 getWorkbook();
}
