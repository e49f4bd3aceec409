package com.mirafen.drawing;

/**
 * What the drawing objects of a chart lie on: the chart view, which places their anchors in its
 * area (chart.GridView).
 */
public interface ShapeHost
{
}
