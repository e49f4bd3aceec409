package com.mirafen.chart.plot.geometry;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;

/**
 * How the transformed plot space lands on the screen: the viewport, the projected extent of the
 * shown box, and the scale and offset that fit the one into the other. It also says how many
 * category slots the plot has and in which direction the bars run.
 */
public class ViewState
{
    private final ClipRect viewport = new ClipRect();
    private final Point3D min = new Point3D();
    private final Point3D max = new Point3D(1, 1, 1);
    private final TransformStack transform;
    private float scale = 1;
    private float offsetX;
    private float offsetY;
    private int slotCount = 1;
    private boolean reversed;
    private boolean horizontal;
    private final Point3D scratch = new Point3D();

    public ViewState(TransformStack transform)
    {
        this.transform = transform;
    }

    public void setView(ClipRect viewport, Point3D max, Point3D min)
    {
        this.viewport.set(viewport);
        this.max.set(max);
        this.min.set(min);
    }

    /**
     * Computes the scale and offset that fit the projected corners of the box into the
     * viewport, keeping the aspect.
     */
    public void update()
    {
        float lx = Float.MAX_VALUE, ly = Float.MAX_VALUE, hx = -Float.MAX_VALUE, hy = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++)
        {
            transform.apply((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z, scratch);
            lx = Math.min(lx, scratch.x);
            hx = Math.max(hx, scratch.x);
            ly = Math.min(ly, scratch.y);
            hy = Math.max(hy, scratch.y);
        }
        float w = Math.max(hx - lx, 1e-6f), h = Math.max(hy - ly, 1e-6f);
        // a pixel is kept free on each side, so that the rounded corners stay inside
        scale = Math.max(0, Math.min((viewport.width - 2) / w, (viewport.height - 2) / h));
        offsetX = viewport.left + (viewport.width - w * scale) / 2 - lx * scale;
        offsetY = viewport.top + (viewport.height + h * scale) / 2 + ly * scale;
    }

    /**
     * Screen x, y (y down) of a point of the plot space, and in z its distance from the viewer
     * (larger is farther).
     */
    public Point3D project(float x, float y, float z, Point3D out)
    {
        transform.apply(x, y, z, out);
        out.x = offsetX + out.x * scale;
        out.y = offsetY - out.y * scale;
        out.z = -out.z;
        return out;
    }

    public void toScreen(Point3D point, Point2 out)
    {
        project(point.x, point.y, point.z, scratch);
        out.set(Math.round(scratch.x), Math.round(scratch.y));
    }

    public int getSlotCount()
    {
        return slotCount;
    }

    public boolean isReversed()
    {
        return reversed;
    }

    public void setReversed(boolean reversed)
    {
        this.reversed = reversed;
    }

    /**
     * The kind of the bar faces seen first: 1 when the bars run sideways, 0 upwards; with first
     * the direction of the front faces, else of the side faces.
     */
    public short getKind(boolean first)
    {
        return (short) ((horizontal == first) ? 1 : 0);
    }

    /** Sets the shown box from two corners: x, y, z of the lowest and of the highest. */
    public void setRange(float minX, float minY, float maxX, float maxY, float maxZ)
    {
        min.set(minX, minY, 0);
        max.set(maxX, maxY, maxZ);
    }

    public ClipRect getViewport()
    {
        return viewport;
    }
}
