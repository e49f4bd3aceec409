package com.mirafen.chart;

import com.mirafen.drawing.SheetView;
import com.mirafen.drawing.Workbook2;
import com.mirafen.grid.PrintSource;
import com.mirafen.view.CellItem;
import com.mirafen.view.ItemHandler;

/**
 * What a chart window (SpreadsheetView) asks of the object that shows it: whether it may paint,
 * the handler of an item of the window, and the view of the drawing objects on the chart.
 */
public interface RendererFactory
{
    boolean canPaint();

    ItemHandler findHandler(CellItem item, PrintSource source);

    SheetView createView(Workbook2 workbook, SpreadsheetView window);
}
