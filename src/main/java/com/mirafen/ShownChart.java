package com.mirafen;

/**
 * The chart a component shows, as the component holds it: the view it is shown in.
 */
public abstract class ShownChart {
    private com.mirafen.chart.ChartBeanView view;

    /** The chart is shown in the view from now on. */
    public void setView(com.mirafen.chart.ChartBeanView view) {
        this.view = view;
    }

    public com.mirafen.chart.ChartBeanView getView() {
        return view;
    }
}
