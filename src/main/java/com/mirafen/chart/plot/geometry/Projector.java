package com.mirafen.chart.plot.geometry;

import com.mirafen.textlayout.RenderTarget;
import com.mirafen.textlayout.SizeProvider;

/**
 * Projects points of the 3-D plot space onto the screen and carries what the drawables of a
 * 3-D plot paint with: the graphics (size provider), the render target with its lights, and the
 * painter while a paint pass runs (without one the pass is a hit test).
 */
public class Projector
{
    private final TransformStack transform = new TransformStack();
    private final ViewState state = new ViewState(transform);
    private final Point3D result = new Point3D();
    private final java.util.ArrayList points = new java.util.ArrayList();
    private SizeProvider size;
    private RenderTarget target;
    private Painter painter;

    public Projector()
    {
        points.add(new Point3D());
    }

    public TransformStack getTransform()
    {
        return transform;
    }

    public ViewState getState()
    {
        return state;
    }

    public void setSize(SizeProvider size)
    {
        this.size = size;
    }

    public SizeProvider getSize()
    {
        return size;
    }

    public SizeProvider getGraphics()
    {
        return size;
    }

    public void setTarget(RenderTarget target)
    {
        this.target = target;
    }

    public RenderTarget getTarget()
    {
        return target;
    }

    public void setPainter(Painter painter)
    {
        this.painter = painter;
    }

    public Painter getPainter()
    {
        return painter;
    }

    /** A paint pass runs; otherwise the drawables are hit-tested. */
    public boolean isPainting()
    {
        return painter != null && size != null;
    }

    /**
     * The screen point of x, y, z; the same object is handed out by every call, so a caller
     * copies what it keeps.
     */
    public Point3D project(float x, float y, float z)
    {
        return state.project(x, y, z, result);
    }

    public Point3D project(int x, float y, float z)
    {
        return project((float) x, y, z);
    }

    public Point3D project(int x, float y, int z)
    {
        return project((float) x, y, (float) z);
    }

    /** The distance of x, y, z from the viewer after the view transform; larger is farther. */
    public float depthOf(float x, float y, float z)
    {
        return -transform.apply(x, y, z, new Point3D()).z;
    }

    /** Reference point i of the plot (0 the origin). */
    public Point3D getPoint(int i)
    {
        while (points.size() <= i)
            points.add(new Point3D());
        return (Point3D) points.get(i);
    }

    /** Puts a new reference point i in place and gives back the old one. */
    public Point3D replacePoint(int i, Point3D point)
    {
        Point3D old = getPoint(i);
        points.set(i, point);
        return old;
    }
}
