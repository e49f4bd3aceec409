package com.mirafen.chart.plot.geometry;

/**
 * The shape of one series of a 3-D plot (its ribbon or its wall) and its style.
 */
public abstract class ItemShape implements Drawable
{
    private final ShapeStyle style = new ShapeStyle();

    public ShapeStyle getItemStyle()
    {
        return style;
    }

    /** The depth the shape sorts at. */
    public float getPosition()
    {
        return getMinimum();
    }
}
