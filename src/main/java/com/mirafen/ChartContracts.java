package com.mirafen;


/**
 * The contracts between a chart component and its painter.
 */
public class ChartContracts {
    /** A component a chart is shown in. */
    public interface Display {
    }

    /**
     * What the painter of a chart (ChartBeanPainter) asks of its component: paint and handle the mouse as a
     * plain component, act on the chart, and be laid out with a clip.
     */
    public interface PainterHost extends Display {
    }
}
