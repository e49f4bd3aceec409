package com.mirafen.grid;

/**
 * The model behind the grid of a sheet object: what a view of the object edits and paints.
 */
public interface GridSource
{
    /** Reads the data again and repaints the views. */
    void refresh();
}
