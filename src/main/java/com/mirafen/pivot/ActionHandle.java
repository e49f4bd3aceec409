package com.mirafen.pivot;

import com.mirafen.biff.Workbook;

/**
 * A handle an action keeps on a pivot sheet: it checks that the sheet is still usable and names
 * the sheet and its workbook.
 */
public interface ActionHandle {
	/**
	 * Throws when the sheet can no longer be acted on.
	 */
	void verify() throws ActionException;

	Workbook getWorkbook();

	String getSheetTitle();
}
