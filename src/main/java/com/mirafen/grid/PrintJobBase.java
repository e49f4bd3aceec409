package com.mirafen.grid;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.PrintFailure;
import com.mirafen.cursors.RenderContext;

/**
 * The platform independent half of a print job: the options it prints (the page source), the
 * component it prints from, the page range of the run and the context the pages are laid out in.
 * The platform half (cursors.SheetPrintJob) drives a printer job with it.
 */
public abstract class PrintJobBase extends PrintJobHandle
{
	protected final PrintOptions printOptions;

	protected final PrintSource source;

	/** the collation source of the printed document; contexts are prepared with it */
	protected final CollationSource listener;

	/** the context the pages are measured and painted with, null until the first count */
	protected RenderContext renderContext;

	protected int copies;

	/** the first and last page of the run (0-based) and the number of pages of the run */
	protected int startPage;

	protected int endPage;

	protected int pageCount;

	/** the number of pages of the whole document */
	protected int totalPages;

	protected PrintJobBase(PrintOptions options, PrintSource source, CollationSource collation)
	{
		this.printOptions = options;
		this.source = source;
		this.listener = collation;
		this.copies = options.getCopies();
	}

	/**
	 * The paper of the printer and its margins in points, its resolution (-1 when not known) and
	 * the orientation (0 portrait, 1 landscape); handed on to the options.
	 */
	protected void setPageMetrics(double width, double height, double left, double top, double right, double bottom,
		int resolutionX, int resolutionY, int units, int orientation)
	{
		printOptions.setPageMetrics(width, height, left, top, right, bottom, resolutionX, resolutionY, units,
			orientation);
	}

	/** counts the pages of the run (and sets startPage, endPage, pageCount, totalPages) */
	protected abstract int countPages();

	/**
	 * Records error with the options; an error that ends the run is thrown as a PrintFailure.
	 */
	protected abstract void handleError(Throwable error) throws PrintFailure;

	public PrintOptions getOptions()
	{
		return printOptions;
	}
}
