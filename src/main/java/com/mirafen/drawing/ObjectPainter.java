/*
 * Paints the drawing's shapes for a DrawObjectView. The single-shape helpers set the shared
 * transform, draw, then reset it to identity. paintRegion repaints every shape whose drag
 * rectangle meets a region, in up to three ordered passes.
 */
package com.mirafen.drawing;

import com.mirafen.textlayout.Point2;

public class ObjectPainter extends GroupNode {

  @Override
  public void init(FormattedCell cache, boolean active, DrawObjectView view, GroupNode parent) {
    super.init(cache, active, view, parent);
  }

  void paintObjectBounds(DrawHandler handler, ShapeView object, Point2 topRightHandle) {
    object.applyTransformAt(getGraphics(), topRightHandle);
    object.paintOutline(handler, topRightHandle, getGraphics());
    getGraphics().setToIdentity();
  }

  void paintObjectPoly(DrawHandler handler, ShapeView object, short state, double[] polygon) {
    // The handle is (rotateCw(state) + 3) % 8 + 1, which lies in 1 to 8 for a non-negative result;
    // e.g. rotateCw 5 gives 8 % 8 + 1 = 1.
    object.paintRotated(handler, state, polygon, object.getHandles()[(object.rotateCw(state) + 3) % 8 + 1]);
  }

  void paintObjectRotated(DrawHandler handler, ShapeView object, double angle) {
    // The angle is snapped before the transform is built from the shape's rectangle and this
    // painter's own flip flags.
    angle = object.snapAngle(angle, true);
    applyTransform(getGraphics(), object.getRect().left, object.getRect().top, object.getRect().getWidth(), object.getRect().getHeight(), isFlipX(), isFlipY(), angle);
    object.paintSimple(handler, angle, getGraphics());
    getGraphics().setToIdentity();
  }

  void paintRegion(int x, int y, int width, int height) {
    prepare();

    DrawHandler normal = getView().clipper;
    int zValue = 0;

    // The handler runs in mode 1 for the repaint, and its previous mode is restored at the end.
    short handlerIndex = normal.setMode((short) 1);

    // Pass 0 draws movable shapes and runs only when hasDeferred is set. Pass 1 draws shapes that
    // are neither movable nor rotatable. Pass 2 draws rotatable shapes and runs only when
    // hasPendingLayout is set. With neither flag only pass 1 runs, and a shape that is both
    // movable and rotatable is drawn in passes 0 and 2.
    for (int pass = hasDeferred ? 0 : 1; pass < (hasPendingLayout ? 3 : 2); pass++) {
      for (ShapeView draw = getFirst(); draw != null; draw = draw.getNext()) {

        if (zValue == 0) {
          // Only need to do this on the first pass
          draw.groupFlag = draw.getDragRect().intersects(x,y, x+width, y+height);
        }

        if (!draw.groupFlag) {
          continue;
        }

        boolean visible;
        if (pass == 1) {
          visible = !draw.isMovable() && !draw.isRotatable();
        } else if (pass == 0) {
          visible = draw.isMovable();
        } else {
          visible = draw.isRotatable();
        }

        if (!visible) {
          continue;
        }

        draw.getCache().render(normal, draw);
      }
      zValue++;
    }

    normal.setMode(handlerIndex);
  }

  @Override
  protected boolean handleLink(FormattedCell object) {
    return getView().getTarget().isAnchorVisible(object.getHyperlink(), 24, 0.0);
  }
}
