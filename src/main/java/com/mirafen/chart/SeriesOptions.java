package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Position of a drawing object or a chart part inside the chart area, in 1/4000 of the chart's
 * width and height. A fixed position holds absolute coordinates instead and does not follow the
 * size of the chart.
 */
public class SeriesOptions extends AbstractArray
    implements com.mirafen.drawing.Anchor, com.mirafen.drawing.FillSource
{
    public int left;
    public int top;
    public int right;
    public int bottom;
    public boolean fixed;
    public boolean enabled = true;

    public SeriesOptions()
    {
    }

    public SeriesOptions(EnabledSeries marker)
    {
        setMarker(marker);
    }

    protected SeriesOptions(SeriesOptions source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        SeriesOptions other = (SeriesOptions) value;
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
        fixed = other.fixed;
        enabled = other.enabled;
        super.copyFrom(value, info);
    }

    /**
     * Relative positions are in 1/4000 of the chart; fixed ones are absolute.
     */
    public boolean isRelative()
    {
        return !fixed;
    }

    /**
     * Takes the position and the state of a marker made by getFormat.
     */
    public void setMarker(EnabledSeries marker)
    {
        left = marker.left;
        top = marker.top;
        right = marker.right;
        bottom = marker.bottom;
        fixed = marker.fixed;
        enabled = marker.enabled;
    }

    /**
     * Scales a fixed position with the chart; relative positions follow the chart by
     * themselves.
     */
    public void scale(double scaleX, double scaleY)
    {
        if (fixed)
        {
            left = (int) Math.round(left * scaleX);
            right = (int) Math.round(right * scaleX);
            top = (int) Math.round(top * scaleY);
            bottom = (int) Math.round(bottom * scaleY);
        }
    }
}
