package com.mirafen.cursors;

import java.awt.Cursor;
import java.awt.Point;

/**
 * Something a drag of a sheet component can move over: it takes the drag events and answers with
 * the cursor to show (null for no change).
 */
public interface DragDropTarget
{
    void addDragDropListener(DragDropListener listener);

    void removeDragDropListener(DragDropListener listener);

    Cursor processDragDropEvent(DragDropEvent event);

    /** where the target lies on the screen, to turn screen positions into its own */
    Point getLocationOnScreen();
}
