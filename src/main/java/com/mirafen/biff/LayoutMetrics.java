/*
 * Converts sheet lengths between twips and pixels for one axis, rows or columns as chosen by
 * byRow, using the document's runs and defaults. init stores the document, view, visibility state
 * and scale factors, and pushes them to the document unless still is set. The size, run and
 * neighbor methods read those fields, so init must come before them. With only the one-argument
 * constructor, getPixelSize and getPixelLength return 0.
 */
package com.mirafen.biff;

import com.mirafen.textlayout.TextLayoutBase;

public class LayoutMetrics
{
  int zoomNumerator;

  private Sheet2 document;

  private SheetView window;

  private VisibilityState visibility;

  private int twips;

  int zoomDenominator;

  int zoomScale;

  private boolean byRow;

  /**
	 * Convert a length between logical units and pixels.
	 */
  public int convertLength(int twips, boolean rows)
  {
    // Rounds half up by adding .5 before the cast. With zoomScale 512 and field twips 1440, 100
    // becomes 200 for rows and 50 otherwise. The parameter twips hides the field, which is read
    // here as this.twips.
    return rows
      ? (int) (zoomScale / 256. / (this.twips / 1440.) * twips + .5)
      : (int) (this.twips / 1440. / (zoomScale / 256.) * twips + .5);
  }

  int getPixelSize()
  {
    if (visibility == null || document == null)
    {
      return 0;
    } else
    {
      boolean hidden;
      // The flag is read with zoomNumerator as the index; byRow reads the column flag. For a
      // SheetView that means trackingRows with bit 0, or splitVisible with bit 1.
      if (byRow)
      {
        hidden = !visibility.isColumnHiddenState(zoomNumerator);
      } else
      {
        hidden = !visibility.isRowHiddenState(zoomNumerator);
      }

      if (hidden)
      {
        return 0;
      } else
      {
        // Integer division truncates: a default row height of 300 with zoomDenominator 96 gives
        // 300 * 96 / 1440 = 20.
        return byRow ?
          document.getDefaultRowHeight() * this.zoomDenominator / 1440 :
          document.getWorkbook().usesTwipWidths() ?
            document.getDefaultColumnWidth() * twips / 1440 :
            document.getDefaultColumnWidth() * zoomScale / 256;
      }
    }
  }

  /**
	 * Get cell attributes.
	 */
  CellRun getDisplaySize(int position)
  {
    return byRow ? document.getRowRun(position) : document.getColumnRun(position);
  }

  /**
	 * Get cell unit size.
	 */
  int getPixelLength(int index)
  {
    if (document == null)
    {
      return 0;
    } else if (byRow)
    {
      return document.getRowRun(index).getSize() * this.zoomDenominator / 1440;
    } else
    {
      CellRun run = document.getColumnRun(index);
      int size =
        document.getWorkbook().usesTwipWidths() ?
          run.getSize() * twips / 1440 :
          run.getSize() * zoomScale / 256;
      return size;
    }
  }

  /**
	 * Get the neighbor index.
	 */
  int getNeighborIndex(int position, boolean next)
  {
    CellRun text =
      byRow ? document.getRowRun(position) : document.getColumnRun(position);
    // A run starting at 0 gives -1 as its previous index; no bound check is made.
    return next ? text.end + 1 : text.start - 1;
  }

  void init(Sheet2 document, SheetView window, VisibilityState visibility,
                     int bidi, int dpi, int scale, boolean rows,
                     boolean still)
  {

    this.document = document;
    this.window = window;
    this.visibility = visibility;
    twips = bidi;
    zoomDenominator = dpi;
    zoomScale = scale;
    byRow = rows;
    // still skips pushing the metrics back to the document.
    if (!still)
      document.setMetrics(scale, bidi, dpi);
  }

  LayoutMetrics(int type)
  {
    zoomNumerator = type;
  }

  LayoutMetrics(int type, Sheet2 document, SheetView window,
                VisibilityState visibility, boolean uppercase,
                TextLayoutBase g)
  {

    zoomNumerator = type;

    Workbook book = document.getWorkbook();

    int unitWidth = 0;
    if (!uppercase && g != null)
    {
      // the default font at the workbook's resolution (the same that init takes below)
      g.renderRun(book.getFirstMod(), null, book.getDefaultStyleIndex(),
        book.getDefaultFontIndex());
      unitWidth = g.charWidth('0');
      g.reset();
    }

    init(document, window, visibility,
      book.getDefaultFontIndex(), book.getDefaultStyleIndex(),
      unitWidth, uppercase, false);
  }
}
