package com.mirafen.chart;

import com.mirafen.textlayout.PointList;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.SizeProvider;

/**
 * One point as a group view holds it: the point (series and value are the same object), its
 * data label (entry and item are the same object) and the screen region it was drawn in.
 */
public class ChartContext
{
    public final ChartGroup group;
    public ChartSeries series;
    public ChartSeries value;
    public ChartItem entry;
    public ChartItem item;
    private final Region bounds = new Region();
    private final Region shapeBounds = new Region();

    public ChartContext(ChartGroup group)
    {
        this.group = group;
    }

    /**
     * Binds the context to a point; the label is made when first needed and shown with the
     * point when displayed is set.
     */
    public void bind(ChartSeries point, boolean displayed)
    {
        series = value = point;
        if (entry == null)
        {
            entry = item = group.createEntry(this);
        }
        if (entry != null)
        {
            entry.visible = displayed;
            entry.setText(null);
        }
    }

    /** The region the point was drawn in; with top the region of its top face. */
    public Region getBounds(boolean top)
    {
        return top ? bounds : shapeBounds;
    }

    /** Records the point's outline into the shapes of the drawing. */
    public void write(SizeProvider provider, PointList outline)
    {
        if (outline != null && outline.pointCount > 0)
        {
            com.mirafen.textlayout.ClipRect r = outline.computeBounds();
            bounds.set(r.left, r.top, r.width, r.height);
            shapeBounds.set(r.left, r.top, r.width, r.height);
        }
    }
}
