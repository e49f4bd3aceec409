/*
 * A sheet tool whose apply locates the header or corner under the clicked row and column. When the
 * sheet properties allow it, apply prompts for a new label and passes it to the host's selection
 * writer. apply always returns true, even when the index lookup finds nothing. execute activates
 * the host and turns out-of-memory and cell errors into shown errors.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.ErrorCode;

class SelectTool extends SheetObject {
    
    SelectTool(EditHost appContext, boolean doubleClick) {
        this(appContext, (short)0, doubleClick);
    }
    
    SelectTool(EditHost appContext, short drawFlags, boolean doubleClick) {
        super(appContext, drawFlags, doubleClick);
    }
    
    @Override
    public boolean apply() {
        
        // Starts at -1, -1. After locateCell, a column above -1 names a column header; otherwise a
        // row above -1 names a row header, and both at -1 mean the corner.
        Cell2 entry = new Cell2(-1, -1);

        Grid view = (Grid)getView();
        EditHost appContext = view.getGridView();
        SheetView currentProps = view.getCurrentProps();
        final int row = getRow();
        final int column = getColumn();
        
        int handle = view.indexAt(row, column);
        if (handle < 0) {
            return true;
        }

        SheetPainter grid = view.getPaneWithMode(handle, 127);
        Sheet2 currentCell = view.getCurrentCell();
        grid.locateCell(row, column, entry, false, false);
        // inGrid means within the last visible row and column. inView means the row lies inside
        // the row axis range, and inView2 means the column lies inside the column axis range.
        boolean inGrid = row <= grid.rowAxis.getLastVisible() && column <= grid.columnAxis.getLastVisible();
        boolean inView = row >= grid.rowAxis.first() && row <= grid.rowAxis.last();
        boolean inView2 = column >= grid.columnAxis.first() && column <= grid.columnAxis.last();
        boolean isLocked = currentProps.isLocked();
        
        if (inGrid) {

            view.setTopIndex(handle);
        }

        // The label prompt runs only when the props are hidden and locked, the cell is inside the
        // grid, and its row or column is in view.
        if (currentProps.isHidden() && isLocked && (inView | inView2) &&
            inGrid) {
                        
            // Flag 16 is checked when the column is in view, and flag 8 otherwise; a clear flag
            // shows a default error instead of prompting.
            if (!currentCell.isFlagSet(inView2 ? 16 : 8)) 
            {
                view.showError(new ErrorCode(ErrorCode.DEFAULT));
            }
            else
            {
                try {
                    ErrorMessages messages = ErrorMessages.forContext(view.getContext());
                    String caption = messages.getString(1073741886);
                    // current label of the clicked column header, row header or the corner
                    String current = entry.getColumn() <= -1 ?
                            (entry.getRow() <= -1 ? currentCell.getCornerText() : currentCell.getRowTitle(entry.getRow())) :
                            currentCell.getColumnTitle(entry.getColumn());

                    String text = view.getEnvironment().prompt(caption, current, 4, 50, -1, -1);
				
                    if (text != null) { // not cancelled?
				
                        // An empty answer is passed on as null instead of an empty string.
                        if (text.length() == 0)                     
                        {
                            text = null;
                        }
                        SelectionWriter mgr = appContext.getSelectionWriter();
                        if (entry.getColumn() > -1) 
                        {
                            mgr.setTextAt(entry.getColumn(), text);
                        } 
                        else if (entry.getRow() > -1) 
                        {
                            mgr.setLabelAt(entry.getRow(), text);
                        } 
                        else 
                        {
                            // With neither a column nor a row, the text goes to applyNamedStyle.
                            mgr.applyNamedStyle(text);
                        }
                    }
                } catch (CellException e) {
                    view.showError(e);
                }
            }
        } else if (currentProps.isTextOverflowAllowed() && inGrid && (!inView && !inView2)) {
            // Otherwise, when text overflow is allowed and the cell is in the grid but outside
            // both view ranges, the grid is refreshed.
            appContext.refreshGrid(false, true, false, 0, null);
        }

        return true;
    }
    
    @Override
    public boolean execute() {
        try {
            host.setActive(true);
            return true;
        } catch (OutOfMemoryError e) {
            ((Grid) getView()).showError(new CellException((short) 3));
            return false;
        } catch (CellException e) {
            ((Grid) getView()).showError(e);
            return false;
        }
    }
}
