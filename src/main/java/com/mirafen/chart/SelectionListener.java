package com.mirafen.chart;

/**
 * Told when the selection of a chart view changes.
 */
public interface SelectionListener
{
    void selectionChanged(SheetEvent event);

    /** The view of the chart changed (zoom, size). */
    void viewChanged(SheetEvent event);
}
