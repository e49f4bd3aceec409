package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.SizeProvider;

/**
 * The feedback of a data point dragged away from its place, as a pie slice pulled out of its
 * pie: the point (context), the area it is drawn at (from) and how far it is pulled (the
 * distance of the mouse from where the drag started).
 */
public abstract class DragLabel extends Label
{
    protected final ChartContext context;
    private final Region from = new Region();
    private final ClipRect clip = new ClipRect();

    protected DragLabel(Frame frame, ChartContext context)
    {
        super(frame);
        this.context = context;
        from.setFrom(context.getBounds(true));
    }

    /** The chart group of the point. */
    public ChartGroup getSeries()
    {
        return context.group;
    }

    /** The position of the point in its series. */
    public int getIndex()
    {
        return context.series.getIndex();
    }

    /** Takes the area of the point, as laid out with the graphics, as the dragged feedback. */
    public void updateFrom(SizeProvider metrics)
    {
        from.setFrom(context.getBounds(true));
        from.translate(currentX - startX, currentY - startY);
    }

    /** Takes the area of the point after the drag was applied. */
    public void updateTo(SizeProvider metrics)
    {
        from.setFrom(context.getBounds(true));
    }

    protected Region getFromBounds()
    {
        return from;
    }

    /** The area the point and its feedback cover. */
    @Override
    protected ClipRect getClip()
    {
        clip.set(context.getBounds(true));
        clip.union(getFromBounds());
        return clip;
    }

    /** The pixel distance of the mouse from where the drag started. */
    protected int getOffset()
    {
        return (int) SliceRenderer.distance(currentX, currentY, startX, startY);
    }

    @Override
    protected void translate(int dx, int dy)
    {
        from.translate(dx, dy);
    }

    @Override
    public boolean hasMoved()
    {
        return getOffset() != 0;
    }
}
