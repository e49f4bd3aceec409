package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.SizeProvider;

/**
 * The labels of an axis whose number of labels may be chosen: the value axis of a 3-D plot.
 * measure lets fitToPage choose how many labels the scale has (layoutPage lays them out for a
 * try) and then measures them for good. The context says how the labels lie: along the width of
 * the page (wide), whether they are cut to the room between neighbours (truncated), and what
 * the last layout measured: the size of the page and the room left between the labels (extent,
 * negative when labels overlap).
 */
public abstract class PageTask extends AxisLayout
{
    /** What the last layout of the labels measured. */
    public static class Metrics
    {
        /** The size of the view the labels are laid out in. */
        public final Point2 pageSize = new Point2();
        private int extent;

        /** The room left between neighbouring labels along the axis, negative when they overlap. */
        public int getExtent()
        {
            return extent;
        }
    }

    /** How the labels of the axis lie. */
    public static class Context
    {
        /** The labels run across the page (along a horizontal axis). */
        public boolean wide;
        private boolean truncated;
        private final Metrics metrics = new Metrics();

        /** A label is wider than the room between its neighbours' points. */
        public boolean isTruncated()
        {
            return truncated;
        }

        public Metrics getMetrics()
        {
            return metrics;
        }
    }

    protected final Context context = new Context();

    protected PageTask(PageHost host)
    {
        super(host);
    }

    GridView getView()
    {
        return host.getView();
    }

    /** The scale of the axis. */
    ChartObject getChart()
    {
        return host.getAxis().axisObject;
    }

    abstract int computeOffset(int height);

    /** Chooses the number of labels (the item count of the scale) for the page. */
    abstract void fitToPage(SizeProvider area);

    abstract void onCellPrepared(ClipRect clip, int width, int height);

    abstract void configureStream(CellPainter painter);

    /** A text that names the layout of the labels. */
    abstract String describe();

    @Override
    public void measure(SizeProvider provider)
    {
        context.wide = !host.isVertical();
        if (provider != null)
            fitToPage(provider);
        super.measure(provider);
    }

    /**
     * Lays the labels out for a try with the item count the scale has now and measures the
     * room they leave.
     */
    void layoutPage(SizeProvider area)
    {
        super.measure(area);
        Metrics metrics = context.metrics;
        GridView view = getView();
        metrics.pageSize.set(view.width, view.height);
        context.truncated = false;
        if (!place(area) || getCount() < 2)
        {
            metrics.extent = context.wide ? metrics.pageSize.x : metrics.pageSize.y;
            return;
        }
        int room = Integer.MAX_VALUE;
        Point2 a = new Point2(), b = new Point2();
        for (int i = 1; i < getCount(); i++)
        {
            host.getLabelAnchor(i - 1, a);
            host.getLabelAnchor(i, b);
            int distance = context.wide ? Math.abs(b.x - a.x) : Math.abs(b.y - a.y);
            int size = context.wide ? (area.stringWidth(getText(i - 1)) + area.stringWidth(getText(i))) / 2
                    : area.getFontHeight();
            room = Math.min(room, distance - size);
            if (context.wide && area.stringWidth(getText(i)) > distance)
                context.truncated = true;
        }
        metrics.extent = room;
    }
}
