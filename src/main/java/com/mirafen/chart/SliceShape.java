package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.PointList;
import com.mirafen.textlayout.Vector3;

/**
 * The callout of a data label of a 3-D pie: the line (shape 1) or the wedge (shapes 2 and 3)
 * from the edge of the slice to the label, and the angle of the slice the label belongs to.
 * While a label is dragged its callout is added to the area the drag repaints.
 */
public class SliceShape
{
    private final ChartItem label;
    private final PointList shape = new PointList();
    /** The mid angle of the slice, in degrees. */
    public double angle;
    private int anchorX;
    private int anchorY;

    public SliceShape(ChartItem label)
    {
        this.label = label;
    }

    /** The label is anchored at x, y: the callout runs from the slice edge to there. */
    public void setGeometry(int x, int y, int originX, int originY, int halfWidth, int halfHeight)
    {
        anchorX = x;
        anchorY = y;
    }

    /** Builds the callout of the type from the edge point towards the label's centre. */
    public void setShape(short type, int originX, int originY, int endX, int endY)
    {
        shape.reset();
        int tx = label.centerX();
        int ty = label.centerY();
        switch (type)
        {
            case 2:
            case 3:
            {
                // a wedge: narrow at the edge of the slice, as wide as a third of the label's
                // height where it meets the label
                int half = Math.max(1, label.height / 6);
                boolean flat = Math.abs(tx - endX) >= Math.abs(ty - endY);
                shape.addPoint(endX, endY);
                if (flat)
                {
                    shape.addPoint(tx, ty - half);
                    shape.addPoint(tx, ty + half);
                }
                else
                {
                    shape.addPoint(tx - half, ty);
                    shape.addPoint(tx + half, ty);
                }
                shape.addPoint(endX, endY);
                break;
            }
            default:
                shape.setLine(endX, endY, tx, ty);
        }
    }

    /** Adds the callout, moved by the drag, to the area the drag covers. */
    public void paint(PageSetup page, int originX, int originY, int height)
    {
        if (shape.pointCount == 0)
            return;
        ClipRect r = shape.computeBounds();
        r.translate(page.getDelta().x, page.getDelta().y);
        page.union(r);
    }

    /** Adds the callout where it is now to the area the drag covers. */
    public void paintOutline(PageSetup page, int originX, int originY, int height)
    {
        if (shape.pointCount == 0)
            return;
        page.union(shape.computeBounds());
    }

    /** Moves the label's handle to its box and the callout's end to the edge point. */
    public void updateHandles(int endX, int endY, boolean temporary)
    {
        if (label.handle != null)
            label.handle.moveTo(label.left, label.top, label.width, label.height);
        if (shape.pointCount > 0)
        {
            shape.xPoints[0] = endX;
            shape.yPoints[0] = endY;
        }
    }

    /** As updateHandles with the label's box of size w x h. */
    public void updateHandlesAt(int endX, int endY, boolean temporary, int w, int h, Legend legend, Vector3 origin)
    {
        if (label.handle != null)
            label.handle.moveTo(label.left, label.top, w, h);
        if (shape.pointCount > 0)
        {
            shape.xPoints[0] = endX;
            shape.yPoints[0] = endY;
        }
    }

    public PointList getShape()
    {
        return shape;
    }
}
