/*
 * Resizes sheet columns by dragging the border between column headers. hitTest finds the border
 * under the cursor and records the column, its width and the pixel offsets; drag then moves an
 * inverted guide line; release turns the moved distance into a stored width. release and
 * onDoubleClick apply the change either to the one column or to every fully selected column range
 * that contains it. The recorded fields are shared by all these steps, so hitTest must succeed
 * before drag or release run.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.textlayout.SizeProvider;

class ColumnResizeTool
    extends SheetObject
{
    /**
     * Pixels on each side of a border that still count as a hit.
     */
    private static int hitTolerance = 4;

    /**
     * Column whose right border was hit; -1 is the leading edge, which release treats as the
     * default width.
     */
    int column;

    /**
     * Width in pixels of the hit column when the drag began.
     */
    int size;

    /**
     * Border pixel at hit time; release measures the drag as startPos - basePos.
     */
    int basePos;

    /**
     * Current guide-line position, moved by drag.
     */
    int startPos;

    /**
     * Cursor offset from the border at hit time, kept while dragging so the line does not jump to
     * the cursor.
     */
    int delta;

    @Override
    public boolean onDoubleClick()
    {
        SelectionList list;
        Grid sheet = (Grid)getSelectionModel();
        list = sheet.getSelection();
        try
        { // fit the column under the cursor, or every fully selected column range.

            if( isOutsideSelection() )
            {
                // The leading edge (column -1) has no column to fit.
                if (column >= 0)
                    sheet.autoFitColumns(0, column, 1048575, column, true);
            }
            else
            {
                // Ranges that are not whole columns are ignored.
                for( int i = 0; i < list.getCount(); i++)
                    {
                        if (list.getRange(i).isAllRows())
                            sheet.autoFitColumns(0, list.getRange(i).getFirstCol(), 1048575, list.getRange(i).getLastCol(), true);
                    }
            }
            sheet.refresh();

        }
        catch (CellException e) {
            // Errors are reported, and the gesture still counts as handled.
            sheet.reportError(e);
        }
        return true;

    }

    @Override
    public boolean cancel()
    {
        // erase the resize line drawn during the drag.
        drawResizeLine();
        return true;
    }

    @Override
    public boolean hitTest()
    {
        if (handler.isProtected() && handler.isColumnFormatLocked())
            return false;
        Grid sheet = (Grid)getSelectionModel();
        sheet.getSelection();
        boolean start = false;
        EditHost host = (EditHost)handler;
        int currPos = currentX();
        int row = currentY();
        // away from the left edge the pane is looked up a little to the left of the cursor
        int index = sheet.paneAt(currPos <= sheet.getPane(3, 127).columnAxis.startPixel + hitTolerance ? currPos : currPos - hitTolerance, row);
        if (index<0)
            return false;

        // The cursor must lie within the pane's row span and resizing must not be locked.
        AxisLayout axisV = sheet.getPane(index, 127).rowAxis;
        if (host.isResizeLocked() || row  < axisV.startPixel || row  > axisV.scrollEdge)
            return false;

        AxisLayout axisH = sheet.getPane(index, 0).columnAxis;

        // Index -1 tests the edge at the axis scroll edge before the visible spans.
        for( int i = -1; i < axisH.visibleCount; i++)
        {
            if (i == -1)
            {
                column = -1;
                size = axisH.scrollEdge;
                basePos = axisH.scrollEdge;
                startPos = axisH.scrollEdge;
                size = size - axisH.startPixel;
                }
            else
            {
                column = axisH.spans[i].index;
                basePos = axisH.spans[i].end;
                startPos = basePos;
                size = axisH.spans[i].getSize();
            }
            int pos = currPos;
            delta = pos - startPos;
            int dMin = -hitTolerance;
            int dMax = hitTolerance;
            // The hit window is [-4, 4] narrowed to just under half of this column and of the next
            // one; size 10 and next size 6 give m = -4, n = 2, a window of [-4, 2].
            int m = -(size / 2 - 1);
            int n = (i == axisH.visibleCount - 1 ? dMax : axisH.spans[i + 1].getSize() / 2 - 1);
            if (m > dMin)
                dMin = m;
            if (n < dMax)
                dMax = n;
            if (delta >= dMin && delta <= dMax)
            {
                // to the right of a border, skip the hidden columns that follow it
                while (delta > 0 && column < 16383 && column >= axisH.frozenStart)
                {
                    if (!axisH.hasExtent(column + 1))
                    {
                        column++;
                        size = 0;
                    }
                    else
                    {
                        break;
                    }
                }
                return true;
            }
        }
        return start;
    }

    /**
     * undo the last update and re-do with current position.
     */
    @Override
    public boolean drag()
    {
        if( !isCancelled()  && currentX() != (startPos + delta) )
        {
            drawResizeLine();
            // The guide line keeps the offset the cursor had from the border at hit time.
            startPos  = currentX() - delta;
            drawResizeLine();
            // Without visual feedback each move is applied at once.
            if( !getSelectionModel().getPrintSource().showsDragFeedback() )
                release();
        }
        return true;
    }

    @Override
    public boolean release()
    {
        Grid sheet = (Grid)getSelectionModel();
        EditHost host = (EditHost)handler;
        SelectionList list = sheet.getSelection();
        // Erases the last guide line before the width is applied.
        drawResizeLine();

        int width;
        if( sheet.workbook().usesTwipWidths() )
        {
            int total= sheet.getPane(sheet.activePane(), 0).totalWidth;
            // Example: 74 pixels, total 96 and zoom 100 give (106560 + 48) / 96 = 1110 by integer
            // division, then 1110 * 1.0 + 0.5 is truncated to 1110.
            width = (int)(((size + (startPos - basePos)) * 1440 + total / 2) / total * (100.0d / sheet.getSheetOptions().getZoom()) + 0.5);
        }
        else
        {
            int total = Math.max(1, sheet.getPane(sheet.activePane(), 0).rowMetrics.zoomScale);
            // Rounds pixels to width units: 74 pixels at zoomScale 8 give (18944 + 4) / 8 = 2368.
            width = ((size + (startPos - basePos)) * 256 + total / 2) / total;
        }
        // Width is clamped to 0..65280 before it is stored.
        if( width > 65280 )
            width = 65280;
        else if( width < 0 )
            width = 0;
        SelectionWriter selection = host.getColumnWriter();
        if( column == -1 )
            selection.setDefaultWidth(width);
        else
        {
            try
            {
                UndoableEdit undo = null;
                // The undo edit wraps every setColumnWidth call below and is added only if none of
                // them throws.
                if( host.isUndoEnabled() )
                    undo = SheetUndoEdit.begin(sheet, "Column Width");
                if( isOutsideSelection() )
                    selection.setColumnWidth(column, column, width, false);
                else
                {
                    SelectionList list1 = list;
                    for( int j = 0; j < list1.getCount(); j++ )
                        if( list1.getRange(j).isAllRows() )
                            selection.setColumnWidth(list1.getRange(j).getFirstCol(), list1.getRange(j).getLastCol(), width, false);
                }
                if( undo != null )
                    host.addEdit(undo);
            }
            catch( CellException e )
            {
                sheet.reportError(e);
            }
        }
        return true;
    }

    ColumnResizeTool(EditHost grid)
    {
        super(grid, (short)25, false);
    }

    // toggles the vertical resize line at startPos by inverting it
    void drawResizeLine()
    {
        // Without drag feedback nothing is drawn, so unmatched calls are harmless.
        if( getSelectionModel().getPrintSource().showsDragFeedback() )
        {
            SizeProvider p = getSelectionModel().obtainGraphics();
            p.invertRect(startPos, 0, 1, 32000);
            getSelectionModel().releaseGraphics(p);
        }
    }

    // true unless the column lies inside a fully selected column range
    boolean isOutsideSelection()
    {
        SelectionList list = ((Grid)getSelectionModel()).getSelection();
        boolean box = true;
        // An empty selection leaves box true.
        for( int i = 0; i < list.getCount(); i++)
            if( list.getRange(i).isAllRows() )
            {
                int j = list.getRange(i).getFirstCol();
                int k = list.getRange(i).getLastCol();
                if( (j <= column) && (k >= column) )
                    {
                        box = false;
                    }
            }

        return box;
    }

}
