/*
 * Drags the enabled shapes of one pane as a group. The inherited ShapeTool prepare picks the shape
 * under the mouse into current. onStart then either opens the in-place text editor for targetView
 * or updates the selection. track keeps the last pane under the mouse, and applyRange paints the
 * shapes shifted by the drag. isExtending clamps that shift so the shapes stay inside the active
 * panes. commit moves the objects with an undo snapshot, and complete reselects the clicked shape.
 */
package com.mirafen.drawing;

import com.mirafen.collation.EditException;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;

class MoveTool
        extends ShapeTool {
    /**
     * Scratch point that is reused on every repaint and holds the drag offset.
     */
    Point2 startPoint2 = new Point2();

    /**
     * Scratch rectangles reused by isExtending, so that no objects are allocated while dragging.
     */
    Rect unionBox = new Rect();
    Rect selectionBox = new Rect();
    /**
     * The last non-negative pane index that track saw. getCellIndex returns it, so moving over a
     * gap between panes keeps the previous pane.
     */
    private int lastIndex;

    /**
     * The view a started edit works on (the view of the object whose text is edited).
     */
    ShapeView targetView;

    /**
     * True when the tool starts an edit of the text of targetView instead of a move.
     */
    boolean editing;

    MoveTool(CellEditHandler aSheetEvent) {
        super(aSheetEvent, (short) 29, true, ShapeBinding.typeA);
    }

    @Override
    public boolean onStart() {
        super.onStart();
        // editing is cleared first, so a requested text edit is started only once, even when the
        // shape turns out to have no text.
        if (editing && targetView != null) {
            editing = false;
            FormattedCell shape = targetView.getShape();
            if (shape != null && shape.hasText()) {
                SheetView sheet = (SheetView) getView();
                sheet.getInPlaceEditor().beginEdit(shape.text, targetView.getRect());
                return true;
            }
        }
        // Holding Control or Shift adds or toggles the shape through selectShape, while a plain
        // click selects it alone.
        updateSelection(isControlDown(), isShiftDown());
        return true;
    }

    @Override
    public boolean track() {
        SheetView sheet = (SheetView) getView();
        // A negative index means no pane is under the mouse. lastIndex then keeps its old value.
        int i = sheet.getCellIndex(getMouseX(), getMouseY());
        if (i >= 0) {
            lastIndex = i;
        }
        return super.track();
    }

    @Override
    protected void commit()
            throws EditException {
        SheetView sheet = (SheetView) getView();
        SheetHandle h = null;
        // The snapshot is taken before moveObjects, so undo can restore the positions from before
        // the move. It is only taken when undo is enabled.
        if (undo.isEnabled()) h = SheetHandle.copyFromIndex(sheet, 1073741829);

        sheet.moveObjects(cellIndex, deltaPoint);

        if (h != null) {
            undo.record(h);
        }
    }

    @Override
    protected int getCellIndex() {
        return lastIndex;
    }

    @Override
    protected void applyRange(DrawHandler h, Point2 p1, Point2 p2) {
        // The offset runs from the start point to the current point. For example, p1 (10,20) and
        // p2 (15,12) give (5,-8).
        startPoint2.set(p2.x - p1.x, p2.y - p1.y);

        SheetView sv = (SheetView) getView();
        DrawObjectView dov = sv.getPane(cellIndex, 3);

        ShapeView s = dov.getFirstObject();
        while (s != null) {
            if (s.isEnabled())
                dov.paintObject(h, s, startPoint2);
            s = s.getNext();
        }
    }

    // Keeps the drag offset inside the area covered by the active panes.
    @Override
    protected boolean isExtending() {
        SheetView sheet = (SheetView) getView();
        DrawObjectView p = sheet.getPane(cellIndex, 3);
        // selectionBox starts as the content rect of the dragged pane. It then grows by the
        // content rect of each other active pane among indexes 0 to 3.
        p.getTarget().getContentRect(selectionBox);

        for (int i = 0; i < 4; i++) {
            if (i != cellIndex && sheet.isPaneActive(i)) {
                sheet.getPane(i, 3).getTarget().getContentRect(unionBox);
                selectionBox.union(unionBox);
            }
        }

        // Disabled shapes are skipped, so unionBox is seeded with the bounds of the first enabled
        // shape and then joined with the rest.
        ShapeView s = p.getFirstObject();
        while (s != null && !s.isEnabled()) {
            s = s.getNext();
        }

        if (s != null) {
            unionBox.set(s.getBounds());
            s = s.getNext();

            while (s != null) {
                if (s.isEnabled()) {
                    unionBox.union(s.getBounds());
                }
                s = s.getNext();
            }
        }
        // Each axis is clamped so the shapes' bounding box stays inside selectionBox. For example,
        // with selectionBox left 0 and right 500, unionBox left 100 and right 300, and delta x
        // -150, max gives -100 and min(-100, 200) keeps -100, so the shapes stop at the left edge.
        deltaPoint.x = Math.max(deltaPoint.x, selectionBox.left - unionBox.left);
        deltaPoint.x = Math.min(deltaPoint.x, selectionBox.right - unionBox.right);
        deltaPoint.y = Math.max(deltaPoint.y, selectionBox.top - unionBox.top);
        deltaPoint.y = Math.min(deltaPoint.y, selectionBox.bottom - unionBox.bottom);

        return true;
    }

    @Override
    protected void onBeforeUpdate() {
        setTool((short) 14);
    }

    @Override
    protected void onCancel() {
        // A cancelled drag returns to this tool's own id, 29, the one passed to super in the
        // constructor.
        setTool((short) 29);
    }

    @Override
    public boolean complete() {
        // Without modifiers this keeps a selection that already contains the shape at style 0.
        // Otherwise it makes the shape the only selected one.
        updateSelection(false, false);
        return super.complete();
    }

    /**
     * An EditException from the selection calls is swallowed, so a failed selection change does
     * not abort the start or the end of the drag.
     */
    private void updateSelection(boolean extending, boolean shifted) {
        try {
            SheetView sheet = (SheetView) getView();
            sheet.resetPane(cellIndex);

            SelectionSet selection = sheet.getSheetData();
            if (!extending && !shifted) {
                if (!selection.contains(current.getShape()) || selection.getStyleIndex() != 0)
                    selection.selectOnly(current.getShape(), (short) 0);
            } else {
                selection.selectShape(current, (short) 0);
            }
        } catch (EditException _ignore) {
        }
    }

}
