package com.mirafen.chart;

/**
 * The plotted objects of a chart view in painting order, and the axes they are drawn on.
 */
public interface ChartDocument
{
    int getObjectCount();

    LayerData getObject(int index);

    /** The axis view the objects of the given style are drawn on. */
    Axis getAxis(ObjectStyle style);
}
