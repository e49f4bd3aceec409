package com.mirafen.chart;

/**
 * An axis as painted: the pixel span it covers in the view and the scale it maps onto that span.
 * Values map to pixels by offsetOf; the subclasses decide how (LinearAxis for values, the base
 * for categories, where each category takes an equal slice of the span).
 */
public class Axis
{
    /**
     * The pixels an axis covers: start and end along the axis, min and max of the plot in the
     * same direction.
     */
    public static class Span
    {
        public int start;
        public int end;
        public int min;
        public int max;

        public void set(int start, int end)
        {
            this.start = min = start;
            this.end = max = end;
        }

        public int length()
        {
            return max - min;
        }
    }

    public Span bounds = new Span();
    /** The scale of the axis. */
    public ChartObject scale;
    /** The axis of the model. */
    public ChartContext2 format;
    /** The plot the axis belongs to: its rectangle and this axis. */
    public SheetModel model;
    public GridView view;
    public boolean reversed;
    public boolean vertical;
    /** The number of categories on the axis; -1 takes the count of the scale. */
    public int count = -1;
    protected final AxisHost host;

    protected Axis(AxisHost host)
    {
        this.host = host;
        if (host != null)
        {
            view = host.getView();
            format = host.getAxisFormat();
            scale = format != null ? format.axisObject : null;
        }
    }

    /** The number of categories the axis divides its span into. */
    public int getCount()
    {
        return count >= 0 ? count : scale.getCountFor(false);
    }

    public boolean supportsType(short type)
    {
        return type == 0 || type == 2;
    }

    public AxisModel createModel()
    {
        return new AxisModel(this) {
            public int getTickCount()
            {
                return getCount() + 1;
            }

            public int getTickPosition(int i)
            {
                return offsetOfIndex(i, false);
            }
        };
    }

    /** Pixels per unit of the scale. */
    public double getPixelScale()
    {
        return bounds.length();
    }

    public int getPixel(double value)
    {
        return offsetOf(value, true);
    }

    public int getPixel(double value, boolean clamp)
    {
        return offsetOf(value, clamp);
    }

    /** The pixel of tick (or category boundary) i. */
    public int getPosition(int i, boolean clamp)
    {
        return offsetOfIndex(i, clamp);
    }

    /** The width of category i in pixels. */
    public int getSpan(int i)
    {
        return Math.abs(offsetOfIndex(i + 1, false) - offsetOfIndex(i, false));
    }

    int startOffset(double value)
    {
        return 0;
    }

    int getDefaultSize()
    {
        return 0;
    }

    int offsetFromValue(double value)
    {
        return offsetOf(value, true);
    }

    int getMaxOffset()
    {
        return offsetOfIndex(getCount(), true);
    }

    /**
     * The pixel of a category position: category i spans [i, i + 1) of the scale's count, so
     * the centre of the first category is at 0.5.
     */
    int offsetOf(double value, boolean clamp)
    {
        int count = Math.max(1, getCount());
        int managed = (int) (value * bounds.length() / count + 0.5);
        if (reversed)
            managed = vertical ? bounds.min + managed : bounds.max - managed;
        else
            managed = vertical ? bounds.max - managed : bounds.min + managed;
        if (clamp)
            managed = Math.max(bounds.min, Math.min(managed, bounds.max));
        return managed;
    }

    int offsetOfCell(int index, int scaleValue)
    {
        return offsetOfIndex(index, true);
    }

    int offsetOfIndex(int index, boolean clamp)
    {
        return offsetOf(index, clamp);
    }

    int offsetOfClamped(double value)
    {
        return offsetOf(value, true);
    }
}
