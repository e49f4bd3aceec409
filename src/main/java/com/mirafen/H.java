package com.mirafen;


/**
 * The contracts between a chart component and its painter.
 */
public class H {
    /** A component a chart is shown in. */
    public interface D_2 {
    }

    /**
     * What the painter of a chart (ChartBeanPainter) asks of its component: paint and handle the mouse as a
     * plain component, act on the chart, and be laid out with a clip.
     */
    public interface C_2 extends D_2 {
    }
}
