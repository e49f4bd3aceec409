package com.mirafen.view;

/**
 * A window that shows a document in a view of its own: a chart window (chart.SpreadsheetView)
 * keeps the zoom, the layouts and the host of what it shows.
 */
public interface WindowModel
{
}
