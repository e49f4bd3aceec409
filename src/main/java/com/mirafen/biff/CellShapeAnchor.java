package com.mirafen.biff;

/**
 * The anchor of a check box made for a cell: the control lies on the cell and shows its value.
 */
public class CellShapeAnchor extends com.mirafen.drawing.ShapeAnchor {
    public CellShapeAnchor(int row, int column) {
        super(row, column);
    }
}
