package com.mirafen.chart;

/**
 * Document-wide switches of a chart: whether cell values are calculated, whether editing is
 * restricted to unprotected parts, and the display mode of a frame style.
 */
public class Options
{
    private boolean calcEnabled = true;
    private boolean restricted;
    private int mode;

    public boolean isCalcEnabled()
    {
        return calcEnabled;
    }

    public boolean isRestricted()
    {
        return restricted;
    }

    public void setRestricted(boolean restricted)
    {
        this.restricted = restricted;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void copyFrom(Options other)
    {
        calcEnabled = other.calcEnabled;
        restricted = other.restricted;
        mode = other.mode;
        fixedLayout = other.fixedLayout;
        sizeByValue = other.sizeByValue;
    }

    public void reset()
    {
        calcEnabled = true;
        restricted = false;
        mode = 0;
        fixedLayout = false;
        sizeByValue = false;
    }

    /** Pies keep a fixed layout (their explosions do not shrink them). */
    public boolean fixedLayout;
    /** The sizes of pies follow their totals. */
    public boolean sizeByValue;

    public boolean isFixedLayout()
    {
        return fixedLayout;
    }

    public boolean isSizeByValue()
    {
        return sizeByValue;
    }
}
