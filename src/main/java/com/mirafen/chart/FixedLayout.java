package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CellPosition;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class FixedLayout extends ChartObject
{
    public int columns;
    public int rowSpan;
    public boolean autoFit;

    FixedLayout(ChartContext2 options)
    {
        super(options);
    }

    protected FixedLayout(FixedLayout toCopy, CopyInfo copyInfo)
    {
        super(toCopy, copyInfo);
    }

    @Override
    public CellArray newInstance(CopyInfo newCopyInfo)
    {
        return new FixedLayout(this, newCopyInfo);
    }

    @Override
    public void copy(CopyableValue source, CopyInfo newCopyInfo)
    {
        FixedLayout other = (FixedLayout) source;
        columns = other.columns;
        rowSpan = other.rowSpan;
        autoFit = other.autoFit;
        super.copy(source, newCopyInfo);
    }

    @Override
    public boolean includesLast()
    {
        // Mode 13 leaves out the last item; includesLast then changes both the item count and the
        // block count.
        return getMode() != 13;
    }

    @Override
    public boolean isFixed()
    {
        return true;
    }

    @Override
    public int getBlockCount()
    {
        int rowCount = getItemCount();
        int cols = getEffectiveColumns();
        // Full blocks of cols items, plus a partial one. For example, 7 items in 3 columns give 2,
        // plus 1 for the remainder, which makes 3.
        int imgCount = rowCount / cols;

        if (includesLast())
        {
            imgCount += ((rowCount % cols) > 0 ? 1 : 0);
        }
        else
        {
            // When the last item is left out, one more block is always added.
            imgCount++;
        }

        return imgCount;
    }

    @Override
    public int getColumnCount() throws CellException
    {
        return columns;
    }

    public int getColumns()
    {
        return columns;
    }

    @Override
    public int getStartIndex(int index)
    {
        return index * getEffectiveColumns();
    }

    @Override
    public int getItemCount()
    {
        int rowCount = getCount();
        rowCount = (includesLast()) ? rowCount : rowCount - 1;
        // The count never drops below 1, so block and row computations always see at least one
        // item.
        rowCount = Math.max(rowCount, 1);
        return rowCount;
    }

    @Override
    public int getRowBlockCount(boolean dataRowCount)
    {
        int imgCount = 0;

        if (dataRowCount)
        {
            int rows = getItemCount();
            int cols = getEffectiveRowSpan();
            // Always adds one to the result, even when rows divide evenly.
            imgCount = rows / cols + 1;
        }

        return imgCount;
    }

    @Override
    public int getRowSpan() throws CellException
    {
        return rowSpan;
    }

    @Override
    public int getRowIndex(int index, boolean dataCols)
    {
        return (dataCols) ? index * getEffectiveRowSpan() : index;
    }

    @Override
    public short getLayoutType()
    {
        return 3;
    }

    @Override
    public boolean isAutoFit()
    {
        // Auto fit only applies when the layout is not compact.
        boolean infiniteScroll = this.autoFit && !isCompact();
        return infiniteScroll;
    }

    @Override
    public void initColumns(int count)
    {
        this.columns = count;
    }

    @Override
    public void setColumnCount(int index) throws CellException
    {
        setColumnCount(index, false);
    }

    @Override
    public void setColumnCount(int index, boolean autoFit) throws CellException
    {
        // A bad count is only rejected when autoFit is off; in auto fit mode the columns field is
        // left as it was.
        if (!autoFit && !ChartMath.isValidCount(index))
        {
            throwBadArgument();
        }

        if (this.columns != index || autoFit != this.autoFit)
        {
            this.autoFit = autoFit;

            if (!autoFit)
                this.columns = index;

            invalidate(false);
        }
    }

    @Override
    public void setRowSpan(int count) throws CellException
    {
        if (!ChartMath.isValidCount(count))
        {
            throwBadArgument();
        }

        if (this.rowSpan != count)
        {
            this.rowSpan = count;
            invalidate(false);
        }
    }

    @Override
    public void prepare()
    {
    }

    @Override
    public void finish()
    {
    }

//------------------------------------------------------------------------------------------------

    @Override
    public CellPosition getCell(int col, int row, CellPosition cellContext)
    {
        return getCellAt(col, getStartIndex(row), cellContext);
    }

    /**
     * Vertical and compact layouts always use a single column and row span of 1, whatever the
     * fields say.
     */
    int getEffectiveColumns()
    {
        return (!isVertical() && !isCompact()) ? columns : 1;
    }

    int getEffectiveRowSpan()
    {
        return (!isVertical() && !isCompact()) ? rowSpan : 1;
    }

    @Override
    void reset()
    {
        super.reset();
        // Resets to one column, a row span of one, and auto fit turned on.
        columns = rowSpan = 1;
        autoFit = true;
    }

    public void assign(FixedLayout source)
    {
        super.assign(source);
        FixedLayout other = source;
        columns = other.columns;
        rowSpan = other.rowSpan;
        autoFit = other.autoFit;
    }

    @Override
    void updateContainer()
    {
        getContainer().arrange(getStart(), getEnd(), getStyle());
    }

    //------------------------------------------------------------------------------------------------

    public void setFixedColumns(int columns)
    {
        autoFit = false;
        this.columns = columns;
    }

    /**
     * A value of -1 is the initial value; nothing in this class reads it besides getMaxRows.
     */
    private int maxRows = -1;

    public void setMaxRows(int rows)
    {
        maxRows = rows;
    }

    public int getMaxRows()
    {
        return maxRows;
    }

    /** Shows at most count items. */
    @Override
    public void setItemCount(int count)
    {
        setMaxRows(count);
    }
}
