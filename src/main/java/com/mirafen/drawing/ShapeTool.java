/*
 * Base for tools that act on the shape under the mouse. prepare looks up the shape view at the
 * mouse in the active pane and stores it in current, which subclasses read. A shape that is not
 * editable makes prepare fail. When no shape is found there, the handles of the pane's shapes are
 * tried instead.
 */
package com.mirafen.drawing;

import com.mirafen.action.ActionRunner;

public abstract class ShapeTool
        extends CellDragOperation {
    protected ShapeView current;

    ShapeTool(CellEditHandler ce, short tool, boolean multiSheet) {
        super(ce, tool, multiSheet);
    }

    ShapeTool(CellEditHandler ce, short tool, boolean multiSheet, ActionRunner.Key binding) {
        super(ce, tool, multiSheet, binding);
    }

    @Override
    public boolean prepare() {
        boolean b = super.prepare();
        if (b) {
            SheetView sheet = (SheetView) getView();
            // as in DragTracker, row holds the mouse x and col the mouse y
            int row = getMouseX();
            int col = getMouseY();

            // A negative cellIndex means no pane is under the mouse, so current becomes null and
            // no lookup is made.
            current = cellIndex < 0 ? null : sheet.findObjectAt(row, col);
            b = current != null;

            // prepare fails here while current still points at the found shape.
            if (current != null && !current.getShape().editable) {
                return false;
            }
            if (!b && cellIndex >= 0) {
                ShapeView oen = sheet.getPane(cellIndex, 3).getFirstObject();
                while (oen != null) {
                    // The first shape in pane order whose handle is hit wins, and prepare succeeds
                    // with it as current.
                    if (oen.hitHandle(row, col)) {
                        current = oen;
                        return true;
                    }
                    oen = oen.getNext();
                }
            }
        }
        return b;
    }
}
