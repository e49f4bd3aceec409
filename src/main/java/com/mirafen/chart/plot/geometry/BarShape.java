package com.mirafen.chart.plot.geometry;

import com.mirafen.textlayout.Paint;

/**
 * A bar of a 3-D chart as a box: the six faces (front A, back B, top C, bottom D, and the start
 * and end caps left and right), its colour and the shades the faces are painted in.
 */
public abstract class BarShape extends ItemShape
{
    protected final BarStyle left = new BarStyle();
    protected final BarStyle right = new BarStyle();
    protected final BarStyle styleA = new BarStyle();
    protected final BarStyle styleB = new BarStyle();
    protected final BarStyle styleC = new BarStyle();
    protected final BarStyle styleD = new BarStyle();
    private java.awt.Color color = java.awt.Color.GRAY;
    private int borderWidth;
    private float position;
    private short kind;

    /** 1 for a single box, 2 for a box made of two parts. */
    public abstract short getShapeKind();

    public BarStyle getLeft()
    {
        return left;
    }

    public BarStyle getRight()
    {
        return right;
    }

    public BarStyle getStyleA()
    {
        return styleA;
    }

    public BarStyle getStyleB()
    {
        return styleB;
    }

    public BarStyle getStyleC()
    {
        return styleC;
    }

    public BarStyle getStyleD()
    {
        return styleD;
    }

    public void setColor(java.awt.Color color)
    {
        this.color = color;
    }

    /** The colour of the bar: the fill of its point when the series gave one. */
    public java.awt.Color getColor()
    {
        return getItemStyle().hasColor() ? getItemStyle().getColor() : color;
    }

    public void setBorderWidth(int width)
    {
        borderWidth = width;
    }

    /** The depth the bar sorts at. */
    public float getPosition()
    {
        return position;
    }

    @Override
    public float getMinimum()
    {
        return position;
    }

    /**
     * Sets the box from x0..x1, y0..y1, z0..z1; the cap at the start is scaled by startScale and
     * the one at the end by endScale (pyramids and cones narrow to a point).
     */
    public void updateGeometry(Projector projector, float x0, float x1, float y0, float y1, float z0, float z1,
        float startScale, float endScale, boolean horizontal, boolean flat, boolean keep)
    {
        faces(x0, x1, y0, y1, z0, z1);
        project(projector);
    }

    /** Projects the faces; the bar sorts by its farthest face. */
    protected void project(Projector projector)
    {
        BarStyle[] all = {left, right, styleA, styleB, styleC, styleD};
        float d = -Float.MAX_VALUE;
        for (BarStyle s : all)
        {
            s.project(projector);
            d = Math.max(d, s.getDepth());
        }
        position = d;
    }

    private void faces(float x0, float x1, float y0, float y1, float z0, float z1)
    {
        styleA.setCorners(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        styleB.setCorners(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        styleC.setCorners(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        styleD.setCorners(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        left.setCorners(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        right.setCorners(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
    }

    /** Sets the kind of bar drawn (0 box, 1 cylinder, 2 pyramid, 3 cone) and projects again. */
    public void applyKind(Projector projector, short kind)
    {
        this.kind = kind;
    }

    public short getKind()
    {
        return kind;
    }

    private Paint shade(float factor, boolean solid)
    {
        java.awt.Color color = getColor();
        int r = Math.min(255, Math.round(color.getRed() * factor));
        int g = Math.min(255, Math.round(color.getGreen() * factor));
        int b = Math.min(255, Math.round(color.getBlue() * factor));
        return new Paint(new java.awt.Color(r, g, b, solid ? 255 : 160));
    }

    public Paint bodyPaint(boolean solid)
    {
        return shade(1f, solid);
    }

    public Paint shadowPaint(boolean solid)
    {
        return shade(0.7f, solid);
    }

    public Paint highlightPaint(boolean solid)
    {
        return shade(1.2f, solid);
    }

    public Paint borderPaint(boolean solid)
    {
        return shade(0.5f, solid);
    }

    public Paint startPaint(boolean solid)
    {
        return shade(0.85f, solid);
    }

    public Paint endPaint(boolean solid)
    {
        return shade(0.9f, solid);
    }

    /**
     * Paints the faces of the box, the farthest first, so that the near faces cover the far
     * ones; a bar of an empty point is not drawn.
     */
    @Override
    public void render(Projector projector)
    {
        com.mirafen.textlayout.SizeProvider g = projector.getGraphics();
        if (g == null || getItemStyle().isEmpty())
            return;
        BarStyle[] faces = {styleB, styleD, left, right, styleC, styleA};
        Paint[] paints = {shadowPaint(true), shadowPaint(true), startPaint(true), endPaint(true), highlightPaint(true), bodyPaint(true)};
        Integer[] order = {0, 1, 2, 3, 4, 5};
        java.util.Arrays.sort(order, (a, b) -> Float.compare(faces[b].getDepth(), faces[a].getDepth()));
        for (int k = 0; k < order.length; k++)
        {
            int i = order[k];
            g.setPaint(paints[i]);
            g.fillPolygon(faces[i].getXPoints(), faces[i].getYPoints(), 4);
        }
    }

    @Override
    public boolean contains(int x, int y)
    {
        BarStyle[] faces = {styleA, styleB, styleC, styleD, left, right};
        for (BarStyle f : faces)
            if (!getItemStyle().isEmpty() && new java.awt.Polygon(f.getXPoints(), f.getYPoints(), 4).contains(x, y))
                return true;
        return false;
    }
}
