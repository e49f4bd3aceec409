package com.mirafen.chart.plot.geometry;

import com.mirafen.chart.ColumnFormat;
import com.mirafen.textlayout.FillFormat;

/**
 * How a shape of a 3-D series is drawn: its fill colour, whether it is shown at all, whether its
 * point is empty, and its border line.
 */
public class ShapeStyle
{
    private boolean filled = true;
    private boolean visible = true;
    private boolean empty;
    private int color;
    private boolean colored;
    private ColumnFormat border;

    /**
     * Takes the fill of the series: fillStyle is the RGB colour of the fill.
     */
    public void applyFormat(FillFormat format, boolean empty, boolean visible, int fillStyle)
    {
        filled = format.hasFill();
        this.empty = empty;
        this.visible = visible;
        color = fillStyle;
        colored = true;
    }

    /** Takes a fill: filled when it has one, in its colour (the RGB colour of its style). */
    public void setFill(FillFormat fill)
    {
        filled = fill.hasFill();
        color = fill.getFillStyle();
        colored = true;
    }

    public void setBorder(ColumnFormat border)
    {
        this.border = border;
    }

    public ColumnFormat getBorder()
    {
        return border;
    }

    public boolean isVisible()
    {
        return visible && !empty;
    }

    /** The point of the shape has no value. */
    public boolean isEmpty()
    {
        return empty;
    }

    /** A colour was given (by the format of the series or by setColor). */
    public boolean hasColor()
    {
        return colored;
    }

    public boolean isFilled()
    {
        return filled;
    }

    public java.awt.Color getColor()
    {
        return new java.awt.Color(color & 0xffffff);
    }

    /** Drawn with a solid fill, so what lies behind is hidden. */
    public boolean isOpaque()
    {
        return filled && visible;
    }

    public void setColor(java.awt.Color color)
    {
        this.color = color.getRGB() & 0xffffff;
        colored = true;
    }
}
