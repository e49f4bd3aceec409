package com.mirafen;

import com.mirafen.biff.RangeBase;
import com.mirafen.biff.SelectionList;
import com.mirafen.biff.Sheet2;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.SelectionSet;

/**
 * The selection of a View as ClipboardData works with it: the cell ranges (getRangeCount counts
 * them, getRange(i) gives one) and the selected drawing objects (firstObject the first, nextObject
 * the next, addObject adds one, clearObjects clears them).
 */
public class ViewSelection {
    private final View view;

    /** the position of the object nextObject returns next */
    private int nextObject;

    ViewSelection(View view) {
        this.view = view;
    }

    private SelectionList cells() {
        return view.selection();
    }

    /** the number of selected cell ranges */
    public int getRangeCount() {
        return cells().count();
    }

    /** the i-th selected range */
    public CellBlock getRange(int i) {
        RangeBase r = cells().range(i);
        return new CellBlock(r.firstRow(), r.firstCol(), r.lastRow(), r.lastCol());
    }

    /**
     * Selects rows r1..r2, columns c1..c2 with row, col the active cell.
     */
    public void select(int r1, int c1, int r2, int c2, int row, int col) {
        view.getGrid().select(r1, c1, r2, c2, row, col, row, col, false);
    }

    /** the selection takes the cell ranges of other (on the active sheet of this view) */
    public void select(ViewSelection other) {
        SelectionList from = other.cells();
        if (from.count() == 0) {
            return;
        }
        RangeBase first = from.range(0);
        select(first.firstRow(), first.firstCol(), first.lastRow(), first.lastCol(), first.firstRow(), first.firstCol());
    }

    /** the first selected drawing object, null when none is selected */
    public GRObject firstObject() {
        nextObject = 0;
        return nextObject();
    }

    /** the next selected drawing object after those firstObject and nextObject gave, null after the last */
    public GRObject nextObject() {
        SelectionSet objects = cells().getSelection();
        if (objects == null || nextObject >= objects.size()) {
            return null;
        }
        return handleOf(objects.getAt(nextObject++));
    }

    /** adds object to the selected objects */
    public void addObject(GRObject object) throws CellException {
        SelectionSet objects = cells().getSelection();
        if (objects != null && object != null) {
            objects.select(object.getShapeImpl(), objects.getStyleIndex());
            view.editHost().select(object);
        }
    }

    /** no drawing object is selected any more */
    public void clearObjects() {
        SelectionSet objects = cells().getSelection();
        if (objects != null) {
            objects.clear();
        }
    }

    /** the handle the active sheet keeps for a drawing object */
    private GRObject handleOf(FormattedCell shape) {
        Sheet2 sheet = view.activeSheet();
        for (int k = 0; k < sheet.drawingCount(); k++) {
            GRObject object = sheet.getObjectAt(k);
            if (object != null && object.getShapeImpl() == shape) {
                return object;
            }
        }
        return new GRObject(shape);
    }
}
