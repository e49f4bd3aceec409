package com.mirafen.biff;

import com.mirafen.ui.Handle;
import com.mirafen.ui.PointerAction;
import com.mirafen.ui.ViewHost;

/**
 * Base class for objects positioned on a sheet view. It keeps a CellOffsetCalc that converts the pointer position to
 * fractional cell coordinates.
 */
public class SheetObject extends PointerAction {

    protected CellOffsetCalc cellOffsets;

    protected EditHost host;

    protected SheetObject(EditHost host, short type, boolean autoSize) {
        // The grid view acts as both owner and host.
        this(host, host, type, autoSize);
    }

    protected SheetObject(ViewHost owner, EditHost host, short type, boolean autoSize, Handle.Kind bounds) {
        super(owner, type, autoSize, bounds);
        this.host = host;
        bind(host);
        initOffsets();
    }

    protected SheetObject(ViewHost owner, EditHost host, short format, boolean autoSize) {
        super(owner, format, autoSize);
        this.host = host;
        bind(host);
        initOffsets();
    }

    /**
     * Creates the offset calculator for this object.
     */
    protected void initOffsets() {
        // Subclasses can override this to install a different calculator; it is called from the
        // constructors.
        cellOffsets = new CellOffsetCalc(this, host);
    }

    public Grid getCurrentSheet() {
        return host.getView();
    }

    /** the active sheet of the window */
    public Sheet2 getSheet() {
        return host.getActiveSheet();
    }

    /** the row of the cell under the pointer, -1 over a header */
    public int getRow() {
        return cellOffsets.getIntY();
    }

    /** the column of the cell under the pointer, -1 over a header */
    public int getColumn() {
        return cellOffsets.getIntX();
    }

    /** true while a cell is edited in the window */
    public boolean isEditing() {
        return host.isEditing();
    }

    /** true while a format painter source waits to be applied */
    public boolean isPending() {
        return host.hasPendingRange();
    }

    /**
     * Checks whether the pointer lies inside the bounds of the pane under it.
     */
    @Override
    public boolean hitTest() {
        Grid sheet = getCurrentSheet();
        int x = getX();
        int y = getY();
        boolean inside = false;
        // A pointer outside every pane gives a negative index and counts as not inside.
        int index = sheet.findPane(x, y);
        if (index >= 0) {
            // The bounds checked are inclusive on both ends.
            SheetPainter pane = sheet.getPaneWithMode(index, 127);
            inside = (x >= pane.xAxis.start && x <= pane.xAxis.end && y >= pane.yAxis.start && y <= pane.yAxis.end);
        }
        return inside;
    }
}
