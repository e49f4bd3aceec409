package com.mirafen.drawing;

import com.mirafen.collation.CellArray;

/**
 * Where a drawing object lies: the cells of its corners and the offsets inside them for an object
 * on a worksheet (biff.ObjectAnchor), a rectangle of the chart for an object inside a chart. The
 * environment of the drawing layer (SheetAccess) turns an anchor into coordinates and back.
 * Shapes hold their own copy of the anchor they are made with.
 */
public interface Anchor extends CellArray, DrawingAnchor
{
}
