package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Area and line format of a selectable part of a chart group (walls, floor, up and down bars),
 * kept in step with the group's settings.
 */
public class Selection extends AbstractArray
{
    public RowFormat area;
    public ColumnFormat line;
    private Block settings;
    private boolean visible;

    public Selection(Block settings)
    {
        this.settings = settings;
        area = new RowFormat();
        line = new ColumnFormat();
        line.resetLine();
        line.setVisible(true);
    }

    protected Selection(Selection source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        Selection other = (Selection) value;
        area = (RowFormat) ChartMath.copy(other.area, info);
        line = (ColumnFormat) ChartMath.copy(other.line, info);
        visible = other.visible;
        super.copyFrom(value, info);
        settings = (Block) ChartMath.copyObject(other.settings, info);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * Shows the part again with automatic formats, as a newly switched on group has.
     */
    public void refresh()
    {
        visible = true;
        area.setAuto();
        line.resetLine();
        line.setVisible(true);
    }
}
