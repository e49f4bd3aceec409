package com.mirafen.chart;

import com.mirafen.collation.Visitor;

/**
 * Walks the tick marks of an axis scale and keeps the manual layout of a label.
 * <p>
 * As a tick walker: reset picks the major (flag set) or minor sequence, steps counts the ticks
 * visited, start is the value of the current tick and target the decade a log scale is in;
 * forwardCount and backwardCount are the numbers of major and minor ticks.
 * <p>
 * As a label layout: the offset the user moved the label by, dropped by clear and reset.
 */
public class ValueTracker
{
    public double start;
    public double target;
    public int steps;
    public boolean flag;
    public int forwardCount;
    public int backwardCount;
    private double previous = Double.NaN;

    private int offsetX;
    private int offsetY;
    private boolean custom;
    private boolean valid;

    public ValueTracker()
    {
    }

    /**
     * Starts a walk over the major (true) or minor ticks.
     */
    public void reset(boolean major)
    {
        flag = major;
        steps = 0;
        previous = Double.NaN;
    }

    /** The number of ticks of the sequence being walked. */
    public int currentCount()
    {
        return flag ? forwardCount : backwardCount;
    }

    /**
     * Moves to the tick at value.
     */
    public void advance(double value)
    {
        previous = start;
        start = value;
    }

    /**
     * True when the current tick falls on the previous one (log scales round neighbouring ticks
     * together); such a tick is skipped.
     */
    public boolean isSettled()
    {
        return steps > 0 && !Double.isNaN(previous) && previous == start;
    }

    public int getOffsetX()
    {
        return offsetX;
    }

    public int getOffsetY()
    {
        return offsetY;
    }

    public boolean isCustom()
    {
        return custom;
    }

    /**
     * Moves the label by dx, dy from its automatic place.
     */
    public void setOffset(int dx, int dy)
    {
        offsetX = dx;
        offsetY = dy;
        custom = dx != 0 || dy != 0;
        valid = false;
    }

    /**
     * Takes the label position of a snapshot, or with reset drops the manual position.
     */
    public void apply(Snapshot snapshot, boolean reset)
    {
        if (reset)
            clear();
        valid = false;
    }

    /** Back to the automatic place. */
    public void clear()
    {
        offsetX = offsetY = 0;
        custom = false;
        valid = false;
    }

    public void reset()
    {
        clear();
    }

    /** The label is placed again at the next layout. */
    public void invalidateCache()
    {
        valid = false;
    }

    public void update()
    {
        valid = true;
    }

    public boolean isValid()
    {
        return valid;
    }

    /** Lets go of the place the label had in the last layout. */
    public void release()
    {
        valid = false;
    }

    public void accept(Visitor visitor)
    {
        visitor.visit(this);
    }
}
