package com.mirafen.biff;

import com.mirafen.collation.BadArgumentException;

public class ResizableBounds extends CellRegion implements ShapeBounds {
    /**
     * Set by setMode: FREE clears both flags, LOCK_Y sets only lockY, LOCK_BOTH sets both.
     */
    public boolean lockX;

    public boolean lockY;

    public ResizableBounds() {
    }

    public ResizableBounds(SizedState obj, Sheet2 sheet2) {
        super.assign(obj);
        lockX = obj.lockX;
        lockY = obj.lockY;
    }

    public double getLeft() {
        // Column offsets are stored in 1/1024ths of a cell, so an offset of 512 gives a left of
        // column plus 0.5.
        return (getLeftColumn() + leftOffset / 1024.0);
    }

    public double getRight() {
        return (getRightColumn() + rightOffset / 1024.0);
    }

    public double getTop() {
        // Row offsets are stored in 1/256ths of a cell, so an offset of 64 gives a top of row plus
        // 0.25.
        return (getTopRow() + topOffset / 256.0);
    }

    public double getBottom() {
        return (getBottomRow() + bottomOffset / 256.0);
    }

    /**
     * An unknown mode, or null, leaves both lock flags unchanged.
     */
    public void setMode(AnchorMode mode) {
        if (mode == FREE) {
            lockY = false;
            lockX = false;
        } else if (mode == LOCK_Y) {
            lockY = true;
            lockX = false;
        } else if (mode == ShapeBounds.LOCK_BOTH) {
            lockY = true;
            lockX = true;
        }
    }

    /**
     * Sets the bounds of this anchor.
     * 
     * @param left left bounds
     * @param top top bounds
     * @param right right bounds
     * @param bottom bottom bounds
     */
    public void setBounds(double left, double top, double right, double bottom)
            throws BadArgumentException {

        try {
            // Any failure of the area check is rethrown as BadArgumentException so callers see a
            // single exception type.
            CellReferenceUtil.checkArea((int) top, (int) left, (int) bottom, (int) right);
        } catch (Exception e) {
            throw new BadArgumentException();
        }
        // Reversed bounds are rejected even when the truncated cells pass the area check.
        if (left > right || top > bottom) {
            throw new BadArgumentException();
        }
        setLeftColumn((int) left);
        // The fraction is taken after the column is set; for example 2.75 gives column 2 and
        // offset 768.
        leftOffset = (short) ((left - getLeftColumn()) * 1024.0);
        setRightColumn((int) right);
        rightOffset = (short) ((right - getRightColumn()) * 1024.0);
        setTopRow((int) top);
        // For example a top of 3.5 gives row 3 and offset 128.
        topOffset = (short) ((top - getTopRow()) * 256.0);
        setBottomRow((int) bottom);
        bottomOffset = (short) ((bottom - getBottomRow()) * 256.0);
    }
}
