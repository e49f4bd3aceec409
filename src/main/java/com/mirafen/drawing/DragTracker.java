package com.mirafen.drawing;

import com.mirafen.collation.EditException;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;

/**
 * Tracks the resize drag of a shape handle
 */
class DragTracker extends CellDragOperation {
  Point2 startPoint3 = new Point2();

  /**
   * pane bounds used to limit the drag
   */
  Rect rectStart = new Rect();
  Rect rectEnd = new Rect();

  ShapeView target; // tracked shape
  double[] angles = new double[2]; // tracked scale factors

  /**
   * Constructor assigns edit handler to use for cursor changes
   */
  DragTracker(CellEditHandler mouse) {
    super(mouse, (short) 0, true);
  }

  /**
   * Set the edited sheet value
   */
  @Override
  public void commit() throws EditException {
    SheetView v = (SheetView) getView();

    target.computeScale(dragHandle, startPoint, endPoint, angles);

    SheetHandle ref = null;
    if (editHandler.canUndo()) {
      // The undo snapshot is taken before the values change, so undo restores the pre-drag state.
      ref = SheetHandle.copyFromIndex(v, 1073741830);
    }

    v.applyValues(cellIndex, dragHandle, angles);

    if (ref != null) {
      editHandler.addUndo(ref);
    }

  }

  /*
   * Prepare for size change. Returns true when a resize handle is hit.
   */
  @Override
  public boolean prepare() {

    if (super.prepare()) {
      SheetView v = (SheetView) getView();
      // Despite the names, row holds the mouse x and col the mouse y, the order handleAt expects.
      int row = getMouseX(), col = getMouseY();
      short handleNumber=0;

      cellIndex = v.getCellIndex(row, col);
      // check if its in the selected sheet
      if (cellIndex >= 0) {

        // look in the pane's shape layer for a handle under the point
        for (ShapeView shape2 = v.getPane(cellIndex,
                                  3).getFirstObject();
             handleNumber == 0 && shape2 != null; shape2 = shape2.getNext()) {

          if ( (handleNumber = shape2.handleAt(row, col)) != 0) {
            target = shape2;
          }
        }

        if (handleNumber != 0) {
          // The hit number is in screen terms; rotateCcw gives the handle in the shape's unrotated
          // frame.
          setDragHandle(target.rotateCcw(handleNumber)); // pivot from rotated drag side
        }
      }
      return handleNumber != 0;
    }
    else {
      return false;
    }
  }

  @Override
  protected void applyRange(DrawHandler proxy, Point2 start, Point2 current) {
    // prepare transform and offset
    target.computeScale(dragHandle, start, current, angles);
    SheetView sh = (SheetView) getView();
    final DrawObjectView p = sh.getPane(cellIndex, 3);
    for (ShapeView zone = p.getFirstObject(); zone != null;
         zone = zone.getNext()) {
      if (zone.isEnabled()) {
        p.paintObjectPolygon(proxy, zone, dragHandle, angles);
      }
    }
  }

  /**
   * Limits the drag delta to the bounds of the active panes.
   */
  @Override
  protected boolean isExtending() {

    // edges of the shape that follow the drag
    final boolean revX = dragHandle == 8 || dragHandle == 7 ||
        dragHandle == 6;
    final boolean revY = dragHandle == 8 || dragHandle == 1 ||
        dragHandle == 2;

    final int cx = revX ? target.getRect().left : target.getRect().right;
    final int cy = revY ? target.getRect().top : target.getRect().bottom;

    // union of the current pane and the other active panes
    SheetView v = (SheetView) getView();

    v.getPaneLayout(cellIndex).getContentRect(rectStart);
    // Considers up to four panes and skips the current one, already copied into rectStart.
    for (int i = 0; i < 4; i++) {
      if (i != cellIndex && v.isPaneActive(i)) {
        v.getPane(i, 3).getTarget()
            .getContentRect(rectEnd);
        rectStart.union(rectEnd);
      }
    }

    // update base class to maintain mouse/tracker sync
    deltaPoint.x = Math.max(deltaPoint.x, rectStart.left - cx);
    deltaPoint.x = Math.min(deltaPoint.x, rectStart.right - cx);

    deltaPoint.y = Math.max(deltaPoint.y, rectStart.top - cy);
    deltaPoint.y = Math.min(deltaPoint.y, rectStart.bottom - cy);

    return true;
  }

}
