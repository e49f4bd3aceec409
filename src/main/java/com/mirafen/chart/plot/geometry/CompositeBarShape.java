package com.mirafen.chart.plot.geometry;

/**
 * A bar of a series whose parts are separated (a bar that crosses the axis): the primary box
 * is the part that is labelled.
 */
public class CompositeBarShape extends BarShape
{
    private final SingleBarShape primary = new SingleBarShape();

    @Override
    public short getShapeKind()
    {
        return 2;
    }

    public SingleBarShape getPrimary()
    {
        return primary;
    }

    @Override
    public void setColor(java.awt.Color color)
    {
        super.setColor(color);
        primary.setColor(color);
    }

    @Override
    public void updateGeometry(Projector projector, float x0, float x1, float y0, float y1, float z0, float z1,
        float startScale, float endScale, boolean horizontal, boolean flat, boolean keep)
    {
        super.updateGeometry(projector, x0, x1, y0, y1, z0, z1, startScale, endScale, horizontal, flat, keep);
        primary.updateGeometry(projector, x0, x1, y0, y1, z0, z1, startScale, endScale, horizontal, flat, keep);
    }
}
