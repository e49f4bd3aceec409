package com.mirafen.view;

/**
 * An item of a document a window shows, that a handler can be asked for (see ItemHandler).
 */
public interface CellItem
{
}
