/*
 * A style that also serves as a shape marker, carrying an enabled flag taken from the options it
 * is built from.
 */
package com.mirafen.chart;

import com.mirafen.drawing.ShapeMarker;
import com.mirafen.textlayout.StyleBase;

public class EnabledSeries extends StyleBase
    implements
    ShapeMarker
{
    public boolean enabled;

    public EnabledSeries()
    {
    }

    public EnabledSeries(SeriesOptions options)
    {
        super(options);
        enabled = options.enabled;
    }
}
