package com.mirafen;

/**
 * What a chart bean is made from: its model (the settings and data of the chart, chart.ChartBeanSettings) and
 * the formats charts are made with by default.
 */
public class S {
    /** The settings and data of a chart (chart.ChartBeanSettings is one). */
    public interface S_2 {
    }

    /** The formats a new chart takes: A, the colours of its series and points. */
    public static class C_2 {
        public com.mirafen.chart.ColorTable A;

        public C_2() {
        }
    }
}
