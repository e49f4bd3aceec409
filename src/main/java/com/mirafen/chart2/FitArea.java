package com.mirafen.chart2;

import com.mirafen.textlayout.ClipRect;

/**
 * How a 3-D layer fits its items into the view (see ChartLayer.fitToView): the steps, in pixels,
 * by which the area is shrunk on each side until the items fit, and the rectangles lent for the
 * time of a fit. Every acquireRect is paired with a releaseRect.
 */
class FitArea {
  static int stepX = 2;
  static int stepY = 2;
  private static final java.util.ArrayList<ClipRect> pool = new java.util.ArrayList<ClipRect>();
  private static int inUse;

  static synchronized ClipRect acquireRect() {
    if (inUse >= pool.size()) {
      pool.add(new ClipRect());
    }
    ClipRect r = pool.get(inUse++);
    r.set(0, 0, 0, 0);
    return r;
  }

  static synchronized void releaseRect() {
    if (inUse > 0) {
      inUse--;
    }
  }
}
