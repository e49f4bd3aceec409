package com.mirafen.cursors;

/**
 * One of the two cursor editors of a sheet window (the row and the column position of the active
 * cell shown as editable text): a one-line edit field whose changes reach its text listeners.
 */
public class CursorEditor extends EditField
{
}
