package com.mirafen.chart;

import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.SizeProvider;

/**
 * The labels of an axis of a 3-D plot and the band they take in the view: each label is
 * measured with the font of the axis labels, centred beside the point of the axis it belongs at
 * (below a horizontal axis, left of a vertical one) and drawn there. The band is the union of
 * the labels; a band that crowds another shows every step-th label only (see CellArray).
 */
public class AxisLayout extends CellArray
{
    protected final PageHost host;
    private final CellPainter painter = new CellPainter();
    private String[] texts = new String[0];
    private int[] widths = new int[0];
    private int[] heights = new int[0];
    private ClipRect[] boxes = new ClipRect[0];
    private int count;
    private boolean placed;

    public AxisLayout(PageHost host)
    {
        super((Axis) host);
        this.host = host;
        painter.copyStyle(new com.mirafen.textlayout.TextStyle());
    }

    /** The labels are measured and have their places. */
    public boolean hasContent()
    {
        return placed && count > 0;
    }

    public int getCount()
    {
        return count;
    }

    public String getText(int i)
    {
        return texts[i];
    }

    /** Measures the labels of the axis with the provider's font. */
    public void measure(SizeProvider provider)
    {
        count = host.getLabelCount();
        if (texts.length < count)
        {
            texts = new String[count];
            widths = new int[count];
            heights = new int[count];
            boxes = new ClipRect[count];
            for (int i = 0; i < count; i++)
                boxes[i] = new ClipRect();
        }
        for (int i = 0; i < count; i++)
        {
            String s = host.getLabelText(i);
            texts[i] = s == null ? "" : s;
            widths[i] = provider == null ? 0 : provider.stringWidth(texts[i]);
            heights[i] = provider == null ? 0 : provider.getFontHeight();
            onCellPrepared(boxes[i], widths[i], heights[i]);
        }
        step = 1;
        placed = false;
    }

    /** A label was measured (width and height in pixels). */
    void onCellPrepared(ClipRect clip, int width, int height)
    {
    }

    /** How far the centre of a label of the given height lies from its point of the axis. */
    int computeOffset(int height)
    {
        return height / 2 + 2;
    }

    /**
     * Puts each label beside its point of the axis and makes the band the union of the labels;
     * false when the axis is not laid out yet.
     */
    public boolean place(SizeProvider provider)
    {
        Point2 p = new Point2();
        boolean vertical = host.isVertical();
        set(0, 0, 0, 0);
        placed = false;
        for (int i = 0; i < count; i++)
        {
            if (!host.getLabelAnchor(i, p))
                return false;
            ClipRect box = boxes[i];
            if (vertical)
                box.set(p.x - computeOffset(widths[i]) - widths[i] / 2, p.y - heights[i] / 2, widths[i], heights[i]);
            else
                box.set(p.x - widths[i] / 2, p.y + computeOffset(heights[i]) - heights[i] / 2, widths[i], heights[i]);
            if (i == 0)
                set(box);
            else
                union(box);
        }
        placed = count > 0;
        return placed;
    }

    /** Adds the band of the labels to the region. */
    public void layoutRect(SizeProvider provider, Region region)
    {
        if (!hasContent())
            return;
        if (region.isEmpty())
            region.set(this);
        else
            region.union(this);
    }

    /** Forgets where the labels were placed: they are placed again before they are drawn. */
    public void release(SizeProvider provider)
    {
        placed = false;
        set(0, 0, 0, 0);
    }

    /** How the labels are drawn: the style and the clipping of the painter. */
    void configureStream(CellPainter painter)
    {
        painter.setFlags(0L, false);
    }

    /** Draws every step-th label in its box. */
    public void paint(SizeProvider provider)
    {
        if (provider == null || !hasContent())
            return;
        configureStream(painter);
        for (int i = 0; i < count; i += Math.max(1, step))
        {
            ClipRect box = boxes[i];
            if (texts[i].length() > 0 && intersects(box))
                painter.paintContent(provider, box, new StringSink(texts[i]));
        }
    }
}
