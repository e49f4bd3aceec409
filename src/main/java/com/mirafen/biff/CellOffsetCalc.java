/*
 * Converts the owner's pointer position into fractional row and column positions in the pane under
 * it, asking the edit host for the sheet view on each call. Every getter first calls
 * updateOffsets, which recomputes both values only when the pointer has moved and otherwise keeps
 * the cached pair. The value -1 marks either no pane under the pointer or a pointer in the band
 * between an axis's scrollEdge and endPixel.
 */
package com.mirafen.biff;

import com.mirafen.ui.PointerAction;

/**
 * Translates the pointer position of an object into fractional cell coordinates of the pane under it.
 */
public class CellOffsetCalc {

    private double yOffset;

    private double xOffset;

    /**
     * These stay -1 until the first update, so the first call recomputes unless the pointer is
     * also at (-1, -1).
     */
    private int lastX = -1;

    private int lastY = -1;

    protected EditHost view;

    PointerAction owner;

    protected CellOffsetCalc(PointerAction owner, EditHost host) {
        this.owner = owner;
        this.view = host;
    }

    private void updateOffsets() {
        int x = owner.getX();
        int y = owner.getY();
        // recompute only when the pointer has moved
        if (x != lastX || y != lastY) {
            lastX = x;
            lastY = y;
            Grid sheet = getSheet();
            int index = findSpanIndex();
            if (index < 0) {
                xOffset = -1;
                yOffset = -1;
            } else {
                SheetPainter pane = sheet.getPaneWithMode(index, 127);
                if (x > pane.xAxis.scrollEdge && x <= pane.xAxis.endPixel) {
                    xOffset = -1;
                } else {
                    pane.xAxis.locateAt(x, (short) 63);
                    // The result is the whole index plus the offset value taken as 64ths: index 3
                    // with offset value 16 gives 3.25.
                    xOffset = (pane.xAxis.getIndex() + (double) pane.xAxis.getOffsetValue()
                        / 64.0);
                }

                if (y > pane.yAxis.scrollEdge && y <= pane.yAxis.endPixel) {
                    yOffset = -1;
                } else {
                    pane.yAxis.locateAt(y, (short) 63);
                    yOffset = (pane.yAxis.getIndex() + (double) pane.yAxis.getOffsetValue()
                        / 64.0);
                }
            }

        }
    }

    public Grid getSheet() {
        return view.getView();
    }

    public int findSpanIndex() {
        return getSheet().findPane(owner.getX(), owner.getY());
    }

    public int getIntY() {
        updateOffsets();
        // The cast truncates toward zero, so 3.25 gives row 3 and the -1 marker stays -1.
        return (int) yOffset;
    }

    public int getIntX() {
        updateOffsets();
        return (int) xOffset;
    }

    public double getOffsetY() {
        updateOffsets();
        return yOffset;
    }

    public double getOffsetX() {
        updateOffsets();
        return xOffset;
    }

}
