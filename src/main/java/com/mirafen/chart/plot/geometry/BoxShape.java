package com.mirafen.chart.plot.geometry;

import com.mirafen.textlayout.ClipRect;

/**
 * The box that frames a 3-D plot: its front and back faces, projected to find the screen area
 * the plot covers.
 */
public class BoxShape
{
    /**
     * A face of the box with the screen rectangle it covers.
     */
    public static class Face
    {
        final BarStyle style = new BarStyle();
        private final ClipRect bounds = new ClipRect();

        public ClipRect getBounds()
        {
            return bounds;
        }

        void project(Projector projector)
        {
            style.project(projector);
            int[] xs = style.getXPoints(), ys = style.getYPoints();
            int lx = Integer.MAX_VALUE, ly = Integer.MAX_VALUE, hx = Integer.MIN_VALUE, hy = Integer.MIN_VALUE;
            for (int i = 0; i < 4; i++)
            {
                lx = Math.min(lx, xs[i]);
                hx = Math.max(hx, xs[i]);
                ly = Math.min(ly, ys[i]);
                hy = Math.max(hy, ys[i]);
            }
            bounds.set(lx, ly, hx - lx, hy - ly);
        }
    }

    private final Face front = new Face();
    private final Face back = new Face();
    private float minX, maxX = 1, minY, maxY = 1, minZ, maxZ = 1;

    public void setBox(Projector projector, float maxX, float minX, float maxY, float minY, float maxZ, float minZ)
    {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
        project(projector);
    }

    public void project(Projector projector)
    {
        front.style.setCorners(minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        back.style.setCorners(maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ);
        front.project(projector);
        back.project(projector);
    }

    /** The front face; with projected the last projection of it. */
    public Face getFrontFace(boolean projected)
    {
        return front;
    }

    public Face getBackFace(boolean projected)
    {
        return back;
    }
}
