package com.mirafen.biff;

import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.TypeSafeEnum;
import com.mirafen.drawing.ShapeMarker;

/**
 * Implemented by anchors that give the bounds of a shape on the sheet in fractional cell coordinates.
 */
public interface ShapeBounds extends ShapeMarker {
    /**
     * Returns the left bound in cell coordinates.
     * 
     * @return left bound
     */
    public double getLeft();

    /**
     * Returns the right bound in cell coordinates.
     * 
     * @return right bound
     */
    public double getRight();

    /**
     * Returns the top bound in cell coordinates.
     * 
     * @return top bound
     */
    public double getTop();

    /**
     * Returns the bottom bound in cell coordinates.
     * 
     * @return bottom bound
     */
    public double getBottom();

    /**
     * Sets the anchor mode: FREE, LOCK_Y or LOCK_BOTH.
     * 
     * @param mode anchor mode.
     */
    public void setMode(AnchorMode mode);

    /**
     * Sets the cell corners for this anchor. Coordinates are fractional cell positions.
     * 
     * @param left left bounds
     * @param top top bounds
     * @param right right bounds
     * @param bottom bottom bounds
     * @throws BadArgumentException
     *             if the bounds are not valid.
     */
    public void setBounds(double left, double top, double right, double bottom) throws BadArgumentException;

    /**
     * The three modes are distinct instances compared by identity in setMode, so callers must pass
     * these constants and not new AnchorMode objects.
     */
    public static final AnchorMode LOCK_BOTH = new AnchorMode();

    public static final AnchorMode LOCK_Y = new AnchorMode();

    public static final AnchorMode FREE = new AnchorMode();

    /**
     * Instances serve only as identity tokens; the class adds no state to TypeSafeEnum.
     */
    final static class AnchorMode extends TypeSafeEnum {
    }
}
