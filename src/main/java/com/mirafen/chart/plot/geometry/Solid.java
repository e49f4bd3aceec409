package com.mirafen.chart.plot.geometry;

/**
 * A solid of a 3-D series (the bars of a series, the slices of a pie) made of faces that are
 * painted in depth order.
 */
public abstract class Solid extends ItemShape
{
    private java.awt.Color color = java.awt.Color.GRAY;

    public void setColor(java.awt.Color color)
    {
        this.color = color;
    }

    /** The colour of the solid: the fill of its point when the series gave one. */
    public java.awt.Color getColor()
    {
        return getItemStyle().hasColor() ? getItemStyle().getColor() : color;
    }
}
