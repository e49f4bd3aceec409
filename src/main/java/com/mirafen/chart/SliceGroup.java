package com.mirafen.chart;

import com.mirafen.textlayout.SizeProvider;

/**
 * The second plot of a pie of pie or bar of pie group: the points its group's split moves out
 * of the first pie, drawn as a smaller pie beside it. The first pie (owner) keeps the other
 * points and the slice that stands for these together.
 */
class SliceGroup extends PieChart
{
    private final PieChartGroup owner;

    SliceGroup(GridView view, PieChartGroup owner)
    {
        super(view);
        this.owner = owner;
    }

    PieChartGroup getOwner()
    {
        return owner;
    }

    /**
     * Binds the points the split of the group moves to the second plot; the flag says whether
     * the labels of the pie are kept (see Legend.reset).
     */
    @Override
    public void attach(CellBorderInfo worksheet, boolean keep)
    {
        super.attach(worksheet, keep);
        keepPoints(true);
    }

    /** Takes the format of the series; the second plot shows no labels of its own when keep is off. */
    public void applyFormat(CellBorderInfo worksheet, boolean keep)
    {
        applyFormat(worksheet);
        if (!keep)
            legend.reset(false);
    }

    /**
     * The second plot turns so that its first slice starts where the series lines of the first
     * plot meet it, on its left.
     */
    @Override
    public int getStartAngle()
    {
        return 180 + getAngle();
    }

    /** The values of the points of the second plot. */
    public SeriesRange getValues(boolean forSorting)
    {
        return getRange(forSorting);
    }

    /**
     * Lays the second plot out beside the first pie, on its right: as large as the size setting
     * makes it, the gap setting away from it.
     */
    @Override
    public void layout(SizeProvider provider)
    {
        legend.measure(provider);
        BlockFormat format = getGroupFormat();
        com.mirafen.graphics.Rect first = owner.legend.bounds;
        int side = Math.max(1, first.boxHeight * Math.max(5, format.getSecondPieSize()) / 100);
        int gap = side / 2 * format.getGapWidth() / 100;
        legend.bounds.setBounds(first.left + first.width + gap, first.centerY() - side / 2, side, side);
        layoutSlices(provider, true);
    }
}
