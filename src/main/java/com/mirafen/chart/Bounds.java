package com.mirafen.chart;

/**
 * The values of one point as laid out for painting: its x (category position or x value), its
 * low and high ends (a stacked or floating bar, a band, a slice's start and end), and for pies
 * the angles of the slice.
 */
public class Bounds
{
    private double x;
    private double y;
    private double low;
    private double high;
    private double start;
    private double angle;
    private boolean lowSet;

    public double getX()
    {
        return x;
    }

    public void setX(double x)
    {
        this.x = x;
    }

    public double getY()
    {
        return y;
    }

    public void setY(double y)
    {
        this.y = y;
    }

    public double getLow()
    {
        return low;
    }

    public void setLow(double low)
    {
        this.low = low;
        lowSet = true;
    }

    public void setLow(int low)
    {
        setLow((double) low);
    }

    /** Takes x, high and, unless it was set on its own, low from another range. */
    void syncFrom(Bounds other)
    {
        x = other.x;
        high = other.high;
        if (!lowSet)
            low = other.low;
    }

    void clearLowSet()
    {
        lowSet = false;
    }

    public double getHigh()
    {
        return high;
    }

    public void setHigh(double high)
    {
        this.high = high;
    }

    /** The value the point stands for: its high end. */
    public double getValue()
    {
        return high;
    }

    /** The category position. */
    public double getCategory()
    {
        return x;
    }

    public double getTo()
    {
        return high;
    }

    /** Start angle of a slice, in degrees. */
    public double getStart()
    {
        return start;
    }

    /** Sweep of a slice, in degrees. */
    public double getAngle()
    {
        return angle;
    }
}
