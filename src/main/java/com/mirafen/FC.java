package com.mirafen;

/**
 * The base of the chart components: a Swing component that holds its chart (ShownChart) and the
 * formats new charts take (F).
 */
public class FC extends javax.swing.JComponent {
    private static final long serialVersionUID = 1L;

    /** The chart the component shows. */
    public transient ShownChart C_3;

    private transient ChartBeanSource.Formats formats = new ChartBeanSource.Formats();

    /** The default formats of the component's charts. */
    public ChartBeanSource.Formats F() {
        return formats;
    }

    /** Lets go of the chart. */
    public void destroy() {
        C_3 = null;
        formats = null;
    }
}
