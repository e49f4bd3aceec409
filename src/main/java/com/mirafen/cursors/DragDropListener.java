package com.mirafen.cursors;

import java.awt.Cursor;

/**
 * Listens to the drags over a drag target: it gives the cursor for text, for the plain pointer,
 * for a resize and for a move of the dragged thing.
 */
public interface DragDropListener
{
    Cursor textCursor(CursorSource source);

    Cursor arrowCursor(CursorSource source);

    Cursor resizeCursor(CursorSource source);

    Cursor moveCursor(CursorSource source);
}
