/*
 * Declares the operations a chart element offers: building a painter, taking indices, emitting
 * shapes, and reporting its tag, title, type and state.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.ShapeCollector;

public interface ChartElement {
    Label createPainter(Frame text);
    void setIndices(int[] ai);
    void applyTo(ShapeCollector textTarget);
    Object getTag();
    String getTitle();
    short getType();
    boolean isReadOnly();
    boolean isEnabled();
}
