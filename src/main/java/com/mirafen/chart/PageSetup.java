package com.mirafen.chart;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;

/**
 * Position and size of a chart element inside the chart (left, top, width, height), whether it
 * is laid out automatically, the offset a user moved it by, and its manual layout as fractions
 * of the plot area. While the element is dragged it also carries the drag: the point the drag
 * started at, the delta so far and whether it was cancelled.
 */
public class PageSetup extends ClipRect
{
    /**
     * A manual layout: left, top, width and height as fractions of the plot area.
     */
    public static class Bounds
    {
        public double left;
        public double top;
        public double width;
        public double height;

        public void setLeft(double left)
        {
            this.left = left;
        }

        public void setTop(double top)
        {
            this.top = top;
        }

        public void setWidth(double width)
        {
            this.width = width;
        }

        public void setHeight(double height)
        {
            this.height = height;
        }
    }

    /**
     * The frame of the element as measured for the manual layout.
     */
    public static class BorderInfo
    {
        public Bounds bounds;
        public boolean autoLayout;
        public boolean autoSize;

        BorderInfo(Bounds bounds, boolean autoLayout, boolean autoSize)
        {
            this.bounds = bounds;
            this.autoLayout = autoLayout;
            this.autoSize = autoSize;
        }
    }

    private boolean autoLayout = true;
    private boolean autoSize = true;
    private boolean fixedSize;
    private boolean auto = true;
    private boolean dirty;
    private boolean measured;
    private boolean cancelled;
    private Point2 offset;
    private final Point2 delta = new Point2();
    private final com.mirafen.textlayout.Point2 point = new com.mirafen.textlayout.Point2();
    private Bounds bounds = new Bounds();

    public PageSetup()
    {
    }

    protected PageSetup(PageSetup source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    public CellArray newInstance(CopyInfo info)
    {
        return new PageSetup(this, info);
    }

    @Override
    public void copy(CopyableValue value, CopyInfo info)
    {
        super.copy(value, info);
        copyFrom((PageSetup) value);
    }

    public void copyFrom(PageSetup other)
    {
        super.copyFrom(other);
        autoLayout = other.autoLayout;
        autoSize = other.autoSize;
        fixedSize = other.fixedSize;
        auto = other.auto;
        offset = other.offset != null ? new Point2(other.offset.x, other.offset.y) : null;
        bounds = new Bounds();
        bounds.left = other.bounds.left;
        bounds.top = other.bounds.top;
        bounds.width = other.bounds.width;
        bounds.height = other.bounds.height;
        measured = other.measured;
    }

    public boolean isAutoLayout()
    {
        return autoLayout;
    }

    public void setAutoLayout(boolean autoLayout)
    {
        this.autoLayout = autoLayout;
        measured = false;
    }

    public void setAutoSize(boolean autoSize)
    {
        this.autoSize = autoSize;
    }

    public boolean isAutoSize()
    {
        return autoSize;
    }

    public void setFixedSize(boolean fixedSize)
    {
        this.fixedSize = fixedSize;
    }

    public boolean isFixedSize()
    {
        return fixedSize;
    }

    /** Position chosen by the chart rather than read from the file. */
    public void setAuto(boolean auto)
    {
        this.auto = auto;
    }

    public boolean isAuto()
    {
        return auto;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public boolean hasOffset()
    {
        return offset != null && (offset.x != 0 || offset.y != 0);
    }

    /** The offset the element was moved by, in the units of its layout. */
    public Point2 getOffset()
    {
        if (offset == null)
            offset = new Point2();
        return offset;
    }

    /**
     * Records where a move ended; a move of 0, 0 drops the offset.
     */
    public void setOffset(int dx, int dy)
    {
        if (dx == 0 && dy == 0)
            offset = null;
        else
            getOffset().set(dx, dy);
        dirty = true;
    }

    /** The distance dragged so far. */
    public Point2 getDelta()
    {
        return delta;
    }

    /** The point the drag is at. */
    public Point2 getPoint()
    {
        return point;
    }

    /**
     * Starts a drag at x, y.
     */
    public void beginDrag(int x, int y)
    {
        point.x = x;
        point.y = y;
        delta.set(0, 0);
        cancelled = false;
    }

    /**
     * Moves the drag to x, y.
     */
    public void dragTo(int x, int y)
    {
        delta.set(x - point.x, y - point.y);
    }

    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public Bounds getBounds()
    {
        return bounds;
    }

    /** Whether the manual layout was measured since the last change. */
    public boolean isMeasured()
    {
        return measured;
    }

    /**
     * Gets ready to measure the manual layout.
     */
    public void prepare()
    {
        if (!measured)
        {
            bounds.left = bounds.top = bounds.width = bounds.height = 0;
            measured = true;
        }
    }

    public BorderInfo getBorderInfo()
    {
        return new BorderInfo(bounds, autoLayout, autoSize);
    }

    /**
     * Back to an automatic layout with no offset.
     */
    public void reset()
    {
        autoLayout = true;
        autoSize = true;
        fixedSize = false;
        offset = null;
        measured = false;
        bounds = new Bounds();
    }

    /** Laid out automatically, not moved. */
    public boolean isDefault()
    {
        return autoLayout && autoSize && !hasOffset();
    }

    /** Sets whether the element takes its size from its contents (true) or keeps its own. */
    public void setFlags(boolean auto)
    {
        autoSize = auto;
        autoLayout = auto;
    }

    /** The page the chart prints on, and whether it prints at all. */
    public int pageIndex;
    public boolean enabled = true;

    public boolean isPrintable()
    {
        return enabled;
    }
}
