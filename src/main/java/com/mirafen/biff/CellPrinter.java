/*
 * Pages a sheet for printing and paints each page through a SheetPainter. print takes the document
 * lock, sets the workbook's printing mode and calls prepareLayout, which builds the used-cell
 * region and the print-title region and attaches the painter. getPageCount runs countCells, which
 * cuts each used range into horizontal and vertical spans that fit the printable area, shrinking
 * the zoom for fit-to-page, and leaves the result in blocks and totalCount. paintPage needs those
 * blocks: pickCellBlock maps a page index to one span pair, header and footer strings are parsed
 * into three sections, and the cells are drawn. release undoes the lock and printing mode.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.Cell;
import com.mirafen.collation.PrintFailure;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.NumberFormat;
import com.mirafen.print.PrintController;
import com.mirafen.render.PageSource;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

import java.awt.print.PrinterJob;

/**
 * Internal Printing engine.
 */

public class CellPrinter extends PrintController 
	implements PageSource
{

	// Printing.
	private transient Workbook wb;
	/**
	 * The sheet being printed; its pageSetup supplies margins, scaling, titles and header and
	 * footer text throughout.
	 */
	private transient Sheet2 sheet;
	/**
	 * Used bounds from getUsedBounds, one entry per range; each entry becomes one ColumnBlock.
	 */
	private transient Region columnRegion;
    /**
     * Print titles, applied as frozen spans on the painter's axes while counting.
     */
    private transient Region rowRegion;

	/**
	 * Page count left by countCells; 0 when the printable area is empty or counting threw.
	 */
	private transient int totalCount;
	/**
	 * Printable cell area in device units: the page minus its margins, clamped to the page by
	 * measure.
	 */
	private transient Rect cellRect = new Rect();
	/**
	 * The whole page, the area header and footer text is laid out in.
	 */
	private transient Rect clipRect = new Rect();
	/**
	 * Painted cell area less the row and column headings when those print; refilled on each
	 * paintPage.
	 */
	private transient Rect bodyRect = new Rect();
	/**
	 * measure sets both offsets to 0, so the margin sums that add or subtract them are unchanged
	 * by them.
	 */
	private transient int pageOffsetX;
	private transient int pageOffsetY;
	private transient int pageWidth;
	private transient int pageHeight;
	/**
	 * One entry per range of columnRegion, holding its horizontal spans (anchors), vertical spans
	 * (targets) and page count (mode); rebuilt by countCells and read by pickCellBlock.
	 */
	private transient ColumnBlock[] blocks;

	// Printing.
	private transient StringSink[] sinks;
	/**
	 * Text and format runs of the left, center and right sections, indexed 0 to 2; the arrays are
	 * made once and their contents replaced on each drawTextBlock call.
	 */
	private transient FormatRuns[] runs;


	/**
	 * The grid must already have a current sheet, since its pageSetup is read in the super call.
	 */
	public CellPrinter(Grid sv, boolean printAll, PrinterJob printJob)
	{
		super ( sv.getDocument(), sv, sv.getCurrentCell().pageSetup, printAll, printJob );
		sheetView = sv;
		wb = sv.getWorkbook ();
		sheet = sv.getCurrentCell();
	}
	
	/**
	 * Steps run in this order: acquire, document lock, printing mode, layout, then the
	 * superclass's runPrint; a failure at any step still reaches release, which drops the lock and
	 * printing mode only if lockSheet already ran.
	 */
	public void print(boolean showDialog) throws CellException
	{
		acquire();
		try
		{
			// lock the document
			lockSheet ();
			beginPrinting ();
			prepareLayout ();
			super.runPrint(showDialog, true);
		}
		finally
		{
			release();
		}
	}

	/**
	 * Must run before pages are counted, since countCells reads both regions and the attached
	 * painter.
	 */
	public void prepareLayout() throws PrintFailure
	{
		// initialize columns and rows regions: the print area, else the used cells
		sheet.getUsedBounds(columnRegion = new Region());
		// An empty sheet cannot be paged, so printing stops before any painter setup.
		if (columnRegion.size() == 0)
			throw new PrintFailure(PrintFailure.NO_PRINT_AREA);
		
		// Print titles are kept apart from the used bounds and applied later as frozen rows or
		// columns.
		sheet.collectPrintTitles(rowRegion = new Region());
		
		// The painter is created once and reused; here it is attached to the sheet and grid and
		// switched into page mode.
		SheetPainter pass = getPass();
		
		// configure painter
		pass.attach(sheet, sheetView.getSelectionModel(), sheetView, sheetView.getDocument(), true, true);

		// intialize painter from print configuration
		pass.pageMode = true;

		// scale
		if (sheet.pageSetup.fitToPage)
			pass.invalidateLayout();
	}

    /**
     * The grid being printed; its selection model, document and drawing layer are used while
     * printing.
     */
    Grid sheetView;
	
	/**
	 * Creates the painter on first use.
	 */
	public SheetPainter getPainter()
	{
		return getPass();
	}
	
	/**
	 * Paints the cells of the page: the painter draws its view rectangle; the drawing objects of
	 * the sheet are drawn over them where the page's painter lays their anchors out.
	 */
	@Override
	protected void paintBody(SizeProvider gfx, int pageIndex)
	{
		// Paints the cells inside the painter's view rectangle, which measure and pickCellBlock
		// set up for this page.
		pass.paint(pass.viewRect.left, pass.viewRect.top, pass.viewRect.width(), pass.viewRect.height());
		// The drawing layer is optional; without one only cells print. Its objects are laid out at
		// the page's resolution and zoom so their anchors line up with the painted cells.
		com.mirafen.drawing.SheetView layer = sheetView.drawingLayer();
		if (layer != null)
		{
			// the page's painter lays the objects out in pixels of the page's resolution
			com.mirafen.drawing.ScaledPainter painter = new com.mirafen.drawing.ScaledPainter();
			painter.setSheet(gfx);
			painter.setResolution(gfx.getResolutionX(), gfx.getResolutionY());
			painter.setZoom(gfx.getZoom());
			layer.printPage(painter, pass, pass.viewRect);
		}
	}

	public Rect getBodyRect()
	{
		return bodyRect;
	}

	public Rect getViewRect()
	{
		return pass.viewRect;
	}

	/**
	 * Brackets the count with acquire and release; a CellException while counting reports 0 pages
	 * instead of propagating.
	 */
	public int getPageCount(SizeProvider gfx)
	{
		
		acquire();
	
		// The zoom is reset to the page setup's scale before every count, so fit-to-page shrinking
		// starts again from the configured scale, not from a zoom reduced by an earlier count.
		pass.zoomPercent = sheet.pageSetup.scale;
	
		try
		{
			// count cells based on configuration settings
			countCells(gfx);
		}
		catch (CellException e)
		{
			totalCount = 0;
		}
		finally
		{
			release();
		}
		
		return totalCount;
	}

	/**
	 * Prints a page. The painter is used for rendering. You must paint at the
	 * correct scale.
	 */
	@Override
	public void paintPage(SizeProvider gfx, int pageIndex)
	{

		// set metrics
		measure(gfx);

		// position the content based on the current page and page settings
		pickCellBlock(pageIndex);

		// header
		int hh = marginToDevice(gfx, sheet.pageSetup.getHeaderMargin())
				- pageOffsetX;
		// Clamped so the header's top edge never lies above the page; hh is the top of the header
		// text rectangle.
		if (hh < 0)
			hh = 0;
		drawTextBlock(gfx, clipRect, true, hh,
				sheet.pageSetup.headerText, pageIndex,
				totalCount);

		// footer
		int vv = pageHeight
				- marginToDevice(gfx, sheet.pageSetup.getFooterMargin())
				+ pageOffsetY;
		// vv is the footer's bottom edge; e.g. pageHeight 1100 and a footer margin of 50 device
		// units give 1050. It is clamped so it never falls below the page.
		if (vv > pageHeight)
			vv = pageHeight;
		drawTextBlock(gfx, clipRect, false, vv,
				sheet.pageSetup.footerText, pageIndex,
				totalCount);

		//
		// rendering cells
		//

		// paint cells
		pass.refreshLayout(71);

		// Extent of the laid-out cells in device units: each axis's last pixel plus one, with the
		// rows axis giving the width and the columns axis the height.
		Rect print = new Rect(0, 0, pass.rows.lastPixel + 1,
				pass.columns.lastPixel + 1);

		int correctedX = cellRect.left;
		int correctedY = cellRect.top;

		// Centering shifts by half the unused view space: a view 1000 wide holding cells 600 wide
		// moves right by 200.
		if (sheet.pageSetup.centerHorizontally)
		{
			correctedX += (pass.viewRect.right - print.right) / 2;
		}
		if (sheet.pageSetup.centerVertically)
		{
			correctedY += (pass.viewRect.bottom - print.bottom) / 2;
		}

		// From here drawing uses the cell area's corner as origin, so print and bodyRect are
		// relative to it.
		gfx.translate ( correctedX, correctedY );
		bodyRect.set(print);
		// Headings occupy the start of each axis up to headerEnd, so the body begins after them.
		if ( sheet.pageSetup.isPrintRowHeadings() )
		{
		    bodyRect.left = pass.rows.headerEnd;
		}
		if ( sheet.pageSetup.isPrintColumnHeadings() )
		{
            bodyRect.top = pass.columns.headerEnd;
		}

		// The view bounds are set to this page's view rectangle before the superclass paints the
		// page.
		pass.setViewBounds(new com.mirafen.textlayout.ClipRect(pass.viewRect.left, pass.viewRect.top, pass.viewRect
				.width(), pass.viewRect.height()));

		super.paintPage(gfx, pageIndex);

		// A frame is drawn round the printed area when grid lines or headings print; each edge is
		// a strip as thick as the painter's grid line, the top and left strips straddling their
		// edge by half that thickness, the bottom and right ones set inside by gridY2 and gridX2.
		if (sheet.pageSetup.isPrintGridlines()
				|| sheet.pageSetup.isPrintRowHeadings()
				|| sheet.pageSetup.isPrintColumnHeadings())
		{
			int lzzSmall = pass.gridX;
			int heightSmall = pass.gridY;
			int lzz = pass.gridX2;
			int heightt = pass.gridY2;

			// top
			gfx.fillRect(print.left - lzzSmall / 2,
					print.top - heightSmall / 2, print.right - print.left
							+ (lzzSmall - lzz),
					heightSmall);

			// bottom
			gfx.fillRect(print.left - lzzSmall / 2,
					print.bottom - heightt, print.right - print.left
							+ (lzzSmall - lzz),
					heightSmall);

			// left
			gfx.fillRect(print.left - lzzSmall / 2,
					print.top - heightSmall / 2, lzzSmall, print.bottom
							- print.top + (heightSmall - heightt));

			// right
			gfx.fillRect(print.right - lzz, print.top
					- heightSmall / 2, lzzSmall, print.bottom - print.top
					+ (heightSmall - heightt));

		}

		gfx.fillRect(0, 0, 0, 0);
		// Pairs with bindGraphics in measure.
		pass.releaseGraphics();
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	//
	// Private
	//
	// ///////////////////////////////////////////////////////////////////////////////////

	
	private transient SheetPainter pass;
	
	/**
	 * Lazily creates the single painter used for layout and drawing; a call before prepareLayout
	 * gets one that is not attached yet.
	 */
	SheetPainter getPass()
	{

		if (pass == null)
		{
			pass = new SheetPainter();
		}
		return pass;
	}

	
	/** Compute the consecutive cell ranges given a window size. */
	private void collectSpans(AxisLayout window, Axis cell, int beginIndex,
			int endIndex) throws CellException
	{

		// The limit is the range's last index, so a span never runs past the range. Each pass lays
		// the window out from the next index that has extent and records (anchor, last index) as
		// one page span, then resumes after it; e.g. indices 0 to 9 with four per page give spans
		// 0–3, 4–7 and 8–9.
		window.setLimit(endIndex);
		while (beginIndex <= endIndex)
		{
			if (window.hasExtent (beginIndex) == false)
			{
				beginIndex++;
				continue;
			}
			window.setTargetIndex(beginIndex);
			window.relayout();
			cell.addPoint(window.getAnchorIndex(),
					window.getLastSpanIndex());
			beginIndex = window.getLastSpanIndex() + 1;
		}
	}

	/**
	 * Pages per used range are its horizontal span count times its vertical span count, summed
	 * over ranges; e.g. 2 spans across and 3 down give 6 pages.
	 */
	private void countCells(SizeProvider gfx) throws CellException
	{

		measure(gfx);

		// A page with no room inside its margins yields zero pages.
		if (cellRect.left >= cellRect.right || cellRect.top >= cellRect.bottom)
		{
			totalCount = 0;
			return;
		}

		// rows is the horizontal axis (its viewport is the width) and columns the vertical one.
		pass.viewRect.right = pass.rows.viewportSize = cellRect.right
				- cellRect.left;
		pass.viewRect.bottom = pass.columns.viewportSize = cellRect.bottom
				- cellRect.top;

		// Each pass recounts from scratch at the current zoom; with fit-to-page the zoom drops one
		// percent per pass until every range fits, or the zoom reaches 10.
		while (true)
		{
			int spans = 0;
			int maxColumns = 0;
			int maxRows = 0;

			// Allocated fresh on each pass, so every block below is new.
			blocks = new ColumnBlock[columnRegion.size()];

			// apply the print titles, then accumulate the pages of each
			// column block from the row and column spans
			for (int j = 0; j < rowRegion.size(); j++)
			{
				// Each title range freezes last - first + 1 indices; ranges that are neither whole
				// columns nor whole rows are ignored.
				Range r = new Range(rowRegion.get(j));
				// whole columns (A:B) repeat on the column axis (the pass's rows), whole rows
				// (1:2) on the row axis (its columns)
				if (r.isColumnRange())
				{
					pass.rows.setFrozen(r.getLeft(), r.getRight() - r.getLeft() + 1);
				}
				else if (r.isRowRange())
				{
					pass.columns.setFrozen(r.getTop2(), r.getBottom() - r.getTop2() + 1);
				}
			}
			for (int i = 0; i < columnRegion.size(); i++)
			{
				ColumnBlock cb = blocks[i];
				if (cb == null)
				{
					cb = blocks[i] = new ColumnBlock();
				}
				Range columnRange = new Range(columnRegion.get(i));
				collectSpans(pass.rows, cb.anchors,
						columnRange.getLeft(), columnRange.getRight());
				collectSpans(pass.columns, cb.targets,
						columnRange.getTop2(), columnRange.getBottom());
				// maxColumns and maxRows are the largest span counts over all blocks, the figures
				// tested against fitWidth and fitHeight.
				if (cb.anchors.size() > maxColumns)
				{
					maxColumns = cb.anchors.size();
				}
				if (cb.targets.size() > maxRows)
				{
					maxRows = cb.targets.size();
				}
				cb.mode = cb.anchors.size()
						* cb.targets.size();
				spans += cb.mode;
			}

			// do we need to shrink a sheet that doesnt fit
			// Nicely into the sheet.
			if (pass.zoomPercent <= 10)
			{
				// The zoom floor is tested before the fit limits, so at 10 or below shrinking
				// stops even if pages still exceed them.
				totalCount = spans;
				return;
			}
			// A fit limit below 1 leaves that direction unconstrained; e.g. fitWidth 1 with a
			// range needing 2 spans across lowers the zoom to 99 and recounts.
			if (sheet.pageSetup.fitToPage == true
					&& ((sheet.pageSetup.fitWidth >= 1 && maxColumns > sheet.pageSetup.fitWidth) || (sheet.pageSetup.fitHeight >= 1 && maxRows > sheet.pageSetup.fitHeight)))
			{
				pass.zoomPercent--;
				// Metrics are refreshed so the next pass measures spans at the new zoom.
				pass.updateMetrics();
				continue;
			}
			else
			{
				totalCount = spans;
				return;
			}
		}
	}

	private void pickCellBlock(int pageIndex)
	{

		// go to the page
		// this is page number within that block
		int blockIndex = 0;
		ColumnBlock cb = null;
		// Subtracts each block's page count until the index falls inside one; e.g. counts 4 and 6
		// with page 5 select block 1, local page 1. The index must be below totalCount or the walk
		// runs off the array.
		for (blockIndex = 0;; blockIndex++)
		{
			if (pageIndex < blocks[blockIndex].mode)
			{
				break;
			}
			pageIndex -= blocks[blockIndex].mode;
		}

		cb = blocks[blockIndex];
		int rowIndex, columnIndex;
		// Without leftToRight the horizontal span index varies fastest, with it the vertical one:
		// with 2 horizontal and 3 vertical spans, local page 4 selects horizontal 0 and vertical 2
		// in the first case, horizontal 1 and vertical 1 in the second.
		if (!sheet.pageSetup.leftToRight)
		{
			rowIndex = pageIndex % cb.anchors.size();
			columnIndex = pageIndex / cb.anchors.size();
		}
		else
		{
			rowIndex = pageIndex / cb.targets.size();
			columnIndex = pageIndex % cb.targets.size();
		}
		// A span's first index becomes the axis's target and its last the limit, so the painter
		// lays out exactly that span.
		Span rowSpan = cb.anchors.getPoint(rowIndex);
		pass.rows.setTargetIndex(rowSpan.row);
		pass.rows.setLimit(rowSpan.col);
		Span columnSpan = cb.targets.getPoint(columnIndex);
		pass.columns
				.setTargetIndex(columnSpan.row);
		pass.columns.setLimit(columnSpan.col);
	}

	/**
	 * sheetLocked records the lock so release knows to give it back.
	 */
	private void lockSheet()
	{
		sheetView.getDocument().obtainLock();
		sheetLocked = true;
	}

	private void beginPrinting()
	{
		wb.setPrinting(true);
	}

	/** set while print holds the sheet's lock */
	private transient boolean sheetLocked;

	/**
	 * Gives back the lock acquire took; the release that ends print also undoes what print set
	 * up: the sheet's lock and the workbook's printing mode.
	 */
	@Override
	public void release()
	{
		// The superclass releases first so isAcquired reflects any acquire still held; only when
		// it reports false are printing mode and the document lock undone, and only once.
		super.release();
		if (sheetLocked && !isAcquired())
		{
			sheetLocked = false;
			wb.setPrinting(false);
			sheetView.getDocument().releaseLock();
		}
	}

	/**
	 * currentFormat gathers style codes for the next appended text; previousFormat is the format
	 * of the last run written.
	 */
	private CellFormat currentFormat = null;
	private CellFormat previousFormat = null;

	/**
	 * The first format of a block copies the workbook's first format; later ones copy the last
	 * written format, so style codes build on it.
	 */
	private CellFormat getCurrentFormat()
	{
		if (currentFormat == null)
		{
			if (previousFormat == null)
			{
				currentFormat = (CellFormat) (wb
						.getFirstMod().clone((CopyContext) null));
			}
			else
			{
				currentFormat = (CellFormat) previousFormat
						.clone((CopyContext) null);
			}
		}
		return currentFormat;
	}

	private void setBold(boolean state)
	{
		getCurrentFormat().bold = state;
	}

	private void setItalic(boolean state)
	{
		getCurrentFormat().italic = state;
	}

	private void setUnderline(boolean state)
	{
		getCurrentFormat().underline = state;
	}

	private void setStrike(boolean state)
	{
		getCurrentFormat().strikeout = state;
	}

	private void setFontName(String name)
	{
		getCurrentFormat().setFontName(name);
	}

	/**
	 * Appends to a section and, if style codes came since the last run, covers just the appended
	 * text with that format; e.g. for &BHi the B makes a bold copy, H gets a run at start 0 of
	 * length 1, that format becomes previous, and i adds no run.
	 */
	private void setBlockText(int i, String text)
	{
		if (text != null)
		{
			sinks[i].append(text);
			if (currentFormat != null)
			{
				int length = sinks[i].length();
				int run = text.length();
				runs[i].addRun(currentFormat, length
						- run, run, length);
				previousFormat = currentFormat;
				currentFormat = null;
			}
		}
	}

	/**
	 * Lays out a header or footer format string in its left, center and
	 * right sections.
	 */
	private void drawTextBlock(
			 SizeProvider gfx, Rect parentRect,
			boolean horizontal, int offset, String text,
			int pageNumberOffset, int referenceCount)
	{

		// Page number of this page: pageIndex + 1, or pageIndex plus the first page number when
		// usePageNumber is set; e.g. index 2 with first number 5 prints 7.
		pageNumberOffset += (!sheet.pageSetup
				.usePageNumber ? 1 : sheet.pageSetup.getFirstPageNumber());

		// create a parser
		StringParser parser = wb.getCollationSource().parserFor(text);

		// col is 1 at start and after &L, &C or &R, and 0 after a date, literal &, page number,
		// sheet or file name; while 0, font name, style and size codes are ignored. graphicColumn
		// picks the section: 0 left, 1 center (the default), 2 right.
		char index = 0;
		int col = 1;
		int graphicColumn = 1;

		// reset the text render blocks
		if (runs == null)
		{
			sinks = new StringSink[3];
			runs = new FormatRuns[3];
		}
		// Each section starts empty with a copy of the workbook's first format as its base.
		for (int i = 0; i < 3; i++)
		{
			sinks[i] = new StringSink();
			runs[i] = new FormatRuns();
			runs[i]
					.setBaseFormat(((CellFormat) wb
							.getFirstMod().clone(wb.getCopyContext())));
		}

		// Pending formats from the previous block must not carry over.
		currentFormat = null;
		previousFormat = null;

		// The parser returns 0 at the end of the text.
		while ((index = (char) parser.next()) != 0)
		{

			switch (index)
			{

				case '&':
				{
					index = (char) (parser.next());
					index = Character.toUpperCase(index);
					switch (index)
					{
					// A trailing & is put back so the outer loop reads the end marker and stops.
					case 0:
						parser.unread();
						break;

					case 'T':
					case 'D':
					{
						// Date
						CalendarDate date = new CalendarDate();

						NumberFormat sdf;
						if (index == 'D')
						{
							// &D is today's date with its time cleared, formatted with the
							// workbook's style at index 14; &T is the current time alone,
							// formatted with the workbook's time format.
							date.setToday(wb.getCollationSource());
							date.clearTime();
							sdf = wb.getStyleAt(14);
						}
						else
						{
							date.setNow(wb.getCollationSource());
							date.keepTimeOnly(true);
							sdf = wb
									.getStyleAt(wb.getTimeFormatIndex());
						}

						Cell cb = new Cell();
						// The date's serial is formatted as a number cell so the workbook's number
						// formatting applies.
						cb.setNumber(date.serial);

						TextBuffer sb = new TextBuffer();
						sdf.format(wb.getCollationSource(), cb, sb);
						setBlockText(graphicColumn, sb.toString());
						col = 0;
						break;
					}
					case '"':
					{
						// font name and style
						int cur1 = parser.pos;
						// Text up to a comma sets the font name, and text up to the closing quote
						// is matched case-insensitively against Regular, Bold, Italic and Bold
						// Italic; e.g. &"Arial,Bold Italic" sets font Arial, bold and italic.
						// Other style names change nothing, and the loop ends at the closing quote
						// either way.
						String cur2;
						while ((index = (char) parser.next()) != 0)
						{
							if (index == ',')
							{
								if (col != 0)
								{
									setFontName(parser.substring(cur1, parser.pos
											- cur1 - 1));
								}
								cur1 = parser.pos;
								continue;
							}
							else if (index != '"')
							{
								continue;
							}
							if (col != 0)
							{
								cur2 = parser.substring(cur1, parser.pos
										- cur1 - 1);
								if (cur2.equalsIgnoreCase("Regular"))
								{
									setBold(false);
									setItalic(false);
									break;
								}
								if (cur2.equalsIgnoreCase("Bold"))
								{
									setBold(true);
									setItalic(false);
									break;
								}
								if (cur2.equalsIgnoreCase("Italic"))
								{
									setBold(false);
									setItalic(true);
									break;
								}
								if (cur2.equalsIgnoreCase("Bold Italic"))
								{
									setBold(true);
									setItalic(true);
									break;
								}
							}
							break;
						}
						break;
					}
					case '&':
					{
						col = 0;
						setBlockText(graphicColumn, "&");
						break;
					}
					case 'L':
					{
						// Section codes switch the target sink and re-enable style codes.
						col = 1;
						graphicColumn = 0;
						break;
					}
					case 'C':
					{
						col = 1;
						graphicColumn = 1;
						break;
					}
					case 'R':
					{
						col = 1;
						graphicColumn = 2;
						break;
					}
					// Style codes toggle against the last written run: bold is set unless that run
					// was bold, so a second &B later in the text switches bold off.
					case 'B':
					{
						if (col == 0)
							break;
						// Check the previous format.
						setBold(previousFormat == null
								|| !previousFormat.bold);
						break;
					}
					case 'I':
					{
						if (col == 0)
							break;
						// Check the previous format.
						setItalic(previousFormat == null
								|| !previousFormat.italic);
						break;
					}
					case 'S':
					{
						if (col == 0)
							break;
						// Check the previous format.
						setStrike(previousFormat == null
								|| !previousFormat.strikeout);
						break;
					}
					case 'U':
					{
						if (col == 0)
							break;
						// Check the previous format.
						setUnderline(previousFormat == null
								|| !previousFormat.underline);
						break;
					}

					// Total page count as passed in; col is left unchanged, so style codes still
					// apply after it.
					case 'N':
					{
						// ** page count
						setBlockText(graphicColumn, Integer.toString(referenceCount));
						break;
					}

					case 'P':
					{
						// ** page number
						col = 0;
						// A directly following signed number shifts the page number: &P+1 on page
						// 3 prints 4.
						char sign = (char) parser.peek();
						int range = pageNumberOffset;
						if ((sign == '-' || sign == '+') && parser.readNumber())
						{
							range += parser
									.number;
						}
						setBlockText(graphicColumn, Integer.toString(range));
						break;
					}

					case 'A':
					{
						// ** sheet name
						setBlockText(graphicColumn, sheet.getName());
						col = 0;
						break;
					}

					case 'F':
					{
						// ** file name
						setBlockText(graphicColumn, wb.getActiveName());
						col = 0;
						break;
					}

					// These codes are accepted and produce no output.
					case 'E':
					case 'H':
					case 'O':
					case 'X':
					case 'Y':
					{
						// ignored codes
						break;
					}

					// Any other code is read as a font size multiplied by 20, so &12 sets fontSize
					// 240.
					default:
					{
						// font size
						parser.unread();
						if (parser.readNumber())
						{
							if (col != 0)
							{
								getCurrentFormat().fontSize = (int) (parser.number * 20);
							}
						}
						break;
					}
					}
					break; // break from switch(c)
				}

				// ** just a plain old character **
				default:
				{
					// Plain characters go to the current section with whatever format is pending.
					setBlockText(graphicColumn, Character.toString(index));
					break;
				}
			}
		}

		// Only non-empty sections are drawn, each in the parent rectangle inset by scale on every
		// side, its top pinned at offset for a header or its bottom for a footer. The section adds
		// one alignment bit (1, 2 or 4), header or footer adds 0x10 or 0x40, and 0x100 is always
		// set.
		for (int i = 0; i < 3; i++)
		{
			if (sinks[i].size() != 0)
			{
				Rect rect = new Rect(parentRect.left
						+ scale, parentRect.top
						+ scale, parentRect.right
						- scale, parentRect.bottom
						- scale);
				long graphicColumnAlignment = 0;
				if (i == 0)
				{
					graphicColumnAlignment = 1L;
				}
				else if (i == 1)
				{
					graphicColumnAlignment = 2L;
				}
				else
				{
					graphicColumnAlignment = 4L;
				}

				if (horizontal)
				{
					rect.top = offset;
					graphicColumnAlignment |= 0x10L;
				}
				else
				{
					rect.bottom = offset;
					graphicColumnAlignment |= 0x40L;
				}
				pass.graphics.drawText(sinks[i], rect,
						graphicColumnAlignment | 0x100L, runs[i]);
			}
		}
		wb.getCollationSource().releaseParser(parser); // return to pool
	}

	/**
	 * 0.75 converted to device units by measure; the inset around header and footer text.
	 */
	private int scale;

	/**
	 * Rebinds the painter to the given graphics and resizes both axes to the printable area, so it
	 * runs at the start of both counting and painting.
	 */
	private void measure(SizeProvider graphics)
	{

		// determine offset of page from left top corner due to paper size
		scale = scaleToDevice(graphics, .75);
		pageWidth = toDeviceWidth(graphics,
				 getPaperWidth());
		pageHeight = toDeviceHeight(graphics, getPaperHeight());
		pageOffsetX = 0;
		pageOffsetY = 0;

		// clippping for headers and footers
		clipRect.setBounds(0, 0, pageWidth, pageHeight);

		// cropping for title bars
		cellRect.left = toDeviceWidth(graphics, getLeftMargin())
				- pageOffsetX;
		cellRect.top = toDeviceHeight(graphics, getTopMargin())
				- pageOffsetY;
		// e.g. pageWidth 850 with left and right margins of 75 gives cellRect 75 to 775 and a row
		// viewport 700 wide.
		cellRect.right = pageWidth
				- toDeviceWidth(graphics, getRightMargin())
				+ pageOffsetX;

		cellRect.bottom = pageHeight
				- toDeviceHeight(graphics, getBottomMargin())
				+ pageOffsetY;

		// justify to pixels
		if (cellRect.left < 0)
			cellRect.left = 0;
		// Margins wider than the page are clamped so cellRect stays within it; countCells treats
		// an empty result as no pages.
		if (cellRect.top < 0)
			cellRect.top = 0;
		if (cellRect.right > pageWidth)
			cellRect.right = pageWidth;
		if (cellRect.bottom > pageHeight)
			cellRect.bottom = pageHeight;

		// set up the print pass
		pass.bindGraphics(graphics);

		pass.rows.viewportSize = cellRect.right - cellRect.left;
		pass.columns.viewportSize = cellRect.bottom - cellRect.top;
		// the painter's view (its viewRect and the axes' edges) is the printable area
		pass.setViewBounds(new com.mirafen.textlayout.ClipRect(0, 0, pass.rows.viewportSize,
				pass.columns.viewportSize));

		return;

	}

}
