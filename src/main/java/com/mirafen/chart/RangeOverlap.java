package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.collation.BadArgumentException;

/**
 * The chart format of a chart object: which kind of chart the object shows. It belongs to the
 * chart document and follows the view that edits the chart, so a change of kind is shown at
 * once.
 */
public class RangeOverlap
{
    private final Config engine;
    private SpreadsheetView view;

    public RangeOverlap(Config engine, SpreadsheetView view)
    {
        this.engine = engine;
        this.view = view;
    }

    /**
     * Follows the given view from now on.
     */
    public void attach(SpreadsheetView view)
    {
        this.view = view;
    }

    /** The chart type of the document. */
    public short getKind()
    {
        return engine.getChartType();
    }

    /**
     * Changes the chart type; the view, if any, is repainted.
     */
    public void setKind(short kind) throws CellException
    {
        if (!ChartMath.isValidType(kind))
            throw new BadArgumentException();
        engine.setChartType(kind, true, false);
        if (view != null)
            view.repaint();
    }
}
