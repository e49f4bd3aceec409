package com.mirafen.view;

/**
 * What handles the callbacks of an item of a window (see CellItem).
 */
public interface ItemHandler
{
}
