package com.mirafen.grid;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.ScaledPainter;
import com.mirafen.drawing.SheetModel;
import com.mirafen.drawing.Workbook2;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.view.PrintFilter;
import com.mirafen.view.PrintTask;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.print.PrinterJob;

/**
 * Base of the views that paint the drawing objects of a sheet over its panes (drawing.SheetView):
 * the component they paint in (host), their controller (the handler chain of their tools), the
 * canvas they paint with (a renderer over the provider the owner gives), updates and printing.
 */
public abstract class GridView extends AbstractArray
{
	/** the component the view paints in */
	public Object host;
	/** the handler chain of the tools of the view */
	public HandlerChain controller;

	private SizeProvider canvasSource;
	private CellFormat defaultFont = new CellFormat();
	private int updateDepth;
	private int printDepth;
	private boolean destroyed;
	private boolean repaintPending;

	protected GridView(Workbook2 workbook, SheetModel model)
	{
	}

	protected GridView(GridView source, CopyInfo info)
	{
		super(source, info);
		this.host = source.host;
		this.canvasSource = source.canvasSource;
		this.defaultFont = source.defaultFont;
	}

	/** the task that prints the view */
	public abstract PrintTask createPrintTask(PrintSettings settings, boolean backup, PrinterJob job, PrintFilter filter);

	/** paints the drawing objects of the panes into the rectangle of the canvas */
	public void paintPanes(SizeProvider canvas, int x, int y, int width, int height)
	{
		repaintPending = false;
	}

	/** prints the objects of a page laid out by layout into the area of the canvas */
	public abstract void printPage(SizeProvider canvas, DrawingView layout, Rect area);

	/** drops everything kept for painting and lays the panes out again */
	public void fullRefresh()
	{
		repaint(null);
	}

	/** prepares the view before it is painted */
	public void prepareRender()
	{
	}

	/** prepares the view when a paint begins */
	protected void prepareView()
	{
	}

	/** a region of a pane changed (rows or columns resized, scrolled) */
	protected void onRegionChanged(int pane, int column, int row, Rect rect)
	{
		repaint(rect);
	}

	/** writes what the objects keep for painting through */
	public void flushObjects()
	{
	}

	public void destroy()
	{
		destroyed = true;
		host = null;
	}

	/** true while the view can paint */
	public boolean isReady()
	{
		return !destroyed && updateDepth == 0;
	}

	public void beginUpdate()
	{
		updateDepth++;
	}

	public void endUpdate()
	{
		if (updateDepth > 0 && --updateDepth == 0 && repaintPending)
			repaint(null);
	}

	public void beginPrint()
	{
		printDepth++;
	}

	public void endPrint()
	{
		if (printDepth > 0)
			printDepth--;
	}

	public boolean isPrinting()
	{
		return printDepth > 0;
	}

	/**
	 * Repaints the rectangle of the host component (all of it for null).
	 */
	public void repaint(Rect rect)
	{
		repaintPending = true;
		if (updateDepth > 0 || !(host instanceof Component))
			return;
		Component component = (Component) host;
		if (rect == null)
			component.repaint();
		else
			component.repaint(rect.left, rect.top, rect.getWidth(), rect.getHeight());
	}

	/**
	 * A canvas to paint with, null when the view has no provider.
	 */
	public SizeProvider getCanvas()
	{
		if (canvasSource == null)
			return null;
		ScaledPainter painter = new ScaledPainter();
		painter.setSheet(canvasSource);
		return painter;
	}

	/**
	 * A canvas that paints into the graphics (a page being printed).
	 */
	public SizeProvider createCanvas(Graphics graphics)
	{
		if (canvasSource == null)
			return null;
		SizeProvider provider = canvasSource.duplicate();
		provider.prepare(null, graphics, canvasSource.getSettings(), canvasSource.isRightToLeft(), canvasSource.getContext());
		ScaledPainter painter = new ScaledPainter();
		painter.setSheet(provider);
		return painter;
	}

	public void releaseCanvas(SizeProvider canvas)
	{
		if (canvas != null)
			canvas.end();
	}

	/** the font text is measured with */
	public CellFormat getContext()
	{
		return defaultFont;
	}

	public void setDefaultFont(CellFormat font)
	{
		defaultFont = font;
	}
}
