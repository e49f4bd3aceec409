package com.mirafen;

/**
 * Joins a chart to its view: the view is told of every change of the chart document and paints
 * again.
 */
public final class ChartViewLink {
    private ChartViewLink() {
    }

    public static void link(com.mirafen.chart.ChartBeanHost chart, com.mirafen.chart.ChartBeanView view) {
        chart.getDocument().addChangeHandler(view);
    }
}
