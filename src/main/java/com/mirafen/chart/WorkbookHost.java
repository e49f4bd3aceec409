package com.mirafen.chart;

import com.mirafen.biff.CellRefreshListener;
import com.mirafen.biff.LayoutInfo;
import com.mirafen.collation.CollationSource;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.SheetHandle;
import com.mirafen.drawing.Workbook2;
import com.mirafen.textlayout.ClipRect;

/**
 * What a chart document is shown in and takes its data from: a chart object of a sheet, or the
 * chart bean. The host gives the data (getModel), the collation its texts and numbers are read
 * with, the workbook its drawing objects belong to, and is told of changes of those objects.
 */
public interface WorkbookHost
{
    /**
     * Whether the host shows the chart live: its views lay it out and paint it, and it follows
     * the changes of the host.
     */
    boolean isActive();

    /** The data the chart shows. */
    SheetModel getModel();

    CollationSource getCollationSource();

    /** How the host lays the chart out: interactively, or for output only. */
    LayoutInfo getLayoutInfo();

    /** The area the chart prints in. */
    ClipRect getPrintArea();

    Workbook2 getWorkbook();

    /** Shows the chart again after the document changed. */
    void refresh();

    /** Whether the chart area follows the size of the host. */
    boolean isResizable();

    CellRefreshListener getRefreshListener(SheetHandle handle);

    /** A reference to the given values as the host's formulas keep them; null without formulas. */
    com.mirafen.biff.CellRef createReference(com.mirafen.collation.ArrayBlock values);

    void registerCell(FormattedCell cell);

    void unregisterCell(FormattedCell cell);

    void onCellMoved(FormattedCell cell);

    void onCellChanged(FormattedCell cell);

    void onCellCleared(FormattedCell cell);

    void onCellResized(FormattedCell cell);
}
