/*
 * Holds a shape's line and arrow settings, read from a property table by load or copied from
 * another style. getColor resolves the stored color against the owner's workbook document, caches
 * that document in zCache, and puts the alpha in the top byte. owner must therefore be set by load
 * or copyFrom before the first getColor.
 */
package com.mirafen.drawing;

import com.mirafen.textlayout.Border2;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class ShapeStyle extends Border2 {

  private int color;

  private int width;

  private int height;

  private int corner;
  /**
   * Read from property 449; computeColor multiplies it by 255 to form the top byte.
   */
  private double alpha;
  private boolean hidden;
  private int startArrowType;
  private int startArrowWidth;
  private int startArrowLength;
  private int endArrowType;
  private int endArrowWidth;
  private int endArrowLength;

  /** dash, cap and join of the line (462, 471, 470) */
  int dashStyle;
  int capStyle;
  int joinStyle;

  int left;
  int top;
  int right;
  SheetView owner;
  /**
   * Filled lazily from owner.workbook.document; load clears it so that a new owner takes effect.
   */
  Drawable zCache;

  @Override
  public int getColor() {
    return computeColor();
  }

  @Override
  public boolean isVisible() {
    return !hidden;
  }

  @Override
  public void copy(CopyableValue source, CopyInfo info) {
    // A source that is not a ShapeStyle causes a ClassCastException.
    copyFrom((ShapeStyle) source);
  }

  @Override
  public CellArray newInstance(CopyInfo info) {
    return new ShapeStyle();
  }

  /**
   * Copies all fields from the given style.
   */
  public void copyFrom(ShapeStyle shapeStyle) {

    // owner and zCache are shared by reference, so the copy resolves colors against the same
    // document.
    this.owner = shapeStyle.owner;
    this.zCache = shapeStyle.zCache;

    this.color = shapeStyle.color;
    this.alpha = shapeStyle.alpha;
    this.width = shapeStyle.width;
    this.height = shapeStyle.height;
    this.corner = shapeStyle.corner;
    this.left = shapeStyle.left;
    this.top = shapeStyle.top;
    this.right = shapeStyle.right;
    this.hidden = shapeStyle.hidden;
    this.startArrowType = shapeStyle.startArrowType;
    this.startArrowWidth = shapeStyle.startArrowWidth;
    this.startArrowLength = shapeStyle.startArrowLength;
    this.endArrowType = shapeStyle.endArrowType;
    this.endArrowWidth = shapeStyle.endArrowWidth;
    this.endArrowLength = shapeStyle.endArrowLength;
    this.dashStyle = shapeStyle.dashStyle;
    this.capStyle = shapeStyle.capStyle;
    this.joinStyle = shapeStyle.joinStyle;
  }

  /** the head at the start of the line (property 464) */
  public int getStartArrowType() {
    return startArrowType;
  }

  /** the head at the end of the line (465) */
  public int getEndArrowType() {
    return endArrowType;
  }

  public int getStartArrowWidth() {
    return startArrowWidth;
  }

  public int getStartArrowLength() {
    return startArrowLength;
  }

  public int getEndArrowWidth() {
    return endArrowWidth;
  }

  public int getEndArrowLength() {
    return endArrowLength;
  }

  public int getTop() {
    return top;
  }

  public int getLeft() {
    return left;
  }

  /**
   * Gets the right position.
   */
  public int getRight() {
    return right;
  }
  public int getBottom() {
    return 0;
  }

  /**
   * Returns the stored width divided by 635.
   */
  public int getWidth() {
    // Integer division truncates: 6350 gives 10, and any value below 635 gives 0.
    return width / 635;
  }

  public int getHeightTop() {
    return endArrowType;
  }

  public int getInsetX() {
    return endArrowWidth;
  }

  public int getInsetY() {
    return endArrowLength;
  }

  public int getLineWidth() {
    return startArrowType;
  }

  public int getLineDash() {
    return startArrowWidth;
  }

  public int getLineCap() {
    return startArrowLength;
  }

  public boolean hasShadow() {
    // True when either the start or the end arrow type is nonzero.
    return startArrowType != 0 || endArrowType != 0;
  }

  private final int computeColor() {
    // Example: alpha 0.5 gives (int) 127.5 = 127, ORed in as 0x7F000000. Alpha 1.0 sets the top
    // byte to 0xFF, which makes the int negative.
    return ColorResolver.resolveColor(getZCache(), color, 0xffffff) | ((int) (alpha * 0xff)) << 24;
  }

  /**
   * Loads the style from the given property table.
   */
  public void load(SheetView owner, PropertyTable pt) {
    this.owner = owner;
    this.zCache = null;
    readFields(pt);
  }

  private void readFields(PropertyTable pt) {
    this.color = pt.getRaw((short) 448);
    this.width = pt.getRaw((short) 459);
    this.height = pt.getRaw((short) 452);
    this.corner = pt.getRaw((short) 461);
    this.left = pt.getRaw((short) 462);
    this.top = pt.getRaw((short) 471);
    this.right = pt.getRaw((short) 470);
    this.alpha = pt.getFloat((short) 449);
    // 508 is the flag that the object has a line: without it the line is hidden
    this.hidden = !pt.getBit((short) 508);
    this.startArrowType = pt.getRaw((short) 464);
    this.startArrowWidth = pt.getRaw((short) 466);
    this.startArrowLength = pt.getRaw((short) 467);
    this.endArrowType = pt.getRaw((short) 465);
    this.endArrowWidth = pt.getRaw((short) 468);
    this.endArrowLength = pt.getRaw((short) 469);
    // Dash, cap and join copy the values already stored in left, top and right.
    this.dashStyle = this.left;
    this.capStyle = this.top;
    this.joinStyle = this.right;
  }

  private final Drawable getZCache() {
    if (zCache != null) {
      return zCache;
    }
    return zCache = owner.workbook.document;
  }

}
