/*
 * Keeps the cell selection of one sheet view: the list of ranges inherited from RangeSet, a
 * current range index with its corners (topLeft, bottomRight), the anchor or active cell, and the
 * focus or extended corner. Most selection calls end in setFullRange or setAnchors and then
 * rebuildRanges, which writes the corners into the current range and grows it over sheet regions
 * it overlaps. Each mutator brackets its work with enterBusy and leaveBusy, and onRangesChanged
 * does nothing while that depth is non-zero. beginUpdate and endUpdate nest and hold repaints back
 * until the outermost end. moveCursor walks the active cell through the ranges, past hidden rows
 * and columns, locked cells of a protected sheet and the inner cells of merged ranges.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.core.SelectionBase;
import com.mirafen.core.SelectionContext;
import com.mirafen.collation.StringSink;
import com.mirafen.core.SelectionHolder;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.DrawingOwner;
import com.mirafen.drawing.SelectionSet;
import com.mirafen.drawing.Sheet;
import com.mirafen.textlayout.SpatialIndex;
import com.mirafen.pivot.ExpressionBase;
import com.mirafen.pivot.RangeFormulaEditor;

public class SelectionList extends RangeSet implements DrawingOwner
{
    /**
     * A buffer that each rebuildRanges call reuses for the current range instead of allocating a
     * new one; excluded likewise holds a copy of it for the overlap test.
     */
    Range scratch = new Range();
    Range excluded = new Range();
    /**
     * Nesting depth of beginUpdate; while it is above zero, flushRefresh only records
     * refreshPending instead of repainting.
     */
    private int updateDepth = 0;
    /**
     * Nesting depth of enterBusy; any non-zero value makes onRangesChanged ignore range events.
     */
    private int busyDepth = 0;
    private boolean refreshPending = false;
    /**
     * When set, rebuildRanges only writes the corners and normalizes, without growing over regions
     * or moving the anchor to a merged range's start.
     */
    boolean skipNotify;
    /**
     * Attached cell; -1 in either field means detached. attachTo sets it, and selectAt,
     * selectWithIndex and clear reset it.
     */
    int attachRow = -1;
    int attachCol = -1;
    /**
     * Index into the range list of the range that topLeft, bottomRight and getCurrentRange refer
     * to.
     */
    int currentIndex;
    /**
     * A separate set whose cell 0 setAnchor keeps equal to the anchor; onRangesChanged resets it
     * to a range holding only the anchor.
     */
    private RangeSet ranges;
    private final Cell2 anchor = new Cell2();
    /**
     * Corners of the current range as this class tracks them; rebuildRanges writes them back into
     * the range at currentIndex.
     */
    final Cell2 topLeft = new Cell2();
    final Cell2 bottomRight = new Cell2();
    /**
     * The extended corner; unlike the anchor, it is only stored and never written into ranges.
     */
    final Cell2 focus = new Cell2();
    /**
     * Creates the drawing SelectionSet for this list on demand; getSelection decides whether to
     * create it or only peek.
     */
    private final SelectionHolder holder = new SelectionHolder()
    {
        @Override
        protected SelectionBase create()
        {
            return new SelectionSet(SelectionList.this);
        }
    };
    /**
     * Second range set created next to ranges; release clears it and getBackup hands it out.
     */
    private RangeSet backup;
    final transient SheetView view;
    /**
     * Set only through setCellMap or copyValue; getPivotSelection creates it on first use.
     */
    private RangeFormulaEditor pivotSelection;

    private boolean isBusy()
    {
        return busyDepth != 0;
    }

    private void enterBusy()
    {
        busyDepth++;
    }

    private void leaveBusy()
    {
        busyDepth--;
    }

    /**
     * Re-derives the corners after the inherited list reports a change; event values other than 0,
     * 1 and 3 fall through the switch unhandled.
     */
    @Override
    void onRangesChanged(int event, int index)
    {
        if (!isBusy())
        {
            switch (event)
            {
                // Event 0 makes the last range current, so with 3 ranges currentIndex becomes 2.
                // An empty list gives -1, which is raised to 0 with corners and focus at (0,0);
                // the anchor is left as it was.
                case 0:
                    currentIndex = getCount() - 1;
                    if (currentIndex < 0)
                    {
                        currentIndex = 0;
                        topLeft.setPosition(0, 0);
                        bottomRight.setPosition(0, 0);
                        focus.setPosition(0, 0);
                    }
                    else
                    {
                        RangeBase range = getRange(currentIndex);
                        topLeft.setPosition(range.getTop2(), range.getLeft());
                        bottomRight.setPosition(range.getBottom(), range.getRight());
                        // Anchor and focus are pulled into the new range, and ranges is reduced to
                        // a range of the anchor alone.
                        focus.clampTo(range);
                        anchor.clampTo(range);
                        ranges.resetTo(new Range(anchor));
                    }
                    return;
                // Event 1 only matters for the current range; a change to any other index leaves
                // corners, anchor and focus as they are.
                case 1:
                    if (index == currentIndex)
                    {
                        RangeBase range = getRange(currentIndex);
                        topLeft.setPosition(range.getTop2(), range.getLeft());
                        bottomRight.setPosition(range.getBottom(), range.getRight());
                        focus.clampTo(range);
                        anchor.clampTo(range);
                        ranges.resetTo(new Range(anchor));
                    }
                    return;
                case 3:
                    // if it was the current range that was removed
                    // set the current range to be the last one
                    if (index == currentIndex)
                    {
                        currentIndex = getCount() - 1;
                        if (currentIndex < 0)
                        {
                            currentIndex = 0;
                            topLeft.setPosition(0, 0);
                            bottomRight.setPosition(0, 0);
                            focus.setPosition(0, 0);
                        }
                        else
                        {
                            RangeBase range = getRange(currentIndex);
                            topLeft.setPosition(range.getTop2(), range.getLeft());
                            bottomRight.setPosition(range.getBottom(), range.getRight());
                            focus.clampTo(range);
                            anchor.clampTo(range);
                            ranges.resetTo(new Range(anchor));
                        }
                    }
                    // removed before the current range, so just shift the index
                    else if (index < currentIndex)
                    {
                        // For example, with currentIndex 2, removing range 0 makes it 1 so it
                        // still names the same range.
                        currentIndex--;
                    }
                    return;
            }
        }
    }

    public RangeSet getBackup()
    {
        return backup;
    }

    /**
     * Own range sets are emptied before the inherited state is released.
     */
    @Override
    void release()
    {
        releaseRanges();
        backup.clear();
        super.release();
    }

    /**
     * Both coordinates must have been set by attachTo, and the selection must still pass
     * attachStatus for this sheet.
     */
    public boolean isAttachedTo(Sheet2 sheet)
    {
        return attachRow >= 0 && attachCol >= 0 && attachStatus(sheet) == 0;
    }

    // 0 if the selection may be attached, else an error code
    int attachStatus(Sheet2 sheet)
    {
        // Rejected with 35 when nothing is selected, something is pending, or there is more than
        // one range.
        if (!hasSelection() || hasPending() || getCount() > 1)
        {
            return 35;
        }
        RangeBase range = getRange(0);
        // The one range must be exactly one row by one column; B2:B3, for example, has 2 rows and
        // gives 35.
        if (range.getColumnCount() != 1 || range.getRowCount() != 1)
        {
            return 35;
        }
        // The cell must exist and hold a formula; an empty cell also gives 35.
        Cell cell = sheet.getCell(range.getTop2(), range.getLeft());
        if (cell == null || !cell.hasFormula())
        {
            return 35;
        }
        return 0;
    }

    /**
     * All four coordinate pairs are the same cell, so through setAnchors this appends a one-cell
     * range and makes it current.
     */
    @Override
    public void selectSingle(int row, int col)
    {
        setAnchors(row, col, row, col, row, col, row, col);
    }

    /**
     * Anchor and focus both go to the first corner, row1, col1.
     */
    @Override
    public void selectBounds(int row1, int col1, int row2, int col2)
    {
        setAnchors(row1, col1, row2, col2, row1, col1, row1, col1);
    }

    @Override
    public void selectRange(RangeBase range)
    {
        selectBounds(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
    }

    /**
     * Moves the active cell to row, col inside range index, collapsing the corners onto that
     * range; the busy depth stays raised for the whole call, including the recursion.
     */
    void selectAt(int row, int col, int index, SelectionContext context)
    {
        enterBusy();

        // detach range
        attachRow = -1;
        attachCol = -1;

        currentIndex = index;

        // not inside current range, set to A1 then
        if (getCount() != 0 && !getCurrentRange().containsCell(row, col))
        {
            clearWith(context);
            addRange(0, 0, 0, 0, context);
            selectAt(0, 0, 0, context);
        }
        else
        {
            setPoint(row, col);
            anchor.setPosition(row, col);
            ranges.setCellAt(0, anchor);
            focus.setPosition(row, col);
            requestRefresh();
        }
        leaveBusy();
    }

    /**
     * Appends the range topRow..bottomRow by topCol..bottomCol as a new current range with the
     * given anchor and focus.
     */
    public void setAnchors(int topRow, int topCol, int bottomRow, int bottomCol, int anchorRow, int anchorCol, int focusRow, int focusCol)
    {
        enterBusy();
        // The result is discarded; the call is made for the removeAll it performs on the drawing
        // selection.
        hasPendingChanges();
        try
        {
            // set the anchor first
            setAnchor(anchorRow, anchorCol);

            topLeft.setPosition(topRow, topCol);
            bottomRight.setPosition(bottomRow, bottomCol);

            focus.setPosition(focusRow, focusCol);

            // Widened before the range is added, so in a calc-only view a single-row range goes in
            // already spanning all columns.
            clampColumns(topLeft, bottomRight);

            // The count before addCorners is the position just after the last existing range;
            // rebuildRanges then works on the range at this index.
            currentIndex = getCount();
            super.addCorners(topLeft, bottomRight);

            rebuildRanges();
        }
        catch (OutOfMemoryError e)
        {
            // out of memory is ignored
        }
        // Reached after normal completion or after an OutOfMemoryError has been swallowed.
        leaveBusy();
    }

    /**
     * True for exactly one range that is either a single cell or has exactly the bounds of a sheet
     * region lying in it.
     */
    public boolean isSingleEditable()
    {
        if (getCount() != 1)
        {
            return false;
        }
        RangeBase range = getRange(0);
        if (range.isSingleCell())
        {
            return true;
        }
        SpatialIndex.Result cursor = view.getDocument().iterateItemsIn(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
        // The region cursor is closed in finally, so the early return inside the loop closes it
        // too.
        try
        {
            while (cursor.hasNext())
            {
                SheetRegion region = (SheetRegion)cursor.next();
                if (region.sameBounds(new Range(range)))
                {
                    return true;
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return false;
    }

    /**
     * Steps the point at least once in direction dir and keeps stepping while the row is within
     * 0..1048575 and hidden. The row returned may be past the range's edge, and callers compare it
     * with the edges to wrap.
     */
    private int skipHiddenRows(Cell2 point, int dir)
    {
        int row = point.moveRow(dir);
        while (row >= 0 && row <= 1048575 && view.getDocument().isRowHidden(row))
        {
            row = point.moveRow(dir);
        }
        return row;
    }

    /**
     * Column counterpart of skipHiddenRows, with limits 0..16383.
     */
    private int skipHiddenCols(Cell2 point, int dir)
    {
        int col = point.moveCol(dir);
        while (col >= 0 && col <= 16383 && view.getDocument().isColumnHidden(col))
        {
            col = point.moveCol(dir);
        }
        return col;
    }

    /**
     * Moves the active cell to the next or previous cell of the selection,
     * across columns first when column is set, else down rows first.
     */
    public void moveCursor(boolean column, boolean backward)
    {
        // Paired with endUpdate(true) at the end, so every repaint asked for during the walk
        // happens once, when the walk is done.
        beginUpdate();

        Sheet2 sheet = view.getDocument();
        Cell cell = null;
        Workbook workbook = sheet.getWorkbook();
        // The walk stops when it comes back to this copy of the focus, so a selection with no
        // other stop leaves the active cell where it is.
        Cell2 startRC = new Cell2(focus);
        int startIndex = currentIndex;
        Range mergeRange = sheet.getMergedRange(startRC.row, startRC.col);

        // r1: range to move within
        Range r1 = new Range(getCurrentRange());

        // a single cell or merged cell moves within the whole sheet
        boolean maxify = true;
        // A lone single cell, or a lone range that is exactly its merged cell, moves within the
        // whole sheet when moving across columns or when the view is bordered; maxify then becomes
        // false, which changes where merged cells stop.
        if ((r1.isSingleCell() || mergeRange != null && r1.sameBounds(mergeRange)) && getCount() == 1
            && (column || view.isBordered()))
        {
            r1.setBounds2(0, 0, 1048575, 16383);
            maxify = false;
        }
        // Whole-column or whole-row ranges are narrowed to the bounds these view getters return,
        // so the walk does not cover every row or column.
        if (r1.isAllColumns())
        {
            r1.setColumns(view.getMinColumnWidth(), view.getMaxColumn());
        }
        if (r1.isAllRows())
        {
            r1.setRows(view.getMinRowHeight(), view.getMaxRow());
        }

        // The start position is pulled inside r1 before the walk begins.
        r1.clampCell(startRC);

        boolean filterRows = false;
        boolean filterCols = false;

        Cell2 currentRC = new Cell2(startRC);

        RangeRef lockedRange;
        boolean protect = view.getDocument().isProtected();
        lockedRange = view.getDocument().getLockedRange();

        // On a protected sheet, trailing runs of locked rows or columns are cut off r1 so the walk
        // does not wander through them. filterRows and filterCols keep the test results for the
        // empty-cell jumps below.
        if (protect)
        {
            if (filterRows = view.getDocument().rowFilter.appliesTo(workbook))
            {
                // The bottom never goes above the largest of r1's top, the start row and
                // lockedRange's row2.
                int row = r1.getTop2();
                if (row < startRC.getRow())
                {
                    row = startRC.getRow();
                }
                if (row < lockedRange.getRow2())
                {
                    row = lockedRange.getRow2();
                }
                // Example: r1 rows 0..100, where rows 50..100 form one locked run starting at 50,
                // and the start row is 10; the bottom becomes 49, and the run holding row 49 is
                // tested next.
                while (r1.getBottom() > row)
                {
                    CellRun rowEntry = view.getDocument().getRowRun(r1.getBottom());
                    if (!rowEntry.getStyle().locked)
                    {
                        break;
                    }
                    r1.setBottom(rowEntry.getStart() - 1);
                    if (r1.getBottom() < row)
                    {
                        r1.setBottom(row);
                    }
                }
            }
            if (filterCols = view.getDocument().columnFilter.appliesTo(workbook))
            {
                int col = r1.getLeft();
                // getTop() of a Cell2 is used as its column here and throughout the walk.
                if (col < startRC.getTop())
                {
                    col = startRC.getTop();
                }
                if (col < lockedRange.getCol2())
                {
                    col = lockedRange.getCol2();
                }
                while (r1.getRight() > col)
                {
                    CellRun columnEntry = view.getDocument().getColumnRun(r1.getRight());
                    if (!columnEntry.getStyle().locked)
                    {
                        break;
                    }
                    r1.setRight(columnEntry.getStart() - 1);
                    if (r1.getRight() < col)
                    {
                        r1.setRight(col);
                    }
                }
            }
        }

        // Each pass moves currentRC one step or one jump; a pass either breaks on the new cell or
        // continues to step again from it.
        while (true)
        {
            if (backward)
            {
                // At the top-left corner of r1, a backward step goes to the previous range,
                // wrapping to the last one. A single range wraps to its own bottom-right corner.
                if (currentRC.isAt(r1.getTop2(), r1.getLeft()))
                {
                    // before the start: continue in the previous range
                    if (getCount() > 1)
                    {
                        if (--currentIndex < 0)
                        {
                            currentIndex = getCount() - 1;
                        }
                        r1.assignFrom(getCurrentRange());
                        if (r1.isAllColumns())
                        {
                            // Narrowed as above, but here the start comes from the view's left
                            // column and top row.
                            r1.setColumns(view.getLeftColumn(), view.getMaxColumn());
                        }
                        if (r1.isAllRows())
                        {
                            r1.setRows(view.getTopRow(), view.getMaxRow());
                        }
                    }
                    currentRC.setPosition(r1.getBottom(), r1.getRight());
                }
                else if (column)
                {
                    // Backward across columns: stepping off the left edge wraps to the right edge
                    // one row up, and off the top wraps to the bottom. In B2:D4, from B3 the step
                    // reaches A, wraps to D3 and then moves up to D2.
                    if (skipHiddenCols(currentRC, -1) < r1.getLeft())
                    {
                        currentRC.setCol(r1.getRight());
                        if (skipHiddenRows(currentRC, -1) < r1.getTop2())
                        {
                            currentRC.setRow(r1.getBottom());
                        }
                    }
                }
                else
                {
                    // Backward by rows first: stepping off the top edge goes to the bottom one
                    // column to the left, and off the left edge wraps to the right.
                    if (skipHiddenRows(currentRC, -1) < r1.getTop2())
                    {
                        currentRC.setRow(r1.getBottom());
                        if (skipHiddenCols(currentRC, -1) < r1.getLeft())
                        {
                            currentRC.setCol(r1.getRight());
                        }
                    }
                }
            }
            else
            {
                // At the bottom-right corner of r1, a forward step goes to the next range,
                // wrapping to the first, and starts at its top-left.
                if (currentRC.isAt(r1.getBottom(), r1.getRight()))
                {
                    // past the end: continue in the next range
                    if (getCount() > 1)
                    {
                        if (++currentIndex == getCount())
                        {
                            currentIndex = 0;
                        }
                        r1.assignFrom(getCurrentRange());
                        if (r1.isAllColumns())
                        {
                            r1.setColumns(view.getLeftColumn(), view.getMaxColumn());
                        }
                        if (r1.isAllRows())
                        {
                            r1.setRows(view.getTopRow(), view.getMaxRow());
                        }
                    }
                    currentRC.setPosition(r1.getTop2(), r1.getLeft());
                }
                else if (column)
                {
                    // Forward across columns: stepping past the right edge goes back to the left
                    // edge one row down, and past the bottom wraps to the top.
                    if (skipHiddenCols(currentRC, 1) > r1.getRight())
                    {
                        currentRC.setCol(r1.getLeft());
                        if (skipHiddenRows(currentRC, 1) > r1.getBottom())
                        {
                            currentRC.setRow(r1.getTop2());
                        }
                    }
                }
                else
                {
                    // Forward by rows first: in B2:D4, from B4 the step reaches row 5, wraps to
                    // row 2 and moves right, giving C2.
                    if (skipHiddenRows(currentRC, 1) > r1.getBottom())
                    {
                        currentRC.setRow(r1.getTop2());
                        if (skipHiddenCols(currentRC, 1) > r1.getRight())
                        {
                            currentRC.setCol(r1.getLeft());
                        }
                    }
                }
            }

            // back at the start: stay on this cell
            if (currentRC.compareTo(startRC) == 0)
            {
                break;
            }

            // On a protected sheet without flag 1024, locked cells are not stops.
            if (protect && !sheet.hasFlag(1024))
            {
                cell = view.getDocument().getCell(currentRC.getRow(), currentRC.getTop());
                if (cell != null)
                {
                    // An existing locked cell is passed over by stepping again on the next pass.
                    if (cell.getFormat().locked)
                    {
                        continue;
                    }
                }
                else if (filterCols && filterRows || view.getDocument().getFormat(currentRC.getRow(), currentRC.getTop(), 2).locked)
                {
                    // Empty locked cells are skipped a whole row or column run at a time. xrow and
                    // xcol jump to the run's start when moving backward or its end when moving
                    // forward, and the next pass steps one beyond it.
                    int xrow = currentRC.getRow();
                    int xcol = currentRC.getTop();
                    if (backward)
                    {
                        if (column)
                        {
                            if (xcol > lockedRange.getCol2() + 1)
                            {
                                xcol = sheet.getColumnRun(xcol).getStart();
                                // On the start row the jump stops just after the start column, so
                                // the next step can still land on the start cell and end the walk.
                                if (xrow == startRC.getRow() && currentRC.getTop() > startRC.getTop()
                                    && xcol <= startRC.getTop())
                                {
                                    xcol = startRC.getTop() + 1;
                                }
                                // The jump never lands in the columns up to lockedRange's col2.
                                if (xcol <= lockedRange.getCol2())
                                {
                                    xcol = lockedRange.getCol2() + 1;
                                }
                            }
                            // Reaching r1's left edge also jumps the row back over its locked run,
                            // with the same limits from the start row, lockedRange and r1's top.
                            if (xcol <= r1.getLeft())
                            {
                                xcol = r1.getLeft();
                                if (xrow > lockedRange.getRow2() + 1 && xrow > r1.getTop2())
                                {
                                    xrow = sheet.getRowRun(xrow).getStart();
                                    if (currentRC.getRow() > startRC.getRow() && xrow <= startRC.getRow()
                                        && r1.containsCell(startRC))
                                    {
                                        xrow = startRC.getRow() + 1;
                                    }
                                    if (xrow <= lockedRange.getRow2())
                                    {
                                        xrow = lockedRange.getRow2() + 1;
                                    }
                                    if (xrow < r1.getTop2())
                                    {
                                        xrow = r1.getTop2();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Rows-first counterpart: the row jumps to its run start, stops after
                            // the start row in the start column, and stays below lockedRange's
                            // row2 and at or below r1's top.
                            if (xrow > lockedRange.getRow2() + 1)
                            {
                                xrow = sheet.getRowRun(xrow).getStart();
                                if (xcol == startRC.getTop() && currentRC.getRow() > startRC.getRow()
                                    && xrow <= startRC.getRow())
                                {
                                    xrow = startRC.getRow() + 1;
                                }
                                if (xrow <= lockedRange.getRow2())
                                {
                                    xrow = lockedRange.getRow2() + 1;
                                }
                            }
                            if (xrow <= r1.getTop2())
                            {
                                xrow = r1.getTop2();
                                if (xcol > lockedRange.getCol2() + 1 && xcol > r1.getLeft())
                                {
                                    xcol = sheet.getColumnRun(xcol).getStart();
                                    if (currentRC.getTop() > startRC.getTop() && xcol <= startRC.getTop()
                                        && r1.containsCell(startRC))
                                    {
                                        xcol = startRC.getTop() + 1;
                                    }
                                    if (xcol <= lockedRange.getCol2())
                                    {
                                        xcol = lockedRange.getCol2() + 1;
                                    }
                                    if (xcol < r1.getLeft())
                                    {
                                        xcol = r1.getLeft();
                                    }
                                }
                            }
                        }
                    }
                    else if (column)
                    {
                        // Forward jumps use the run's end and stop just before the start column on
                        // the start row.
                        if (xcol > lockedRange.getCol2())
                        {
                            xcol = sheet.getColumnRun(xcol).getEnd();
                            if (xrow == startRC.getRow() && currentRC.getTop() < startRC.getTop()
                                && xcol >= startRC.getTop())
                            {
                                xcol = startRC.getTop() - 1;
                            }
                        }
                        // At r1's right edge the row jumps to its run end, stays before the start
                        // row when the start lies in r1, and is clamped to r1's bottom.
                        if (xcol >= r1.getRight())
                        {
                            xcol = r1.getRight();
                            if (xrow > lockedRange.getRow2() && xrow > r1.getTop2())
                            {
                                xrow = sheet.getRowRun(xrow).getEnd();
                                if (currentRC.getRow() < startRC.getRow() && xrow >= startRC.getRow()
                                    && r1.containsCell(startRC))
                                {
                                    xrow = startRC.getRow() - 1;
                                }
                                if (xrow > r1.getBottom())
                                {
                                    xrow = r1.getBottom();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Forward rows-first counterpart, with the column jump clamped to r1's
                        // right edge.
                        if (xrow > lockedRange.getRow2())
                        {
                            xrow = sheet.getRowRun(xrow).getEnd();
                            if (xcol == startRC.getTop() && currentRC.getRow() < startRC.getRow()
                                && xrow >= startRC.getRow())
                            {
                                xrow = startRC.getRow() - 1;
                            }
                        }
                        if (xrow >= r1.getBottom())
                        {
                            xrow = r1.getBottom();
                            if (xcol > lockedRange.getCol2() && xcol > r1.getLeft())
                            {
                                xcol = sheet.getColumnRun(xcol).getEnd();
                                if (currentRC.getTop() < startRC.getTop() && xcol >= startRC.getTop()
                                    && r1.containsCell(startRC))
                                {
                                    xcol = startRC.getTop() - 1;
                                }
                                if (xcol > r1.getRight())
                                {
                                    xcol = r1.getRight();
                                }
                            }
                        }
                    }
                    // The jumped-to position is stepped past on the next pass rather than taken as
                    // the result.
                    currentRC.setPosition(xrow, xcol);
                    continue;
                }
            }

            // inside a merged range: stop only on its first cell
            // (or, moving backward, on its last one)
            Range mergeCellRange = sheet.getMergedRange(currentRC.getRow(), currentRC.getTop());
            if (mergeCellRange != null)
            {
                // When the walk is not a sheet-wide one (maxify), only a merge's top-left cell is
                // a stop. Otherwise the stop is the first column or row of the merge met in the
                // direction of travel; moving right into the merge C2:D3, for example, stops on
                // column C.
                if (maxify)
                {
                    if (currentRC.isAt(mergeCellRange.getTop2(), mergeCellRange.getLeft()))
                    {
                        break;
                    }
                }
                else if (backward)
                {
                    if (column ? currentRC.getTop() == mergeCellRange.getRight() : currentRC.getRow() == mergeCellRange.getBottom())
                    {
                        break;
                    }
                }
                else
                {
                    if (column ? currentRC.getTop() == mergeCellRange.getLeft() : currentRC.getRow() == mergeCellRange.getTop2())
                    {
                        break;
                    }
                }
                // Any other cell of a merged range is passed over.
                continue;
            }
            // A plain cell that is not merged ends the walk.
            break;
        }

        int newIndex = currentIndex;
        // Crossing into another range updates the corners to that range.
        if (newIndex != startIndex)
        {
            setPoint(currentRC.getRow(), currentRC.getTop());
        }

        // A sheet-wide walk can leave the current range. For example, with single cell B2
        // selected, Tab reaches C2; index -1 makes moveTo search the ranges and, when none
        // contains C2, select C2 alone.
        if (!getCurrentRange().containsCell(currentRC))
        {
            newIndex = -1;
        }

        moveTo(currentRC.getRow(), currentRC.getTop(), newIndex);

        endUpdate(true);
    }

    /**
     * Sets the corners to the current range's bounds, or collapses them onto row, col when there
     * are no ranges.
     */
    private void setPoint(int row, int col)
    {
        enterBusy();
        if (getCount() == 0)
        {
            topLeft.setPosition(row, col);
            bottomRight.setPosition(row, col);
        }
        else
        {
            RangeBase range = getCurrentRange();
            topLeft.setPosition(range.getTop2(), range.getLeft());
            bottomRight.setPosition(range.getBottom(), range.getRight());
        }
        leaveBusy();
    }

    /**
     * The selected characters (0-based, first and last) of the cell text being edited, as
     * isEditingText found them.
     */
    public int selStart, selEnd;

    /**
     * True while the active cell of the sheet is edited in this selection's window with
     * characters of its text selected: a format then goes to those characters (selStart to
     * selEnd).
     */
    public boolean isEditingText(Sheet2 sheet)
    {
        // Only a Grid owner whose active sheet is this sheet can be editing it.
        SheetListener owner = view.getOwnerView();
        if (!(owner instanceof Grid) || ((Grid) owner).activeSheet() != sheet)
            return false;
        EditHost host = ((Grid) owner).editHost();
        // Not editing, cursor-style editing, or an editor without a text host all count as no text
        // selection.
        if (!host.isEditing() || host.isCursorEditing() || host.activeEditor == null
            || host.activeEditor.textHost() == null)
            return false;
        com.mirafen.ui.TextHost text = host.activeEditor.textHost();
        // The end is turned from an exclusive into an inclusive index: a selection of characters 3
        // and 4 gives selStart 3 and selEnd 4, while an empty one gives selEnd below selStart and
        // returns false. The fields keep their old values on the early returns.
        selStart = text.getSelectionStart();
        selEnd = text.getSelectionEnd() - 1;
        return selEnd >= selStart;
    }

    /**
     * Removes ranges and marks and detaches; currentIndex, the corners, anchor and focus are left
     * as they were.
     */
    @Override
    public void clear()
    {
        enterBusy();
        clearRanges();
        clearMarks();
        hasPendingChanges();
        attachRow = -1;
        attachCol = -1;
        leaveBusy();
    }

    /**
     * prepareCopy runs on this list before the new list for targetSheet copies it with a fresh
     * CopyInfo.
     */
    public SelectionList cloneFor(SheetView targetSheet)
    {
        prepareCopy();
        SelectionList clone = new SelectionList(targetSheet);
        clone.copyFrom(this, new CopyInfo());
        return clone;
    }

    /**
     * endUpdate(false) drops any repaint deferred during the copy instead of flushing it.
     */
    public void copyFrom(SelectionList other, CopyInfo info)
    {
        beginUpdate();
        copy(other, info);
        fireChanged();
        endUpdate(false);
    }

    /**
     * True when there is any range, anything pending, or any selected drawing object.
     */
    boolean hasSelection()
    {
        return getCount() > 0 || hasPending() || hasSelections();
    }

    /**
     * Moves the bottom-right corner to row, col when flag 16384 is set and either flag 1024 is set
     * or the cell is unlocked. A range spanning all columns (0..16383) keeps its columns, and one
     * spanning all rows keeps its rows. It returns true whenever the flag test passes, even with
     * nothing changed. Example: for B2:D4, fitTo(5, 1) gives B2:B6.
     */
    public boolean fitTo(int row, int col)
    {
        enterBusy();
        Sheet2 sheet = this.view.getDocument();
        if (sheet.hasFlag(16384) && (sheet.hasFlag(1024) || !sheet.isCellLocked(row, col)))
        {
            boolean changed = false;
            if ((topLeft.getTop() != 0 || bottomRight.getTop() != 16383) && bottomRight.getTop() != col)
            {
                bottomRight.setCol(col);
                changed = true;
            }
            if ((topLeft.getRow() != 0 || bottomRight.getRow() != 1048575) && bottomRight.getRow() != row)
            {
                bottomRight.setRow(row);
                changed = true;
            }
            if (changed)
            {
                rebuildRanges();
            }
            leaveBusy();
            return true;
        }
        leaveBusy();
        return false;
    }

    public int getAnchorCol()
    {
        return anchor.col;
    }

    /**
     * The anchor is pulled back into the ranges before the set is handed out.
     */
    public RangeSet getRanges()
    {
        syncRanges();
        return ranges;
    }

    public Position getAnchor()
    {
        return anchor;
    }

    public int getAnchorRow()
    {
        return anchor.row;
    }

    public int getFocusRow()
    {
        return focus.row;
    }

    public int getFocusCol()
    {
        return focus.col;
    }

    @Override
    public SheetListener getListener()
    {
        return view == null ? null : view.getOwnerView();
    }

    public int getIndex()
    {
        return currentIndex;
    }

    public int getRightCol()
    {
        return bottomRight.col;
    }

    public int getBottomRow()
    {
        return bottomRight.row;
    }

    public int getDefaultLevel()
    {
        return 0;
    }

    /**
     * Uses currentIndex as is; with no ranges it still reads index 0.
     */
    public RangeBase getCurrentRange()
    {
        return getRange(currentIndex);
    }

    /**
     * While copying, neither the secondary set is notified nor a repaint is asked for.
     */
    @Override
    public void fireChanged()
    {
        super.fireChanged();
        if (!isCopying())
        {
            ranges.fireChanged();
            requestRefresh();
        }
    }

    /**
     * Repaints at once when no update is open, else marks the repaint as pending for endUpdate.
     */
    public void requestRefresh()
    {
        flushRefresh();
    }

    private void flushRefresh()
    {
        if (updateDepth == 0)
        {
            if (view != null)
            {
                view.repaint(256);
            }
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Only the outermost call clears refreshPending; each call also raises the busy depth, so
     * range events are ignored until the matching endUpdate.
     */
    public void beginUpdate()
    {
        if (updateDepth++ == 0)
        {
            refreshPending = false;
        }
        enterBusy();
    }

    /**
     * Only the outermost end can repaint, and only when forceRefresh is set and a refresh was
     * asked for meanwhile. Example: begin, begin, requestRefresh, end(false), end(true) gives one
     * repaint at the last end.
     */
    public void endUpdate(boolean forceRefresh)
    {
        leaveBusy();
        if (--updateDepth == 0)
        {
            if (forceRefresh && refreshPending)
            {
                flushRefresh();
            }
            refreshPending = false;
        }
    }

    /**
     * Both extra sets are built on this list's own context, and clearMarks runs once they exist.
     */
    public SelectionList(SheetView sheet)
    {
        super(sheet.getDocument().getWorkbook().getCollation());
        this.view = sheet;
        ranges = new RangeSet(getContext());
        backup = new RangeSet(getContext());
        clearMarks();
    }

    /**
     * The view is mapped through info, so a copy made within one copy operation refers to the
     * matching copied view.
     */
    protected SelectionList(SelectionList other, CopyInfo info)
    {
        super(other, info);
        this.view = CellReferenceUtil.cloneObject(other.view, info);
    }

    @Override
    public CellArray duplicate(CopyInfo info)
    {
        return new SelectionList(this, info);
    }

    /**
     * Reads range 0, so callers use it after ranges have been added. It makes that range current
     * with the anchor and focus on its top-left cell, and then rebuilds.
     */
    private void resetFirst()
    {
        currentIndex = 0;
        RangeBase r1 = getRange(0);
        topLeft.setPosition(r1.getTop2(), r1.getLeft());
        bottomRight.setPosition(r1.getBottom(), r1.getRight());
        setAnchor(topLeft.row, topLeft.col);
        focus.assign(topLeft);
        rebuildRanges();
    }

    /**
     * Copying from another SelectionList takes over its whole state. Copying from any other value
     * takes only the inherited state and then makes the first range current.
     */
    @Override
    public void copyValue(CopyableValue value, CopyInfo infoo)
    {
        beginCopy();
        if (value instanceof SelectionList)
        {
            SelectionList srclist = (SelectionList)value;
            // this list is the copy of srclist: what srclist's parts refer to back resolves here
            if (infoo.getCopy(srclist) == null)
                infoo.register(srclist, this);

            // Attach cell, index, corners, anchor and focus are taken as values; ranges, backup
            // and the pivot editor go through CellReferenceUtil with infoo, and the holder copies
            // its own state.
            attachRow = srclist.attachRow;
            attachCol = srclist.attachCol;

            currentIndex = srclist.currentIndex;
            ranges = CellReferenceUtil.cloneValue(srclist.ranges, infoo);
            anchor.assign(srclist.anchor);
            topLeft.assign(srclist.topLeft);
            bottomRight.assign(srclist.bottomRight);
            focus.assign(srclist.focus);
            backup = CellReferenceUtil.cloneValue(srclist.backup, infoo);
            holder.copy(srclist.holder, infoo);

            super.copyValue(value, infoo);

            // Taken after super.copyValue, through the same infoo.
            pivotSelection = CellReferenceUtil.cloneObject(srclist.pivotSelection, infoo);

            // A silent copy asks for no repaint; otherwise flushRefresh still only defers it
            // inside an open update.
            if (!infoo.isSilent())
            {
                flushRefresh();
            }
            endCopy();
        }
        else
        {
            super.copyValue(value, infoo);
            resetFirst();
            endCopy();
        }
    }

    public void syncRanges()
    {
        // the anchor may lie outside of all ranges
        if (!coversCell(anchor.getRow(), anchor.getTop()) && getCount() > 0)
        {
            syncFirstAnchor();
        }
    }

    private void syncFirstAnchor()
    {
        setAnchor(getRange(0).getTop2(), getRange(0).getLeft());
    }

    /**
     * Keeps cell 0 of ranges equal to the anchor; the busy depth keeps this from being handled as
     * a range event.
     */
    public void setAnchor(int row, int col)
    {
        enterBusy();
        anchor.setPosition(row, col);
        ranges.setCellAt(0, anchor);
        leaveBusy();
    }

    /**
     * The cell becomes both anchor and focus; index -1 means find the range that holds it.
     */
    public void moveTo(int row, int col, int index)
    {
        selectWithIndex(row, col, row, col, index);
    }

    public void selectWithIndex(int row1, int col1, int row2, int col2, int index)
    {
        enterBusy();

        attachRow = -1;
        attachCol = -1;

        // look for the range holding the cell; none found selects the cell alone
        if (index == -1)
        {
            // The search starts at index 0. With ranges A1:B2 and D4:E5, the cell D5 gives index
            // 1; when no range holds the cell, setFullRange selects it alone and the method
            // returns.
            do
            {
                index++;
                if (index == getCount())
                {
                    setFullRange(row1, col1, row1, col1, row1, col1, row2, col2);
                    leaveBusy();
                    return;
                }
            }
            while (!getRange(index).containsCell(row1, col1));
        }

        // Switching to another range takes its bounds as the corners.
        if (currentIndex != index)
        {
            currentIndex = index;
            setPoint(row1, col1);
        }

        // Repaint only when the anchor or focus actually moves.
        if (!anchor.isAt(row1, col1) || !focus.isAt(row2, col2))
        {
            setAnchor(row1, col1);
            focus.setPosition(row2, col2);
            requestRefresh();
        }

        leaveBusy();
    }

    public void selectCell(int row, int col)
    {
        moveTo(row, col, -1);
    }

    public void setRegion(Region region)
    {
        replaceRanges(region.getRanges());
    }

    /**
     * Returns false and changes nothing unless flag 16384 is set and either flag 1024 is set or
     * the new anchor cell is unlocked. Otherwise the selection becomes the one range row1..row2 by
     * col1..col2.
     */
    public boolean setFullRange(int row1, int col1, int row2, int col2, int anchorRow, int anchorCol, int focusRow, int focusCol)
    {
        beginUpdate();
        Sheet2 sheet = view.getDocument();
        if (!(sheet.hasFlag(16384) && (sheet.hasFlag(1024) || !sheet.isCellLocked(anchorRow, anchorCol))))
        {
            endUpdate(true);
            return false;
        }

        // Several ranges, or none, are replaced by one new range; a single range is updated in
        // place.
        if (getCount() != 1)
        {
            clear();
            setAnchors(row1, col1, row2, col2, anchorRow, anchorCol, focusRow, focusCol);
        }
        else
        {
            boolean changed = clearMarks();
            changed |= hasPendingChanges();

            // In a calc-only view a single-row selection spans all columns, 0..16383.
            if (view != null && view.isCalcOnly() && row1 == row2)
            {
                col1 = 0;
                col2 = 16383;
            }
            if (!topLeft.isAt(row1, col1) || !bottomRight.isAt(row2, col2) || !anchor.isAt(anchorRow, anchorCol) || !focus.isAt(focusRow, focusCol))
            {
                topLeft.setPosition(row1, col1);
                bottomRight.setPosition(row2, col2);
                setAnchor(anchorRow, anchorCol);
                focus.setPosition(focusRow, focusCol);
                changed = true;
            }
            // A removed mark or a pending change also counts as a change worth rebuilding for.
            if (changed)
            {
                rebuildRanges();
            }
        }

        endUpdate(true);
        return true;
    }

    /**
     * The new ranges are added after clearing, and the first of them becomes current with the
     * anchor on its top-left cell.
     */
    public void replaceRanges(Range.RangeArray ranges)
    {
        beginUpdate();
        clear();
        super.addRanges(ranges);
        resetFirst();
        endUpdate(true);
    }

    public void setRectangle(int startRow, int startColumn, int endRow, int endColumn)
    {
        setFullRange(startRow, startColumn, endRow, endColumn, startRow, startColumn, startRow, startColumn);
    }

    public void selectOne(int row, int col)
    {
        setFullRange(row, col, row, col, row, col, row, col);
    }

    /**
     * A non-zero status from attachStatus is passed to throwSXException; the attach cell is stored
     * afterwards.
     */
    public void attachTo(Sheet2 sheet, int row, int col) throws CellException
    {
        int attachStatus = attachStatus(sheet);
        if (attachStatus != 0)
        {
            AbstractArray.throwSXException((short)attachStatus);
        }
        attachRow = row;
        attachCol = col;
    }

    /**
     * Widens every single-row range to all columns, 0..16383, after the current corners get the
     * same treatment in calc-only views.
     */
    public void normalizeRanges()
    {
        enterBusy();
        requestRefresh();
        clampColumns(topLeft, bottomRight);

        for (int index = 0; index < getCount(); ++index)
        {
            RangeBase range = getRange(index);
            if (range.getTop2() == range.getBottom())
            {
                setRangeBounds(index, range.getTop2(), 0, range.getBottom(), 16383);
            }
        }
        leaveBusy();
    }

    // in calc-only views a single-row selection spans all columns
    void clampColumns(Cell2 tl, Cell2 br)
    {
        enterBusy();
        if (view != null && view.isCalcOnly() && tl.getRow() == br.getRow())
        {
            tl.setCol(0);
            br.setCol(16383);
        }
        leaveBusy();
    }

    /**
     * Writes the tracked corners into the current range, then grows it to cover overlapping sheet
     * regions. An index outside the list skips straight to the repaint.
     */
    void rebuildRanges()
    {
        enterBusy();
        try
        {
            if (currentIndex >= 0 && currentIndex < getCount())
            {
                Range currentRange = scratch;
                readRange(currentIndex, currentRange);
                try
                {
                    currentRange.setCorners(topLeft, bottomRight);
                    // Normalizing orders the bounds, so corners given in reverse still form a
                    // valid range.
                    currentRange.normalize();

                    if (!skipNotify)
                    {
                        Sheet2 sheet = view.getDocument();
                        SpatialIndex.Result cursor = sheet.iterateItemsIn(currentRange.getTop2(), currentRange.getLeft(), currentRange.getBottom(), currentRange.getRight());
                        try
                        {
                            while (cursor.hasNext())
                            {
                                SheetRegion region = (SheetRegion)cursor.next();

                                // Regions lying wholly inside the range need nothing.
                                if (currentRange.containsRange(region))
                                {
                                    continue;
                                }

                                excluded.assignFrom(currentRange);

                                if (excluded.intersects(region))
                                {
                                    // if only one axis is full
                                    if (currentRange.isAllColumns() ^ currentRange.isAllRows())
                                    {
                                        super.addRegion(region);
                                        continue;
                                    }
                                    // Otherwise the range absorbs the region and the scan restarts
                                    // over the larger area, so chains of overlapping regions are
                                    // all taken in. Example: B2:C3 with a merge C3:D5 becomes
                                    // B2:D5 and is scanned again.
                                    currentRange.setUnion(currentRange, region);
                                    cursor.close();
                                    cursor = sheet.iterateItemsIn(currentRange.getTop2(), currentRange.getLeft(), currentRange.getBottom(), currentRange.getRight());
                                }
                            }
                        }
                        finally
                        {
                            cursor.close();
                        }

                        // move the anchor to the start of its merged range
                        Range range = sheet.getMergedRange(anchor.row, anchor.col);
                        if (range != null)
                        {
                            // An anchor inside a merged range moves to the merge's top-left cell.
                            setAnchor(range.getTop2(), range.getLeft());
                        }
                    }
                }
                finally
                {
                    // In finally, so the range at currentIndex gets the corners even when the
                    // region scan fails.
                    setRange(currentIndex, currentRange);
                }
            }
            requestRefresh();
        }
        finally
        {
            leaveBusy();
        }
    }

    /**
     * Reports no ranges while the selection is inactive, so every caller here that counts ranges
     * sees an empty list then.
     */
    @Override
    public int getCount()
    {
        if (isActive())
        {
            return super.getCount();
        }
        return 0;
    }

    /**
     * True only when flag 1024 is clear, either flag 16384 is clear or the anchor cell is locked,
     * and no drawing object is selected.
     */
    public boolean isEditable()
    {
        Sheet2 sheet = view.getDocument();
        return !sheet.hasFlag(1024) &&
                (!sheet.hasFlag(16384) || sheet.isCellLocked(anchor.row, anchor.col)) &&
                (getSelection() == null || getSelection().size() == 0);
    }

    /**
     * False when the view's vertical align is 0. Otherwise it needs flag 16384, either flag 1024
     * or an unlocked anchor cell, and no drawing object selected.
     */
    public boolean isActive()
    {
        Sheet2 sheet = view.getDocument();
        if (view.getVerticalAlign() == 0)
        {
            return false;
        }
        return (sheet.hasFlag(16384)) &&
            (sheet.hasFlag(1024) || !sheet.isCellLocked(anchor.row, anchor.col)) &&
            (getSelection() == null || getSelection().size() == 0);
    }

    public void clearSelection() throws CollationException
    {
        // With drawing objects selected, only the non-persistent ones are removed, from last to
        // first so the indexes still to visit stay valid.
        if (hasSelections())
        {
            SelectionSet selection = getSelection();
            int index = selection.size();
            while (index-- > 0)
            {
                FormattedCell drawing = selection.getAt(index);
                if (!drawing.isPersistent())
                {
                    selection.remove(drawing, false);
                }
            }
            return;
        }
        Sheet2 sheet = view.getDocument();
        // On a sheet with flag 16384, without flag 1024 and with the anchor cell locked, the
        // selection becomes the anchor cell or its merged range, and the active cell then steps
        // forward across columns.
        if (sheet.hasFlag(16384) && !sheet.hasFlag(1024) && sheet.isCellLocked(anchor.row, anchor.col))
        {
            Range mergedRange = sheet.getMergedRange(anchor.row, anchor.col);
            clear();
            if (mergedRange == null)
            {
                super.addCell(anchor);
            }
            else
            {
                super.selectRange(mergedRange);
            }
            moveCursor(true, false);
        }
    }

    public boolean hasSelections()
    {
        SelectionSet selection = getSelection();
        return selection != null && selection.size() > 0;
    }

    /**
     * False when no drawing selection exists; otherwise the result of removeAll on it.
     */
    public boolean hasPendingChanges()
    {
        SelectionSet selection = getSelection();
        return selection != null && selection.removeAll();
    }

    public void releaseHolder()
    {
        holder.release();
    }

    /**
     * The SelectionSet is created only when none exists and drawing is enabled; otherwise peek may
     * return null.
     */
    public SelectionSet getSelection()
    {
        if (!holder.exists() && view.getDocument().isDrawingEnabled())
        {
            return (SelectionSet)holder.obtain();
        }
        return (SelectionSet)holder.peek();
    }

    public void invalidate()
    {
        requestRefresh();
    }

    public Sheet getDrawingSheet()
    {
        return view.getDocument().getDrawings();
    }

    /**
     * The first call creates the editor and stores it through setCellMap; peekPivotSelection never
     * creates one.
     */
    public RangeFormulaEditor getPivotSelection()
    {
        if (pivotSelection == null)
        {
            setCellMap(createCellMap());
        }
        return pivotSelection;
    }

    public Sheet2 getDocument()
    {
        return this.view.getDocument();
    }

    public RangeFormulaEditor peekPivotSelection()
    {
        return pivotSelection;
    }

    @Override
    protected ExpressionBase createCellMap()
    {
        return new RangeFormulaEditor(this);
    }

    /**
     * The editor given must be a RangeFormulaEditor, because the cast keeps a typed reference next
     * to the base one.
     */
    @Override
    protected ExpressionBase setCellMap(ExpressionBase pivot)
    {
        super.setCellMap(pivot);
        pivotSelection = (RangeFormulaEditor)pivot;
        return pivotSelection;
    }

    void flushAll()
    {
        flushPending();
    }
    // ------------------------------------------------------------------ what the window, the editor and the tools read
    //
    // The active cell is the anchor (the cell an entry goes to); the current range is extended
    // from it to the opposite corner, extendCorner.

    /** true while the selection is dragged to another place */
    boolean dragging;

    /** the drawing layer the selected objects belong to */
    public Sheet getSheet()
    {
        return getDrawingSheet();
    }

    /** the number of ranges */
    public int count()
    {
        return getCount();
    }

    public int getRangeCount()
    {
        return getCount();
    }

    public Range range(int index)
    {
        return getRange(index);
    }

    /** the active cell */
    public Cell2 activeCell()
    {
        // Returns the anchor object itself, as getAnchor does, so a caller that changes it moves
        // the active cell without notifying anyone.
        return anchor;
    }

    public Cell2 getActiveCell()
    {
        return anchor;
    }

    public int activeRow()
    {
        return anchor.row;
    }

    public int activeCol()
    {
        return anchor.col;
    }

    public int getCursorRow()
    {
        return anchor.row;
    }

    public int getCursorColumn()
    {
        return anchor.col;
    }

    /** the index of the current range */
    public int getActiveIndex()
    {
        return currentIndex;
    }

    /** the kind of selection: 0 cells */
    public int getMode()
    {
        return 0;
    }

    /**
     * The corner of the current range opposite the active cell: the one Shift with an arrow key
     * or a drag moves.
     */
    public Cell2 extendCorner()
    {
        // Each axis takes the edge away from the anchor: in B2:D5, anchor B2 gives D5. An anchor
        // off both first edges, such as C3, gives the first row and first column, B2. With no
        // ranges it returns a copy of the anchor; each call returns a new object.
        if (getCount() == 0)
        {
            return new Cell2(anchor);
        }
        RangeBase range = getCurrentRange();
        int row = anchor.row == range.getFirstRow() ? range.getLastRow() : range.getFirstRow();
        int col = anchor.col == range.getFirstCol() ? range.getLastCol() : range.getFirstCol();
        return new Cell2(row, col);
    }

    /**
     * Reads the extended corner, not the anchor.
     */
    public int anchorRow()
    {
        return extendCorner().row;
    }

    public int anchorCol()
    {
        return extendCorner().col;
    }

    /**
     * Extends the current range from the active cell to the cell row, col.
     */
    public void setActive(int row, int col)
    {
        // The range spans the anchor and row, col with the focus on that cell. Example: anchor
        // (2,2) and setActive(5,0) give rows 2..5, columns 0..2.
        setFullRange(Math.min(anchor.row, row), Math.min(anchor.col, col), Math.max(anchor.row, row),
            Math.max(anchor.col, col), anchor.row, anchor.col, row, col);
    }

    /** the extended corner becomes row, col (the active cell stays) */
    public void setActiveCell(int row, int col, int index)
    {
        // Only the focus moves; the range and anchor stay, and a repaint is asked for.
        focus.setPosition(row, col);
        requestRefresh();
    }

    /**
     * The current range becomes the bounds of the active cell and r.
     */
    public void setLastRange(Range r)
    {
        // The range spans the anchor and r; the focus goes to r's first cell.
        setFullRange(Math.min(anchor.row, r.getFirstRow()), Math.min(anchor.col, r.getFirstCol()),
            Math.max(anchor.row, r.getLastRow()), Math.max(anchor.col, r.getLastCol()), anchor.row, anchor.col,
            r.getFirstRow(), r.getFirstCol());
    }

    /** adds the cell as a range of its own, which becomes current with the cell active */
    public void addCell(int row, int col)
    {
        setAnchors(row, col, row, col, row, col, row, col);
    }

    /** selects the whole sheet, keeping the active cell */
    public void selectAll(boolean keepActive)
    {
        // Without keepActive, anchor and focus go to (0,0).
        setFullRange(0, 0, 1048575, 16383, keepActive ? anchor.row : 0, keepActive ? anchor.col : 0,
            keepActive ? anchor.row : 0, keepActive ? anchor.col : 0);
    }

    /** the current range grows to whole rows */
    public void selectEntireRows(boolean keepActive)
    {
        // Rows come from the current corners, columns 0..16383; anchor and focus stay.
        setFullRange(topLeft.row, 0, bottomRight.row, 16383, anchor.row, anchor.col, focus.row, focus.col);
    }

    /** the current range grows to whole columns */
    public void selectEntireColumns(boolean keepActive)
    {
        // Columns come from the current corners, rows 0..1048575; anchor and focus stay.
        setFullRange(0, topLeft.col, 1048575, bottomRight.col, anchor.row, anchor.col, focus.row, focus.col);
    }

    /** selects top..bottom, left..right with the active cell and the extended corner */
    public void select(int top, int left, int bottom, int right, int activeRow, int activeCol, int cornerRow,
        int cornerCol)
    {
        setFullRange(top, left, bottom, right, activeRow, activeCol, cornerRow, cornerCol);
    }

    /**
     * Moves the active cell to the next cell of the selection: across the columns first (Tab) or
     * down the rows first (Enter), backward with Shift.
     */
    public void advance(boolean acrossColumns, boolean backward)
    {
        moveCursor(acrossColumns, backward);
    }

    /** the bounds of the current range */
    public int topRow()
    {
        return topLeft.row;
    }

    public int leftCol()
    {
        return topLeft.col;
    }

    public int bottomRow()
    {
        return bottomRight.row;
    }

    public int rightCol()
    {
        return bottomRight.col;
    }

    /** true when the selection can be filled with the fill handle (one range) */
    public boolean canFill()
    {
        // As getCount is 0 while inactive, an inactive selection can be neither filled nor
        // dragged.
        return getCount() == 1;
    }

    /** true when the selection can be dragged to another place (one range) */
    public boolean canDrag()
    {
        return getCount() == 1;
    }

    /** true when the selection is shown */
    public boolean isVisible()
    {
        return getCount() > 0;
    }

    /** the selection of the given view of the sheet */
    public SelectionList resolveFor(SheetView props)
    {
        return props.selection();
    }

    /** a copy of the selection, to restore it later */
    public SelectionList snapshot(SheetView props)
    {
        return cloneFor(props);
    }

    public void refresh()
    {
        requestRefresh();
    }

    /**
     * True when a cell of the selection is locked on the protected sheet.
     */
    public boolean spansLocked()
    {
        Sheet2 sheet = view.getDocument();
        if (!sheet.isProtected())
        {
            return false;
        }
        int lastRow = sheet.getLastRow();
        int lastCol = sheet.getLastColumn();
        for (int i = 0; i < getCount(); i++)
        {
            RangeBase r = getRange(i);
            // Each range is scanned only up to the sheet's last row and column, but at least its
            // first row and column. A whole column A with last row 9 scans rows 0..9; a range
            // starting at row 20 still scans row 20.
            int rows = Math.min(r.getLastRow(), Math.max(lastRow, r.getFirstRow()));
            int cols = Math.min(r.getLastCol(), Math.max(lastCol, r.getFirstCol()));
            for (int row = r.getFirstRow(); row <= rows; row++)
            {
                for (int col = r.getFirstCol(); col <= cols; col++)
                {
                    if (sheet.isCellLocked(row, col))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The selection as a reference, as formulas write it: the ranges in A1 form joined by the
     * list separator; table is a name that stands for the ranges instead, null for none.
     */
    public StringSink toReference(com.mirafen.collation.CollationSource.Settings settings, String table)
    {
        StringSink sink = new StringSink();
        if (table != null)
        {
            sink.append(table);
            return sink;
        }
        // The separator comes from settings unless they are absent or give a zero character, in
        // which case a comma is used. A non-null table name replaces the whole list.
        char separator = settings != null && settings.listSeparator != 0 ? settings.listSeparator : ',';
        for (int i = 0; i < getCount(); i++)
        {
            if (i > 0)
            {
                sink.append(separator);
            }
            RangeBase r = getRange(i);
            // Single cells are written as a cell reference and all other ranges as an area, joined
            // in list order.
            if (r.isSingleCell())
            {
                CellReferenceUtil.appendCell(r.getFirstRow(), r.getFirstCol(), false, false, sink);
            }
            else
            {
                CellReferenceUtil.appendArea(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), false,
                    false, false, false, false, sink);
            }
        }
        return sink;
    }
}
