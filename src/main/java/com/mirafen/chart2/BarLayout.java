package com.mirafen.chart2;

import com.mirafen.chart.plot.geometry.Point3D;

/**
 * The points of a series drawn as a ribbon (a 3-D line): reset makes room for the points,
 * getPoint is where the series puts the depth of the ribbon (x its near edge, y its far edge),
 * setPoint places each point (its position along the categories and along the values) and
 * finish makes the near and the far edge of the ribbon.
 */
class BarLayout {
  private final Point3D depth = new Point3D();
  private float[] xs = new float[0];
  private float[] ys = new float[0];
  private int count;
  private Point3D[] start = new Point3D[0];
  private Point3D[] end = new Point3D[0];

  /** Makes room for count points; with keep the points set before are kept. */
  void reset(int count, boolean keep) {
    if (xs.length < count) {
      float[] nx = new float[count];
      float[] ny = new float[count];
      if (keep) {
        System.arraycopy(xs, 0, nx, 0, this.count);
        System.arraycopy(ys, 0, ny, 0, this.count);
      }
      xs = nx;
      ys = ny;
    }
    this.count = count;
  }

  /** The depth of the ribbon: x the near edge, y the far edge. */
  Point3D getPoint() {
    return depth;
  }

  void setPoint(int i, float x, float y) {
    xs[i] = x;
    ys[i] = y;
  }

  /**
   * Makes the edges of the ribbon from the points; with closed the ribbon returns to its first
   * point.
   */
  void finish(boolean closed) {
    int n = closed && count > 0 ? count + 1 : count;
    start = new Point3D[n];
    end = new Point3D[n];
    for (int i = 0; i < n; i++) {
      int k = i % Math.max(count, 1);
      start[i] = new Point3D(xs[k], ys[k], depth.x);
      end[i] = new Point3D(xs[k], ys[k], depth.y);
    }
  }

  /** The near edge of the ribbon. */
  Point3D[] getStart() {
    return start;
  }

  /** The far edge of the ribbon. */
  Point3D[] getEnd() {
    return end;
  }

  int getCount() {
    return count;
  }
}
