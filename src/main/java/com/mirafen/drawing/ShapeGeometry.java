/*
 * Base for shape outlines. Subclasses are sized with setRect, hit-tested at a point, and turned
 * into a java.awt.Shape placed at a given origin. Subclasses for lines and arcs can override
 * isOpen so the outline is not filled. defaultStyles holds one PropertyTable that sets property
 * 324 to 1 and property 325 to a buffer of ten ints.
 */
package com.mirafen.drawing;

import com.mirafen.util.Buffers;

public abstract class ShapeGeometry {
    /**
     * Takes two corner points of the rectangle the outline is fitted to.
     */
    public abstract void setRect(int x0, int y0, int x1, int y1);

    public abstract boolean hitTest(int x, int y, boolean lineOnly);

    /**
     * The outline placed with its origin at left, top.
     */
    public abstract java.awt.Shape getShape(int left, int top);

    /**
     * True for outlines that are not closed (lines, arcs): they are not filled.
     */
    public boolean isOpen() {
        return false;
    }

    static PropertyTable[] defaultStyles = new PropertyTable[]{
            new PropertyTable().setValue((short) 324, 1)
                    .setBuffer((short) 325,
                            Buffers.allocate(4 * 10)
                                    .putInt(0)
                                    .putInt(0)
                                    .putInt(0)
                                    .putInt(21600)
                                    .putInt(21600)
                                    .putInt(21600)
                                    .putInt(21600)
                                    .putInt(0)
                                    .putInt(0)
                                    .putInt(0)
            )
    };
}
