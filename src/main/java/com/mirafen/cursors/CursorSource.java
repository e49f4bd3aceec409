package com.mirafen.cursors;

/**
 * What a drag carries over a component, as far as the cursor is concerned: the component's
 * listener picks the cursor to show for it (DragDropListener).
 */
public interface CursorSource
{
}
