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
        getBar(count - 1);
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
