/*
 * Connects one drawing target of a SheetView to an ObjectPainter that holds the drawing's cells,
 * caching the target's content rectangle and owning a transform that the paint calls reuse.
 * getTarget returns the custom DrawingView when one was given, otherwise the sheet's target at
 * this index. Region repaints read the clipper field, so setClipper must run before relocate. Each
 * paint method sets the shared transform only for its own call and resets it to identity
 * afterwards.
 */
package com.mirafen.drawing;

import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;

public class DrawObjectView implements PositionCodes, HitTestable {

  public SheetView sheet;
  public int index;

  /**
   * Refilled from the target's content rectangle only while dirty is true; getBounds returns this
   * same instance.
   */
  private Rect bounds = new Rect();

  Rect cellBounds = new Rect();

  DrawHandler clipper;

  ObjectPainter objectPainter;
  com.mirafen.textlayout.Transform graphics;
  DrawingView customTarget;
  /**
   * Starts true so the first getBounds reads the target; markDirty forces the next read.
   */
  boolean dirty = true;

  DrawObjectView(SheetView view, int index) {
    this.graphics = view.getRenderer().createTransform();
    this.sheet = view;
    this.index = index;
    this.objectPainter = new ObjectPainter();
    this.objectPainter.init(sheet.model.getDrawing().getCells(), false, this, null);
  }

  DrawObjectView(SheetView view, DrawingView custom) {
    // Index 3 is used by getTarget only when custom is null.
    this(view, 3);
    this.customTarget = custom;
  }

  void updateBounds() {
    if (dirty) {
      getTarget().getContentRect(bounds);
      dirty = false;
    }
  }

  void clearCache() {
    objectPainter.prepare();
  }

  public DrawingView getTarget() {
    if (customTarget != null) {
      return customTarget;
    }
    return sheet.getTarget(index);
  }

  public ShapeView getFirstObject() {
    return objectPainter.getFirst();
  }

  public Rect getBounds() {
    updateBounds();
    return bounds;
  }

  void setClipper(DrawHandler clipper) {
    this.clipper = clipper;
  }

  void clearClipper() {
    this.clipper = null;
  }

  void markDirty() {
    dirty = true;
  }

  void endDraw() {
    objectPainter.endDraw();
  }

  void reset() {
    endDraw();
    finish();
  }

  void finish() {
    objectPainter.finish();
  }

  void refresh() {
    endDraw();
  }

  void invalidate() {
    objectPainter.invalidate();
  }

  public boolean containsPoint(int x, int y) {
    return getTarget().containsPoint(x, y);
  }

  void relocate(int left, int top, int right, int bottom) {
    objectPainter.paintRegion(left, top, right, bottom);
  }

  void paintRange(DrawHandler handler, Point2 handleTopLeft, Point2 handleBottomRight, short rowHeader, short columnHeader, boolean interval, boolean allowSwap) {
    int x1 = handleTopLeft.x;
    int y1 = handleTopLeft.y;

    int x2 = handleBottomRight.x;
    int y2 = handleBottomRight.y;

    // Example: handles (10,50) and (40,20) flip only Y, giving left 10, top 20, width 30, height
    // 30. With allowSwap the transform mirrors the drawing because exactly one axis is flipped.
    // When both axes flip, only the normalized box is drawn.
    boolean flipX = x1 > x2;
    boolean flipY = y1 > y2;

    int left = Math.min(x1, x2);
    int top = Math.min(y1, y2);

    int right = Math.max(x1, x2);
    int bottom = Math.max(y1, y2);

    int width = right - left, height = bottom - top;

    boolean swapped = allowSwap && flipX != flipY;
    if (swapped) {
      ShapeView.applyTransform(graphics, left, top, width, height, flipX, flipY, 0);
    }

    sheet.getHandler(rowHeader, columnHeader).drawWithTransform(handler, left, top, width, height, rowHeader, columnHeader, interval, graphics);

    // Resetting stops the mirror from leaking into later draws that share graphics.
    if (swapped) {
      graphics.setToIdentity();
    }
  }

  void paintObject(DrawHandler handler, ShapeView object, Point2 topRightHandle) {
    objectPainter.paintObjectBounds(handler, object, topRightHandle);
  }

  void paintObjectPolygon(DrawHandler handler, ShapeView object, short state, double[] polygon) {
    objectPainter.paintObjectPoly(handler, object, state, polygon);
  }

  void paintObjectAngle(DrawHandler handler, ShapeView object, double angle) {
    objectPainter.paintObjectRotated(handler, object, angle);
  }

  public Object lookup(Object o) {
    return objectPainter.lookup(o);
  }
}
