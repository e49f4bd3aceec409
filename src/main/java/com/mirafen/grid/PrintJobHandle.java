package com.mirafen.grid;

import com.mirafen.CellException;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A print run of a component (PrintSource.createPrintJob): doPrint prints the pages, with the
 * print dialog first when showDialog is set.
 */
public abstract class PrintJobHandle
{
	/**
	 * Prints; dialogHint asks for the platform's own dialog where there is one, attributes are
	 * handed to the printer job (null for none).
	 */
	public abstract void doPrint(boolean showDialog, boolean dialogHint, PrintRequestAttributeSet attributes)
		throws CellException;

	/** the number of pages the run prints */
	public abstract int getNumberOfPages();
}
