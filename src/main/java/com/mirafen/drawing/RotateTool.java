/*
 * Rotates the enabled, rotatable shapes of one pane when a rotation handle is dragged. prepare
 * finds the shape whose special point is hit and places the pivot at the centre of its rect.
 * applyRange paints a preview at the current angle, and commit sets that angle, snapped, on each
 * shape and records an undo snapshot. The angle goes from the pivot to the mouse, measured
 * clockwise from straight up in screen coordinates.
 */
package com.mirafen.drawing;

import com.mirafen.collation.EditException;
import com.mirafen.textlayout.Point2;

class RotateTool
        extends CellDragOperation {

    ShapeView target;

    Point2 pivot = new Point2();

    RotateTool(CellEditHandler aEnv) {
        super(aEnv, (short) 32, false);
    }

    @Override
    public boolean onStart() {
        if (super.onStart()) {
            // A successful start switches to tool 33, and prepare and execute switch back to 32.
            setTool((short) 33);
            return true;
        }
        return false;
    }

    @Override
    public void commit()
            throws EditException, CellErrorCodes {
        int dx = endPoint.x - pivot.x;
        int dy = endPoint.y - pivot.y;
        // angle of the drag direction around the pivot, measured from straight up
        double aa = Math.acos(-dy / Math.sqrt(dx * dx + dy * dy));
        // acos only covers 0 to π, so a drag to the left is mirrored to cover the full turn. For
        // example, with dx=-10 and dy=0, acos(0)=π/2, which becomes 3π/2. With the mouse exactly
        // on the pivot the ratio is 0/0.0 and aa is NaN.
        if (dx < 0)
            aa = Math.PI * 2 - aa;
        // A full turn is added before the target's current rotation is subtracted, so the angle is
        // relative to the rotation the dragged shape already has.
        aa = aa + Math.PI * 2 - target.getRotation();

        SheetView sheet = (SheetView) getView();

        SheetHandle h = null;
        // The snapshot is taken before any setRotation call, so undo restores the old angles.
        if (undo.isEnabled()) h = SheetHandle.copyFromIndex(sheet, 1073741831);

        for (ShapeView s = sheet.getPane(cellIndex, 3).getFirstObject(); s != null; s = s.getNext()) {
            if (s.isEnabled()) {
                // Shapes that are enabled but not rotatable are left as they are. The others get
                // the angle after snapAngle.
                if (s.getShape().isRotatable())
                    s.getShape().setRotation(s.snapAngle(aa, true));
            }
        }

        if (h != null) {
            undo.record(h);
        }
    }

    @Override
    public boolean prepare() {
        if (super.prepare()) {
            // A negative cellIndex means the press was outside every pane, so no handle is
            // searched and prepare fails.
            if (cellIndex >= 0) {
                SheetView sheet = (SheetView) getView();
                // as in DragTracker, row holds the mouse x and col the mouse y
                int row = getMouseX();
                int col = getMouseY();

                ShapeView s = sheet.getPane(cellIndex, 3).getFirstObject();
                while (s != null) {
                    if (s.hitSpecial(row, col)) {
                        target = s;
                        // The pivot is the centre of the rect, using integer division. For
                        // example, left 100, top 40, width 60 and height 30 give (130, 55).
                        pivot.set(s.getRect().left + s.getRect().getWidth() / 2,
                                s.getRect().top + s.getRect().getHeight() / 2);

                        setTool((short) 32);
                        return true;
                    }
                    s = s.getNext();
                }
            }
        }
        return false;
    }

    @Override
    protected void applyRange(DrawHandler h, Point2 p1, Point2 p2) {
        int dx = p2.x - pivot.x;
        int dy = p2.y - pivot.y;
        double aa = Math.acos(-dy / Math.sqrt(dx * dx + dy * dy));
        if (dx < 0)
            aa = Math.PI * 2 - aa;

        aa = aa + Math.PI * 2 - target.getRotation();

        SheetView sheet = (SheetView) getView();
        DrawObjectView p = sheet.getPane(cellIndex, 3);

        ShapeView s = p.getFirstObject();
        while (s != null) {
            if (s.isEnabled()) {
                if (s.getShape().isRotatable())
                    p.paintObjectAngle(h, s, aa);
            }

            s = s.getNext();
        }

    }

    @Override
    protected boolean isExtending() {
        // Always reports success and never changes the drag point, unlike MoveTool, which clamps
        // it.
        return true;
    }

    @Override
    public boolean execute() {
        if (super.execute()) {
            setTool((short) 32);
            return true;
        }
        return false;
    }
}
