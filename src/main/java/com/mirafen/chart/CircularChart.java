package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;

/**
 * A doughnut: a pie with a hole, each series of the chart one ring, the first series inside.
 * The hole takes the group's hole size in percent of the radius.
 */
class CircularChart extends PieChart
{
    CircularChart(GridView grid)
    {
        super(grid);
    }

    /** Cuts the slice of the pie down to its ring. */
    @Override
    void styleSlice(PieSlice slice, int offset, int explosion, int inset, int maxExplosion, boolean moveCenter,
                    boolean includeSides)
    {
        super.styleSlice(slice, offset, explosion, inset, maxExplosion, moveCenter, includeSides);
        ClipRect rect = slice.rect;
        int radius = Math.min(rect.width, rect.height) / 2;
        int holeSize = getSettings().donutHole;
        if (holeSize <= 0)
            holeSize = 50;
        int hole = radius * Math.min(90, Math.max(10, holeSize)) / 100;
        int rings = Math.max(1, getDrawer().getGroupCount());
        int ring = Math.max(0, Math.min(rings - 1, getIndex()));
        int width = Math.max(1, (radius - hole) / rings);
        int inner = hole + ring * width;
        int outer = inner + width;
        buildRing(slice, rect.left + rect.width / 2, rect.top + rect.height / 2, outer, inner,
            slice.startAngle, slice.sweepAngle);
    }

    /**
     * The outline of a ring segment: the outer arc from start over sweep degrees, then the inner
     * arc back.
     */
    private static void buildRing(PieSlice slice, int cx, int cy, int outer, int inner, double start, double sweep)
    {
        slice.reset();
        int steps = Math.max(1, (int) Math.ceil(Math.abs(sweep) / 5));
        for (int i = 0; i <= steps; i++)
        {
            double a = Math.toRadians(start + sweep * i / steps);
            slice.addPoint((int) Math.round(cx + outer * Math.cos(a)), (int) Math.round(cy + outer * Math.sin(a)));
        }
        for (int i = steps; i >= 0; i--)
        {
            double a = Math.toRadians(start + sweep * i / steps);
            slice.addPoint((int) Math.round(cx + inner * Math.cos(a)), (int) Math.round(cy + inner * Math.sin(a)));
        }
        slice.bounds.set(slice.computeBounds());
    }

    @Override
    public boolean accepts(CellBorderInfo worksheet)
    {
        return worksheet.getTypeCode() == 7;
    }
}
