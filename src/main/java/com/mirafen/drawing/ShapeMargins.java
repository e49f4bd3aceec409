/*
 * Keeps four margin values, each with a set flag, for a picture shape. saveMargins reads all four
 * from the shape and sets every flag. restoreMargins clears each flag whose value no longer
 * matches the shape. applyMargins writes the margins still flagged back onto the picture and moves
 * its anchor to match. All three ignore non-picture shapes, and copying is not supported.
 */
package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;
import com.mirafen.util.AttributeSet;
import com.mirafen.util.AttributeState;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class ShapeMargins extends AttributeState implements ShapeAttribute {

  private double leftMargin;
  private double rightMargin;
  private double topMargin;
  private double bottomMargin;

  public ShapeMargins(FillContainer owner) {
    super(owner);
  }

  @Override
  public CellArray newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(CopyableValue from, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  /**
   * Validate the ID of a shape attribute
   * @param id Shape Attribute ID
   */
  @Override
  public void checkKey(AttributeSet.Key id) throws BadArgumentException {
    // Only IdGenerator keys, which are LEFT, RIGHT, TOP and BOTTOM, pass.
    if (!(id instanceof IdGenerator)) {
      throw new BadArgumentException();
    }
  }

  /**
   * Applies the flagged margins to the picture and adjusts its anchor.
   * @param shape the shape to update
   */
  public void applyMargins(FormattedCell shape) {

    if (!shape.isPicture()) {
      // Only process pictureObjects
      return;
    }

    PictureObject pictureObject = (PictureObject) shape;

    Rect freeRect = new Rect();
    Rect logicalRect = new Rect();
    Rect region = new Rect();

    Anchor id = pictureObject.getAnchor();
    pictureObject.sheet.getEnv().clipBounds(id, freeRect);
    region.set(freeRect);

    // logicalRect holds the picture's bounds computed from the anchor's clipped area. Each flagged
    // margin below is clamped, stored on the picture, and moves one edge of freeRect by that
    // fraction of the logical size; e.g. 0.1 of a 200-high rectangle moves an edge by 20.
    pictureObject.computeBounds(region, logicalRect);
    int logicalW = logicalRect.getWidth();
    int logicalH = logicalRect.getHeight();

    if (isSet(BOTTOM)) {
      double candidate = clampMargin(pictureObject, bottomMargin, pictureObject.getBottomMargin(), false);
      pictureObject.setBottomMargin(candidate);
      freeRect.top = logicalRect.top + (int) (candidate * logicalH);
    }

    if (isSet(LEFT)) {
      double candidate = clampMargin(pictureObject, leftMargin, pictureObject.getLeftMargin(), false);
      pictureObject.setLeftMargin(candidate);
      freeRect.bottom = logicalRect.bottom - (int) (candidate * logicalH);
    }

    if (isSet(RIGHT)) {
      double candidate = clampMargin(pictureObject, rightMargin, pictureObject.getRightMargin(), true);
      pictureObject.setRightMargin(candidate);
      freeRect.left = logicalRect.left + (int) (candidate * logicalW);
    }

    if (isSet(TOP)) {
      double candidate = clampMargin(pictureObject, topMargin, pictureObject.getTopMargin(), true);
      pictureObject.setTopMargin(candidate);
      freeRect.right = logicalRect.right - (int) (candidate * logicalW);
    }

    // A negative origin is shifted to 0 and the opposite edge moves by the same amount, keeping
    // the size: left -15 and right 100 become 0 and 115.
    if (freeRect.left < 0) {
      freeRect.right -= freeRect.left;
      freeRect.left = 0;
    }

    if (freeRect.top < 0) {
      freeRect.bottom -= freeRect.top;
      freeRect.top = 0;
    }

    // freeRect is written back to the anchor before the picture finishes and notifies its
    // references.
    pictureObject.sheet.getEnv().offsetBounds(id, freeRect);
    pictureObject.onFinish();
    pictureObject.notifyRefs();

  }

  public void saveMargins(FormattedCell shape) {

    if (!shape.isPicture()) {
      // Only process pictureObjects
      return;
    }

    setState(LEFT, true);
    setState(RIGHT, true);
    setState(TOP, true);
    setState(BOTTOM, true);

    leftMargin = readMargin(shape, (short) 257, false);
    rightMargin = readMargin(shape, (short) 258, true);
    topMargin = readMargin(shape, (short) 259, true);
    bottomMargin = readMargin(shape, (short) 256, false);
  }

  public void restoreMargins(FormattedCell shape) {

    if (!shape.isPicture()) {
      // Only process pictureObjects
      return;
    }

    if (isSet(LEFT)) {
      // The comparison is an exact double comparison, so any change to the shape's value clears
      // the flag. A cleared flag is never set again here.
      setState(LEFT, leftMargin == readMargin(shape, (short) 257, false));
    }

    if (isSet(RIGHT)) {
      setState(RIGHT, rightMargin == readMargin(shape, (short) 258, true));
    }

    if (isSet(TOP)) {
      setState(TOP, topMargin == readMargin(shape, (short) 259, true));
    }

    if (isSet(BOTTOM)) {
      setState(BOTTOM, bottomMargin == readMargin(shape, (short) 256, false));
    }
  }

  private double readMargin(FormattedCell shape, short property, boolean horizontal) {
    double margin = shape.getFloat(property);

    // For style index 3 with a page, the value is scaled by the page offset: 0.5 with offsetX
    // 25400 gives 0.5 * 25400 / 12700 = 1.0. In every other case the raw float is returned.
    if (shape.getStyleIndex() == 3) {
      PictureObject pictureObject = (PictureObject) shape;
      if (pictureObject.hasPage()) {
        PictureData page = pictureObject.getPage();
        margin = margin * (horizontal ? page.offsetX : page.offsetY) / 12700.0;
      }
    }

    return margin;
  }

  private double clampMargin(PictureObject shape, double margin, double currentMargin, boolean horizontal) {

    int maxSize = 1;
    if (shape.hasPage()) {
      PictureData page = shape.getPage();
      maxSize = (int) (horizontal ? page.offsetX : page.offsetY);
    } else {
      // Without a page readMargin left the fraction unscaled, and there is no size to bound it by.
      return margin;
    }

    // Returns the smaller of the rescaled margin and the room left beside the current margin.
    // Example: margin 1.0, size 127000 and current 0.2 give min(0.1, 0.64 - 0.2) = 0.1.
    return Math.min(margin * 12700.0 / maxSize, (maxSize - 45720) / (double) maxSize - currentMargin);
  }
}
