/*
 * Holds two-point line segments that a chart group treats as one selectable element, draws them
 * with the pen of its frame format, and hit-tests them when painted without a provider. Callers
 * size the list with setLineCount, fill each segment with setLine, then paint; applyTo hands the
 * same segments to a shape collector. The format is shared with its owner, also serves as the tag,
 * and is dropped along with the lines by dispose.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.PointList;
import com.mirafen.textlayout.ShapeCollector;
import com.mirafen.textlayout.SizeProvider;

/**
 * Straight lines a chart group draws as one selectable part, as the series lines that join the
 * first plot of a pie of pie to its second plot. They are drawn with the line format of the
 * part they belong to.
 */
public class BorderLine implements ChartElement
{
    private final GridView view;
    private final int titleId;
    private final short type;
    private boolean selectable;
    private final boolean readOnly;
    /**
     * May be null; paint then uses the default pen and never skips for visibility.
     */
    private LayoutState format;
    private PointList[] lines = new PointList[0];

    public BorderLine(GridView view, int titleId, short type, boolean selectable, boolean readOnly)
    {
        this.view = view;
        this.titleId = titleId;
        this.type = type;
        this.selectable = selectable;
        this.readOnly = readOnly;
    }

    public void setFormat(LayoutState format)
    {
        this.format = format;
    }

    public LayoutState getFormat()
    {
        return format;
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    /** Keeps count lines; new ones start as points at the origin. */
    public void setLineCount(int count)
    {
        // Lines up to the smaller count keep their points; growing from 2 to 4 copies two and adds
        // two new lists, shrinking from 4 to 2 drops the last two. A negative count throws when
        // the array is made.
        int old = lines.length;
        if (old != count)
        {
            PointList[] grown = new PointList[count];
            System.arraycopy(lines, 0, grown, 0, Math.min(old, count));
            for (int i = old; i < count; i++)
                grown[i] = new PointList();
            lines = grown;
        }
    }

    public int getLineCount()
    {
        return lines.length;
    }

    public void setLine(int index, int x1, int y1, int x2, int y2)
    {
        // index must be below getLineCount, or the array access throws.
        lines[index].setLine(x1, y1, x2, y2);
    }

    public PointList getLine(int index)
    {
        return lines[index];
    }

    /** Draws the lines; with an edit state the lines are hit-tested instead. */
    public void paint(SizeProvider provider, CellEditState editState)
    {
        if (format != null && !format.isVisible())
            return;
        // A null provider marks a hit-test pass: the first line within 3 pixels of the edit
        // state's point becomes the result, and nothing is drawn.
        if (provider == null)
        {
            if (editState != null && selectable && editState.isHitTest())
            {
                for (int i = 0; i < lines.length; i++)
                    if (isNear(lines[i], editState.x, editState.y, 3))
                    {
                        editState.setResult(this);
                        return;
                    }
            }
            return;
        }
        // Only a BlockStyle format carries a line format; any other format, or an automatic line,
        // falls back to pen (0, 1, 0).
        ColumnFormat line = format instanceof BlockStyle ? ((BlockStyle) format).lineFormat : null;
        if (line != null && !line.isAuto())
        {
            if (!line.isVisible())
                return;
            // The width is raised to at least 1, so a zero width still draws a line.
            provider.setPen(line.getColor(), Math.max(1, line.getWidth()), line.getStyle());
        }
        else
            provider.setPen(0, 1, 0);
        for (int i = 0; i < lines.length; i++)
        {
            PointList l = lines[i];
            // Only the first two points of each list are drawn; lists with fewer than two points
            // are skipped.
            if (l.pointCount > 1)
                provider.drawLine(l.xPoints[0], l.yPoints[0], l.xPoints[1], l.yPoints[1]);
        }
    }

    private static boolean isNear(PointList l, int x, int y, int tolerance)
    {
        if (l.pointCount < 2)
            return false;
        // Distance to the segment, not to the endless line: for a line from (0,0) to (10,0), the
        // point (12,0) is 2 away and counts as near with tolerance 3.
        return java.awt.geom.Line2D.ptSegDist(l.xPoints[0], l.yPoints[0], l.xPoints[1], l.yPoints[1], x, y) <= tolerance;
    }

    /** The lines are no longer drawn or hit. */
    public void dispose()
    {
        lines = new PointList[0];
        format = null;
    }

    // ---------------------------------------------------------------- ChartElement

    public Label createPainter(Frame frame)
    {
        return null;
    }

    public void setIndices(int[] indices)
    {
        // Only slot 0 is written, so indices needs at least one element.
        indices[0] = type;
    }

    /** Adds the lines to the shapes of the view. */
    public void applyTo(ShapeCollector collector)
    {
        for (int i = 0; i < lines.length; i++)
            if (lines[i].pointCount > 1)
                collector.addShape(this, new java.awt.geom.Line2D.Float(lines[i].xPoints[0], lines[i].yPoints[0],
                    lines[i].xPoints[1], lines[i].yPoints[1]), false);
    }

    public Object getTag()
    {
        return format;
    }

    public String getTitle()
    {
        return view.getMessage(titleId);
    }

    public short getType()
    {
        return type;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public boolean isEnabled()
    {
        return selectable;
    }
}
