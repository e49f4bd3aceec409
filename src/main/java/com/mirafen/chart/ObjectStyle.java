package com.mirafen.chart;

/**
 * The kind of a plotted object of a chart document: 1 for a series layer drawn on axes, 0 for
 * the others.
 */
public class ObjectStyle
{
    private final short type;
    private final int axisGroup;

    public ObjectStyle(short type, int axisGroup)
    {
        this.type = type;
        this.axisGroup = axisGroup;
    }

    public short getType()
    {
        return type;
    }

    /** The axis group (0 primary, 1 secondary) the object is plotted on. */
    public int getAxisGroup()
    {
        return axisGroup;
    }
}
