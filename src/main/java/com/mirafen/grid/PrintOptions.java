package com.mirafen.grid;

import com.mirafen.textlayout.SizeProvider;

/**
 * What a print job prints (cursors.SheetPrintJob): the pages, counted and painted through a size
 * provider of the printer, and the settings of the run: the page range (0-based, -1 for the
 * first or last page), the copies, the paper in points and its orientation, and the error the
 * last run ended with.
 */
public abstract class PrintOptions
{
	private int copies = 1;

	private int startPage = -1;

	private int endPage = -1;

	private boolean printerSelected;

	private Throwable error;

	/** the paper of the printer (setPageMetrics), in points; 0 while not known */
	protected double paperWidth;

	protected double paperHeight;

	protected double leftMargin;

	protected double topMargin;

	protected double rightMargin;

	protected double bottomMargin;

	/** the resolution of the printer in dots per inch, -1 while not known */
	protected int resolutionX = -1;

	protected int resolutionY = -1;

	/** 0 portrait, 1 landscape */
	protected int orientation;

	protected PrintOptions()
	{
	}

	/** the number of pages, laid out for the device of context */
	public abstract int getPageCount(SizeProvider context);

	/** paints page pageIndex (0-based) on context */
	public abstract void printPage(SizeProvider context, int pageIndex);

	public int getCopies()
	{
		return copies;
	}

	public void setCopies(int copies)
	{
		this.copies = copies;
	}

	public boolean isPrinterSelected()
	{
		return printerSelected;
	}

	public void setPrinterSelected(boolean selected)
	{
		printerSelected = selected;
	}

	/** the error the last run ended with, null for none */
	public Throwable getError()
	{
		return error;
	}

	public void setError(Throwable error)
	{
		this.error = error;
	}

	/** the first page to print, 0-based; -1 for the first page */
	public int getStartPage()
	{
		return startPage;
	}

	/** the last page to print, 0-based; -1 for the last page */
	public int getEndPage()
	{
		return endPage;
	}

	public void setPageRange(int start, int end)
	{
		startPage = start;
		endPage = end;
	}

	/** the width of the page to print on in points; 0 for the printer's paper */
	public double getPageWidth()
	{
		return orientation == 1 ? paperHeight : paperWidth;
	}

	public double getPageHeight()
	{
		return orientation == 1 ? paperWidth : paperHeight;
	}

	/** 0 portrait, 1 landscape */
	public int getOrientation()
	{
		return orientation;
	}

	/**
	 * The paper of the printer (points) and its margins, its resolution (-1 when not known) and
	 * the orientation of the page (0 portrait, 1 landscape); units is the number of points per
	 * unit of the sizes (1).
	 */
	public void setPageMetrics(double width, double height, double left, double top, double right, double bottom,
		int resolutionX, int resolutionY, int units, int orientation)
	{
		paperWidth = width * units;
		paperHeight = height * units;
		leftMargin = left * units;
		topMargin = top * units;
		rightMargin = right * units;
		bottomMargin = bottom * units;
		this.resolutionX = resolutionX;
		this.resolutionY = resolutionY;
		this.orientation = orientation;
	}
}
