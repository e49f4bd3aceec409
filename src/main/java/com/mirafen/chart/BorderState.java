package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Visitor;

/**
 * The line and marker format of a series or a point, and which of its parts were set by the
 * user (mask of the record), so automatic parts keep following the chart.
 */
public class BorderState extends AbstractArray
{
    /** Bits of the mask: line, marker, fill. */
    public static final int LINE = 1;
    public static final int FILL = 4;

    /**
     * The parts of the format that were set by hand.
     */
    public static class Record
    {
        public int mask;
        public final BorderState owner;

        Record(BorderState owner)
        {
            this.owner = owner;
        }
    }

    private ColumnFormat line;
    private Record record;
    private boolean editable;
    private boolean layoutValid;
    private short chartType;
    private CellBorderInfo series;

    public BorderState(CellBorderInfo series)
    {
        this.series = series;
        line = new ColumnFormat();
        record = new Record(this);
        restoreDefaults();
    }

    protected BorderState(BorderState source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        BorderState other = (BorderState) value;
        line = (ColumnFormat) ChartMath.copy(other.line, info);
        record = new Record(this);
        record.mask = other.record.mask;
        editable = other.editable;
        chartType = other.chartType;
        super.copyFrom(value, info);
        series = (CellBorderInfo) ChartMath.copyObject(other.series, info);
    }

    public ColumnFormat getLine()
    {
        return line;
    }

    public Record getRecord()
    {
        return record;
    }

    /** Some part was set by hand. */
    public boolean isCustom()
    {
        return record.mask != 0;
    }

    public boolean isVisible()
    {
        return line.isVisible();
    }

    /** Marks the line as set by hand, so it no longer follows the automatic format. */
    public void makeEditable()
    {
        editable = true;
        record.mask |= LINE;
    }

    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Takes the line given in a snapshot.
     */
    public void apply(Snapshot snapshot)
    {
        snapshot.applyLine(line);
        record.mask |= LINE;
        layoutValid = false;
    }

    public void applyTo(Visitor visitor)
    {
        visitor.visit(this);
    }

    public void clearCache()
    {
        layoutValid = false;
    }

    public void resetLayout()
    {
        layoutValid = false;
    }

    public void updateLayout()
    {
        layoutValid = true;
    }

    public boolean isLayoutValid()
    {
        return layoutValid;
    }

    /** Shown again with the automatic format after a change of the data. */
    public void refresh()
    {
        if ((record.mask & LINE) == 0)
        {
            line.resetLine();
            line.setVisible(true);
        }
        layoutValid = false;
    }

    /**
     * Follows a change of the chart type: automatic lines are shown for line and scatter charts
     * and hidden for the others.
     */
    public void resize(short from, short to, boolean reset)
    {
        chartType = to;
        if (reset || (record.mask & LINE) == 0)
        {
            line.resetLine();
            line.setVisible(to == 1 || to == 8 || to == 3);
            if (reset)
                record.mask = 0;
        }
        layoutValid = false;
    }

    public void restoreDefaults()
    {
        line.resetLine();
        line.setVisible(true);
        record.mask = 0;
        editable = false;
        layoutValid = false;
    }
}
