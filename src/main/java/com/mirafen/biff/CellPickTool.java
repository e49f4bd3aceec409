package com.mirafen.biff;

import com.mirafen.GRObject;

/**
 * The pointer tool over a drawing object of the sheet (a shape, a picture, a control): a press
 * selects the object instead of the cell under it. The objects are those of the window's drawing
 * layer.
 */
class CellPickTool extends SheetObject {
    private final Cell2 cell = new Cell2();
    private com.mirafen.drawing.ShapeView hit;

    CellPickTool(EditHost host) {
        super(host, (short) 0, false);
    }

    @Override
    public boolean hitTest() {
        hit = null;
        Grid grid = getCurrentSheet();
        com.mirafen.drawing.SheetView layer = grid.drawingLayer();
        if (layer == null || !super.hitTest()) {
            return false;
        }
        int pane = grid.findPane(getX(), getY());
        SheetPainter p = grid.getPaneWithMode(pane, 127);
        cell.setPosition(0, 0);
        if (!p.columnAxis.locate(getX(), cell, false) || !p.rowAxis.locate(getY(), cell, false)) {
            return false;
        }
        hit = layer.findObjectAt(cell.getRow(), cell.col);
        return hit != null;
    }

    @Override
    public boolean execute() {
        if (hit != null && hit.getShape() != null) {
            host.select(new GRObject(hit.getShape()));
            return true;
        }
        return false;
    }
}
