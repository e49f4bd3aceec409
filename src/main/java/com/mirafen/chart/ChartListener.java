package com.mirafen.chart;

/**
 * A window of a chart that follows the notices of its chart document.
 */
public interface ChartListener
{
    void dispatchRowEvent(ChartInputEvent event);

    void dispatchColumnEvent(ChartInputEvent event);

    void dispatchCellEvent(ChartInputEvent event);

    void dispatchRangeEvent(ChartInputEvent event);

    void dispatchNameEvent(ChartInputEvent event);

    void dispatchSheetEvent(ChartInputEvent event);

    void dispatchChartEvent(ChartInputEvent event);

    void dispatchViewEvent(ChartInputEvent event);

    void refreshPrinter();
}
