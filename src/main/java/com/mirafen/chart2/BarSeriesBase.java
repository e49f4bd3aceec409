/*
 * Shared logic for the bar series of a BarGroup. It reaches the group's three sets and maps the
 * series kind to a face style or paint. It also computes the depth band a bar occupies and places
 * labels together with a depth value.
 */
package com.mirafen.chart2;

import com.mirafen.chart.Block;
import com.mirafen.chart.CellMetrics;
import com.mirafen.chart.GridView;
import com.mirafen.chart.plot.geometry.BarShape;
import com.mirafen.chart.plot.geometry.BarStyle;
import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.textlayout.Paint;

abstract class BarSeriesBase extends ChartSeries {
  BarSeriesBase(GridView view) {
    super(view);
  }

  BarGroup getGroup() {
    return (BarGroup)getLayer();
  }

  Paint getCapAt(BarShape shape, int shadowTol, int markerTol) {
    int direction = getDirection();
    // Example with tolerances -15 and 15: direction -20 gives the start paint if the left style is
    // active, 20 gives the end paint if the right style is, and 0 gives null.
    if (direction < shadowTol) {
      if (shape.getLeft().isActive()) {
        return shape.startPaint(true);
      }
    } else if (direction > markerTol) {
      if (shape.getRight().isActive()) {
        return shape.endPaint(true);
      }
    }
    return null;
  }

  BarStyle getStyleFor(BarShape shape) {
    switch (getKind(false)) {
      case 2:
        return shape.getStyleB();
      case 3:
        return shape.getStyleC();
      case 4:
        return shape.getStyleA();
      default:
        return shape.getStyleD();
    }
  }

  Paint getFlippedStyle(BarShape shape) {
    switch (getKind(false)) {
      case 2:
        return shape.shadowPaint(true);
      case 3:
        return shape.highlightPaint(true);
      case 4:
        return shape.borderPaint(true);
      default:
        return shape.bodyPaint(true);
    }
  }

  BarSet getMainBar() {
    return getGroup().mainBarsFor(chart);
  }

  BarSet getShadowBar() {
    return getGroup().shadowBarsFor(chart);
  }

  BarSet getOverlayBar() {
    return getGroup().overlayBarsFor(chart);
  }

  void computeBounds(Point3D out) {
    CellMetrics metrics = getMetrics();
    Block block = getSettings();
    BarGroup group = getGroup();
    BarSet overlays = getOverlayBar();
    // Centered layouts use the overlay set's full length at slot 0, the others the size at the
    // stack-height slot. The bar takes extent / (1 + zoom%), centered in that extent: extent 1 and
    // zoom 100 give thickness 0.5 and offset 0.25, so pos 3 becomes 2.75 and top 2.25 when not
    // reversed.
    boolean centered = group.autoScale || block.isActive();
    int slot = centered ? 0 : getStackHeight();
    float extent = centered ? overlays.getLength() : overlays.sizeAt((double) slot);
    float pos = overlays.positionAt((double) slot);
    float thickness = extent / (1 + metrics.getZoomPercent() / 100f);
    float offset = (extent - thickness) / 2f;
    if (overlays.reversed) {
      pos = pos + offset + thickness;
    } else {
      pos = pos - offset;
    }
    float top = pos - thickness;
    // Only x and y are written; z keeps whatever the caller left in it.
    out.x = pos;
    out.y = top;
  }

  boolean drawAt(Projector projector, Point3D bounds, float gap, float width, int position) {
    BarPoint point = pointAt(position);
    if (point.hasContent()) {
      float depth;
      if (isHorizontal()) {
        float a = bounds.x;
        float b = bounds.y;
        // Horizontal labels sit at whichever bound has the smaller depth, with b chosen on a tie.
        depth = projector.depthOf(gap, width, a) >= projector.depthOf(gap, width, b)
          ? b
          : a;
      } else {
        depth = bounds.x;
      }
      point.drawAt(projector, gap, width, depth);
      return true;
    }
    return false;
  }

  void updateTransparency(com.mirafen.chart.plot.geometry.ItemShape shape, boolean seeded) {
    if (seeded) {
      BarGroup group = getGroup();
      // The largest float below the shape's position, so each label's value is strictly less than
      // the shape's.
      float pos = Math.nextAfter(shape.getPosition(), Double.NEGATIVE_INFINITY);
      for (int i = 0; i < getItemCount(); i++) {
        BarPoint point = pointAt(i);
        if (point.hasContent()) {
          point.assignValue(pos);
          group.addItem((Drawable) point);
        }
      }
    }
  }
}
