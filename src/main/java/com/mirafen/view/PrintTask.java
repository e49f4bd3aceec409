package com.mirafen.view;

import com.mirafen.grid.GridView;
import com.mirafen.grid.PrintSettings;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints the pages of a view: each page is a rectangle of the view (getPageBounds) drawn through a
 * page transform onto the printer's page.
 */
public abstract class PrintTask implements Printable
{
	protected final GridView view;
	protected final PrintSettings settings;
	protected final boolean useHeader;
	protected final PrinterJob job;
	protected final PrintFilter filter;
	private final Rect pageBounds = new Rect();
	private AffineTransform pageTransform = new AffineTransform();
	private int pageDepth;

	protected PrintTask(GridView view, PrintSettings settings, boolean useHeader, PrinterJob job, PrintFilter filter)
	{
		this.view = view;
		this.settings = settings;
		this.useHeader = useHeader;
		this.job = job;
		this.filter = filter;
	}

	/** draws the page with the given index onto the target */
	public abstract void printPage(SizeProvider target, int index);

	/** the rectangle of the view the current page shows */
	public Rect getPageBounds()
	{
		return pageBounds;
	}

	public AffineTransform getPageTransform()
	{
		return pageTransform;
	}

	/** sets the part of the view the next page shows and how it is placed on the paper */
	public void setPage(Rect bounds, AffineTransform transform)
	{
		pageBounds.set(bounds);
		pageTransform = transform != null ? transform : new AffineTransform();
	}

	protected void beginPage()
	{
		pageDepth++;
	}

	protected void endPage()
	{
		pageDepth--;
	}

	public boolean isPrinting()
	{
		return pageDepth > 0;
	}

	/**
	 * Prints the pages with the job.
	 */
	public void run() throws PrinterException
	{
		job.setPrintable(this);
		job.print();
	}

	public int print(Graphics graphics, PageFormat format, int index) throws PrinterException
	{
		if (index > 0 || view == null)
			return NO_SUCH_PAGE;
		SizeProvider canvas = view.createCanvas(graphics);
		if (canvas == null)
			return NO_SUCH_PAGE;
		if (pageBounds.isEmpty())
			pageBounds.set(0, 0, (int) format.getImageableWidth(), (int) format.getImageableHeight());
		printPage(canvas, index);
		return PAGE_EXISTS;
	}
}
