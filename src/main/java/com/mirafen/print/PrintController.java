package com.mirafen.print;

import com.mirafen.CellException;
import com.mirafen.biff.Grid;
import com.mirafen.biff.PageSetup;
import com.mirafen.cursors.GraphicsHelper;
import com.mirafen.cursors.SheetComponent;
import com.mirafen.cursors.SheetPrintJob;
import com.mirafen.grid.PrintOptions;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Component;
import java.awt.print.PrinterJob;

/**
 * Prints the pages of a sheet window (biff.CellPrinter is the sheet's page layout): the page
 * size and margins come from the sheet's page setup, or from the printer's paper once a print
 * job told them; the lengths are turned into device units of the size provider a page is drawn
 * with. runPrint makes the print job and prints.
 */
public abstract class PrintController extends PrintOptions
{
	/** paper sizes of the page setup's paper codes, in points (width, height); 1 letter, 9 A4 */
	private static final double[][] PAPER = {
		{612, 792}, {612, 792}, {612, 792}, {792, 1224}, {1224, 792}, {612, 1008}, {396, 612},
		{522, 756}, {842, 1191}, {595, 842}, {595, 842}, {420, 595}, {729, 1032}, {516, 729}
	};

	protected final PrintSource document;

	protected final Grid view;

	protected final PageSetup setup;

	/** false prints only the selected cells */
	protected final boolean printAll;

	protected final PrinterJob printerJob;

	private int holdCount;

	protected PrintController(PrintSource document, Grid view, PageSetup setup, boolean printAll, PrinterJob job)
	{
		this.document = document;
		this.view = view;
		this.setup = setup;
		this.printAll = printAll;
		this.printerJob = job;
		setCopies(setup != null ? Math.max(1, setup.copies) : 1);
		orientation = setup != null && setup.landscape ? 1 : 0;
	}

	// ------------------------------------------------------------------ the document lock

	/** takes the document's lock while pages are counted or painted (nested calls allowed) */
	public void acquire()
	{
		document.obtainLock();
		holdCount++;
	}

	public void release()
	{
		if (holdCount > 0)
		{
			holdCount--;
			document.releaseLock();
		}
	}

	/** true while an acquire is not given back */
	protected boolean isAcquired()
	{
		return holdCount > 0;
	}

	// ------------------------------------------------------------------ the page, in points

	public double getPaperWidth()
	{
		if (paperWidth > 0)
			return getPageWidth();
		double[] paper = paper();
		return orientation == 1 ? paper[1] : paper[0];
	}

	public double getPaperHeight()
	{
		if (paperHeight > 0)
			return getPageHeight();
		double[] paper = paper();
		return orientation == 1 ? paper[0] : paper[1];
	}

	private double[] paper()
	{
		int code = setup != null ? setup.paperSize : 1;
		return code >= 0 && code < PAPER.length ? PAPER[code] : PAPER[1];
	}

	/** the margins of the sheet's page setup (inches) in points */
	public double getLeftMargin()
	{
		return setup != null ? setup.leftMargin * 72 : 54;
	}

	public double getRightMargin()
	{
		return setup != null ? setup.rightMargin * 72 : 54;
	}

	public double getTopMargin()
	{
		return setup != null ? setup.topMargin * 72 : 72;
	}

	public double getBottomMargin()
	{
		return setup != null ? setup.bottomMargin * 72 : 72;
	}

	// ------------------------------------------------------------------ device units

	/** points across in pixels of the device of gfx */
	public int toDeviceWidth(SizeProvider gfx, double points)
	{
		return (int) Math.round(points * gfx.getDpiX() / 72);
	}

	public int toDeviceHeight(SizeProvider gfx, double points)
	{
		return (int) Math.round(points * gfx.getDpiY() / 72);
	}

	/** a line width in points in pixels of the device, at least 1 */
	public int scaleToDevice(SizeProvider gfx, double points)
	{
		return Math.max(1, toDeviceWidth(gfx, points));
	}

	/** a margin in inches in pixels of the device, down the page */
	public int marginToDevice(SizeProvider gfx, double inches)
	{
		return (int) Math.round(inches * gfx.getDpiY());
	}

	// ------------------------------------------------------------------ pages

	/**
	 * Paints the page; the base paints its body (paintBody), the page layout adds what lies around
	 * it (headers, footers, frames).
	 */
	public void paintPage(SizeProvider gfx, int pageIndex)
	{
		paintBody(gfx, pageIndex);
	}

	/** paints the cells of the page into its view rectangle */
	protected abstract void paintBody(SizeProvider gfx, int pageIndex);

	@Override
	public void printPage(SizeProvider context, int pageIndex)
	{
		paintPage(context, pageIndex);
	}

	/**
	 * Prints the pages on the printer job (the default printer when there is none), with the
	 * print dialog first when showDialog is set.
	 */
	public void runPrint(boolean showDialog, boolean dialogHint) throws CellException
	{
		Component component = document instanceof SheetComponent ? ((SheetComponent) document).getContainer() : null;
		SheetPrintJob job = GraphicsHelper.getInstance().createPrintJob(this, component,
			document instanceof SheetComponent ? (SheetComponent) document : null,
			document.getSource(), printerJob);
		job.doPrint(showDialog, dialogHint, null);
	}
}
