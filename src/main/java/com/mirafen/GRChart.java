package com.mirafen;

import com.mirafen.biff.SheetContext;

/**
 * The handle of an embedded chart of a sheet: a drawing object whose shape is the chart
 * (SheetContext).
 */
public class GRChart extends GRObject {
    private final SheetContext chart;

    public GRChart(SheetContext chart) {
        super(chart);
        this.chart = chart;
    }
}
