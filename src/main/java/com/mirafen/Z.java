package com.mirafen;

/**
 * Joins a chart to its view: the view is told of every change of the chart document and paints
 * again.
 */
public final class Z {
    private Z() {
    }

    public static void Z(com.mirafen.chart.ChartBeanHost chart, com.mirafen.chart.ChartBeanView view) {
        chart.getDocument().addChangeHandler(view);
    }
}
