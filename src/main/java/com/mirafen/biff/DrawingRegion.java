package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.drawing.DrawingAnchor;

/**
 * The anchor of a drawing object on a sheet pane: the cells it covers with the offsets inside its
 * first and last cells.
 */
public class DrawingRegion extends CellRegion implements DrawingAnchor {
    public DrawingRegion() {
    }

    @Override
    public CellArray newInstance(CopyInfo info) {
        DrawingRegion copy = new DrawingRegion();
        copy.assign(this);
        return copy;
    }
}
