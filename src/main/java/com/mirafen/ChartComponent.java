package com.mirafen;

/**
 * The base of the chart components: a Swing component that holds its chart (ShownChart) and the
 * formats new charts take (getFormats).
 */
public class ChartComponent extends javax.swing.JComponent {
    private static final long serialVersionUID = 1L;

    /** The chart the component shows. */
    public transient ShownChart shownChart;

    private transient ChartBeanSource.Formats formats = new ChartBeanSource.Formats();

    /** The default formats of the component's charts. */
    public ChartBeanSource.Formats getFormats() {
        return formats;
    }

    /** Lets go of the chart. */
    public void destroy() {
        shownChart = null;
        formats = null;
    }
}
