/*
 * Arranges chart items in a grid with a set number of columns and a set row span, deriving block
 * counts, start indexes and row indexes from the item count. It also answers as a category scale,
 * whose count comes from the workbook's chart data. Columns and row span fall back to one each
 * whenever the layout is vertical or compact, and the last item is left out when getMode returns
 * 13. The validating setters invalidate only on a change, and every update hook rebuilds the
 * container from start, end and style.
 */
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
        // The fields are copied before the base copy runs.
        columns = other.columns;
        rowSpan = other.rowSpan;
        autoFit = other.autoFit;
        super.copy(source, newCopyInfo);
    }

    @Override
    public boolean includesLast()
    {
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
        // Needs a non-zero effective column count. Full rows of cols items make blocks; when the
        // last item is included, a partial row adds one, otherwise one is always added. Example: 7
        // items in 3 columns give 2 + 1 = 3 blocks, and with the last item excluded, 6 items also
        // give 2 + 1 = 3.
        int rowCount = getItemCount();
        int cols = getEffectiveColumns();
        int imgCount = rowCount / cols;

        if (includesLast())
        {
            imgCount += ((rowCount % cols) > 0 ? 1 : 0);
        }
        else
        {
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
        // Block 2 with 3 effective columns starts at item 6.
        return index * getEffectiveColumns();
    }

    @Override
    public int getItemCount()
    {
        // Drops the last item when includesLast is false but never reports fewer than one: 5 items
        // give 4, and 1 or 0 items give 1.
        int rowCount = getCount();
        rowCount = (includesLast()) ? rowCount : rowCount - 1;
        rowCount = Math.max(rowCount, 1);
        return rowCount;
    }

    @Override
    public int getRowBlockCount(boolean dataRowCount)
    {
        // Stays zero unless dataRowCount is set.
        int imgCount = 0;

        if (dataRowCount)
        {
            int rows = getItemCount();
            int cols = getEffectiveRowSpan();
            // Full blocks of cols rows, plus one for any remainder.
            imgCount = rows / cols + ((rows % cols) > 0 ? 1 : 0);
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
        // With dataCols, the block index is scaled by the effective row span, so block 2 with a
        // span of 4 starts at row 8; otherwise the index is returned unchanged.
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
        // A compact layout never auto-fits, whatever the flag holds.
        return this.autoFit && !isCompact();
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
        // Validation is skipped when auto-fit is requested, and the stored column count is then
        // kept: with 3 columns, setColumnCount(5, true) leaves 3 and only sets the flag.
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
        // A count rejected by isValidCount goes to throwBadArgument before anything changes.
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

    int getEffectiveColumns()
    {
        // Vertical and compact layouts behave as a single column; getEffectiveRowSpan applies the
        // same rule to the row span.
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
        // Set after the base reset, so these values are what remains afterwards.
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
        // Sets the count without validation or invalidate, and turns auto-fit off.
        autoFit = false;
        this.columns = columns;
    }

    /**
     * Stays -1 until setMaxRows or setItemCount stores a limit.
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

    @Override
    public com.mirafen.collation.CellValue getCellValue(int obj, int style, com.mirafen.collation.CellValue result)
    {
        return computeCellValue(obj, style, result);
    }

    /** The number of categories of the data. */
    @Override
    public int getCountFor(boolean byMinor)
    {
        // Counts every category of the workbook's chart data, whatever byMinor holds.
        return getWorkbook().getChartData().getCategoryCount();
    }

    /** A scale of categories. */
    @Override
    public short getKind()
    {
        return 0;
    }

    /** The axis of categories is picked as a whole. */
    @Override
    public boolean isSelectable()
    {
        return true;
    }

    /** The labels are laid out again when the chart changes size unless the layout is fixed. */
    @Override
    public boolean isResizable()
    {
        // Reads the raw flag, so a compact layout can report itself resizable even though
        // isAutoFit is false.
        return autoFit;
    }

    @Override
    public int getMaxIndex()
    {
        // Index of the last category, floored at 0 so that no categories gives 0 rather than -1.
        return Math.max(0, getCountFor(false) - 1);
    }

    /** Category i sits at offset i. */
    @Override
    public int getOffset(int i)
    {
        return i;
    }

    @Override
    public int getMinIndexFlag()
    {
        return 0;
    }

    @Override
    public int getOffsetFor(int i, boolean flag)
    {
        return i;
    }

    @Override
    public boolean isEditable()
    {
        return getWorkbook().isEditable();
    }

    @Override
    void prepareUpdate()
    {
        // All three update hooks rebuild the container the same way.
        updateContainer();
    }

    @Override
    public void applyChanges()
    {
        updateContainer();
    }

    @Override
    public void refreshView()
    {
        updateContainer();
    }
}
