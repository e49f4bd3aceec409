package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Frame style of a chart part: its area fill and its border line, plus the display options of
 * the frame. Used for chart group formats, up and down bars and the sheet's view frame.
 */
public class BlockStyle extends LayoutState
{
    public RowFormat areaFormat;
    public ColumnFormat lineFormat;
    public Options options;
    private Worksheet sheet;

    public BlockStyle(Worksheet sheet)
    {
        this.sheet = sheet;
        areaFormat = new RowFormat();
        lineFormat = new ColumnFormat();
        options = new Options();
        reset();
    }

    protected BlockStyle(BlockStyle source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        BlockStyle other = (BlockStyle) value;
        areaFormat = (RowFormat) ChartMath.copy(other.areaFormat, info);
        lineFormat = (ColumnFormat) ChartMath.copy(other.lineFormat, info);
        options = new Options();
        options.copyFrom(other.options);
        super.copyFrom(value, info);
        sheet = (Worksheet) ChartMath.copyObject(other.sheet, info);
    }

    public void copy(BlockStyle other, CopyInfo info)
    {
        copyFrom(other, info);
    }

    @Override
    Config getConfig()
    {
        return sheet != null ? sheet.workbook : null;
    }

    /**
     * True when the frame was given a format of its own.
     */
    public boolean isSet()
    {
        return !areaFormat.isAuto() || !lineFormat.isAuto() || !visible;
    }

    /**
     * Printed only when shown and not switched to screen-only mode (mode 2).
     */
    public boolean isPrintable()
    {
        return visible && options.getMode() != 2;
    }

    /**
     * Automatic fill and line, shown, default options.
     */
    public void reset()
    {
        areaFormat.reset();
        lineFormat.resetLine();
        lineFormat.setVisible(true);
        options.reset();
        resetState();
    }

    /**
     * Drops the formats given by the user and goes back to automatic ones; the options stay.
     */
    public void clear()
    {
        areaFormat.setAuto();
        lineFormat.resetLine();
        visible = true;
    }
}
