package com.mirafen.chart.plot.geometry;

/**
 * The bars of one series of a 3-D bar chart, one per point.
 */
public class BarSet extends Solid
{
    private final java.util.ArrayList bars = new java.util.ArrayList();
    private short shape;

    public int getBarCount()
    {
        return bars.size();
    }

    /** Bar i, created when the set has fewer. */
    public Bar getBar(int i)
    {
        while (bars.size() <= i)
        {
            Bar bar = new Bar();
            bar.setColor(getColor());
            bars.add(bar);
        }
        return (Bar) bars.get(i);
    }

    public void setCount(int count)
    {
        while (bars.size() > count)
            bars.remove(bars.size() - 1);
        if (count > 0)
            getBar(count - 1);
    }

    /** Keeps count bars (the segments between count + 1 points). */
    public void resize(int count)
    {
        setCount(Math.max(count, 0));
    }

    /**
     * Lays the bars out as a ribbon through the points: bar i joins point i and point i + 1,
     * from the near edge (near) to the far edge (far) of the ribbon.
     */
    public void layout(Projector projector, Point3D[] near, Point3D[] far)
    {
        int n = Math.min(near.length, far.length) - 1;
        resize(n);
        float depth = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++)
        {
            Bar bar = getBar(i);
            if (getItemStyle().hasColor())
                bar.getItemStyle().setColor(getItemStyle().getColor());
            bar.setRibbon(projector, near[i], near[i + 1], far[i + 1], far[i]);
            depth = Math.max(depth, bar.getPosition());
        }
        position = depth;
    }

    private float position;

    /** The ribbon sorts by its farthest segment. */
    @Override
    public float getMinimum()
    {
        return position;
    }

    /** Sets the shape of the bars (0 box, 1 cylinder, 2 pyramid, 3 cone). */
    public void setShape(Projector projector, short shape)
    {
        this.shape = shape;
        for (int i = 0; i < bars.size(); i++)
            getBar(i).applyKind(projector, shape);
    }

    @Override
    public void setColor(java.awt.Color color)
    {
        super.setColor(color);
        for (int i = 0; i < bars.size(); i++)
            getBar(i).setColor(color);
    }

    @Override
    public void render(Projector projector)
    {
        for (int i = 0; i < bars.size(); i++)
            getBar(i).render(projector);
    }
}
