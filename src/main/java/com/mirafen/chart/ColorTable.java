package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The colours a chart picks from: a palette of RGB values by index, loaded from the workbook,
 * and the automatic colours of series and points by their format index.
 */
public class ColorTable extends AbstractArray
{
    /** Fill colours given to series and points in turn when their format is automatic. */
    private static final int[] SERIES = {
        0x4f81bd, 0xc0504d, 0x9bbb59, 0x8064a2, 0x4bacc6, 0xf79646,
        0x2c4d75, 0x772c2a, 0x5f7530, 0x4d3b62, 0x276a7c, 0xb65708
    };

    /** The basic colours of the palette indexes 0 to 7. */
    private static final int[] BASIC = {
        0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff
    };

    private int[] palette = BASIC.clone();

    public ColorTable()
    {
    }

    protected ColorTable(ColorTable source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        palette = ((ColorTable) value).palette.clone();
        super.copyFrom(value, info);
    }

    public void copy(ColorTable other, CopyInfo info)
    {
        copyFrom(other, info);
    }

    /** Takes the RGB values of a workbook palette; without one the basic colours stay. */
    public void load(int[] rgb)
    {
        palette = rgb != null && rgb.length > 0 ? rgb.clone() : BASIC.clone();
    }

    /** The RGB value of palette index i; indexes past the palette wrap around. */
    public int getColor(int index)
    {
        if (index < 0)
            return 0;
        return palette[index % palette.length];
    }

    /** The automatic fill colour of the series or point with the given format index. */
    public static int defaultSeriesColor(int formatIndex)
    {
        int i = Math.max(formatIndex, 0);
        int base = SERIES[i % SERIES.length];
        // Past one round of the list the colours are darkened so they stay apart.
        int round = i / SERIES.length;
        if (round == 0)
            return base;
        java.awt.Color c = new java.awt.Color(base);
        for (int k = 0; k < round; k++)
            c = c.darker();
        return c.getRGB() & 0xffffff;
    }

    /** The RGB value of a basic palette index. */
    public static int defaultColor(int index)
    {
        return index >= 0 && index < BASIC.length ? BASIC[index] : defaultSeriesColor(index - BASIC.length);
    }
}
