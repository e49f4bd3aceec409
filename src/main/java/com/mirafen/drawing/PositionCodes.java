/*
 * Defines four shared RangeKey constants, built from the short codes 1 to 4, one for each drag
 * kind.
 */
package com.mirafen.drawing;

public interface PositionCodes {
  public static final RangeKey DRAG_MOVE = new RangeKey((short) 1);
  public static final RangeKey DRAG_RESIZE = new RangeKey((short) 2);
  public static final RangeKey DRAG_ROTATE = new RangeKey((short) 3);
  public static final RangeKey DRAG_SKEW = new RangeKey((short) 4);
}
