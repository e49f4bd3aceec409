package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.BadArgumentException;

/**
 * The placement of a drawing object as the Format Object dialog edits it: the corners in
 * fractional cell coordinates and how the object follows its cells (lockY moves it, lockX also
 * sizes it).
 */
public class ResizableBounds extends AbstractArray implements ShapeBounds {
    /**
     * Set by setMode: FREE clears both flags, LOCK_Y sets only lockY, LOCK_BOTH sets both.
     */
    public boolean lockX;

    public boolean lockY;

    public ResizableBounds() {
    }

    private int leftColumn, topRow, rightColumn, bottomRow;

    private short leftOffset, topOffset, rightOffset, bottomOffset;

    public ResizableBounds(SizedState obj, Sheet2 sheet2) {
        assign(obj);
        lockX = obj.lockX;
        lockY = obj.lockY;
    }

    /**
     * Takes the corners of a cell anchor: columns with their offsets in startCol and endCol, rows
     * with theirs in startRow and endRow.
     */
    void assign(SizedState obj) {
        leftColumn = obj.getLeft();
        leftOffset = obj.startCol;
        rightColumn = obj.getRight();
        rightOffset = obj.endCol;
        topRow = obj.getTop2();
        topOffset = obj.startRow;
        bottomRow = obj.getBottom();
        bottomOffset = obj.endRow;
    }

    /**
     * Writes the corners into a cell anchor.
     */
    void assignTo(SizedState obj) {
        obj.setLeft2(leftColumn);
        obj.startCol = leftOffset;
        obj.setRight(rightColumn);
        obj.endCol = rightOffset;
        obj.setTop2(topRow);
        obj.startRow = topOffset;
        obj.setBottom(bottomRow);
        obj.endRow = bottomOffset;
    }

    @Override
    protected void copyState(com.mirafen.collation.CopyableValue source, com.mirafen.collation.CopyInfo info) {
        ResizableBounds b = (ResizableBounds) source;
        lockX = b.lockX;
        lockY = b.lockY;
        leftColumn = b.leftColumn;
        topRow = b.topRow;
        rightColumn = b.rightColumn;
        bottomRow = b.bottomRow;
        leftOffset = b.leftOffset;
        topOffset = b.topOffset;
        rightOffset = b.rightOffset;
        bottomOffset = b.bottomOffset;
        super.copyState(source, info);
    }

    int getLeftColumn() {
        return leftColumn;
    }

    void setLeftColumn(int column) {
        leftColumn = column;
    }

    int getRightColumn() {
        return rightColumn;
    }

    void setRightColumn(int column) {
        rightColumn = column;
    }

    int getTopRow() {
        return topRow;
    }

    void setTopRow(int row) {
        topRow = row;
    }

    int getBottomRow() {
        return bottomRow;
    }

    void setBottomRow(int row) {
        bottomRow = row;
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
