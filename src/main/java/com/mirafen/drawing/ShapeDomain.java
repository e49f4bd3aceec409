package com.mirafen.drawing;

/**
 * An anchor that the view keeps for an object it places itself (a control shown over a cell of
 * a pane) rather than one the user placed on the sheet.
 */
public interface ShapeDomain extends Anchor
{
}
