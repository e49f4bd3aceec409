package com.mirafen;

/**
 * What a chart bean is made from: its model (the settings and data of the chart, chart.ChartBeanSettings) and
 * the formats charts are made with by default.
 */
public class ChartBeanSource {
    /** The settings and data of a chart (chart.ChartBeanSettings is one). */
    public interface Model {
    }

    /** The formats a new chart takes: colorTable, the colours of its series and points. */
    public static class Formats {
        public com.mirafen.chart.ColorTable colorTable;

        public Formats() {
        }
    }
}
