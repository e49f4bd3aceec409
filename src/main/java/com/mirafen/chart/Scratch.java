package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;

/**
 * Temporary objects a chart document lends to the code that lays it out, so that a layout does
 * not allocate.
 */
public class Scratch
{
    public final ClipRect rect = new ClipRect();
    public final Point2 point = new Point2();
    public final StringBuffer text = new StringBuffer();
}
