package com.mirafen.chart;

/**
 * A notice of a chart document to its handlers and views: which parts changed (mask), where
 * (origin) and to which size.
 */
public class ChartInputEvent extends java.util.EventObject
{
    private int mask;
    private int origin;
    private int width;
    private int height;

    public ChartInputEvent(Config source)
    {
        super(source);
    }

    public Config getConfig()
    {
        return (Config) getSource();
    }

    public int getMask()
    {
        return mask;
    }

    public void setMask(int mask)
    {
        this.mask = mask;
    }

    public int getOrigin()
    {
        return origin;
    }

    public void setOrigin(int origin)
    {
        this.origin = origin;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
