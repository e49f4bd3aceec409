/*
 * Renders one bar series. It accepts borders of style 0 or 4 whose separation matches its shapes.
 * For each point, drawSeries builds a box from the group's main and shadow sets, pushes the box
 * into the shape, adds the shape to the group and places the point's label on a chosen face.
 * drawItem picks a cap, body or kind-specific paint for each point.
 */
package com.mirafen.chart2;

import com.mirafen.chart.Block;
import com.mirafen.chart.Bounds;
import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.CellEditState;
import com.mirafen.chart.ChartContext;
import com.mirafen.chart.ChartSeriesSettings;
import com.mirafen.chart.GridView;
import com.mirafen.chart.SeriesRange;
import com.mirafen.chart.plot.geometry.BarShape;
import com.mirafen.chart.plot.geometry.BarStyle;
import com.mirafen.chart.plot.geometry.CompositeBarShape;
import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.SingleBarShape;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.Paint;

class BarRenderer extends BarSeriesBase {
  BarRenderer(GridView view) {
    super(view);
  }

  @Override
  public boolean accepts(CellBorderInfo border) {
    short style = border.getStyle();
    if (style == 4
      || style == 0) {
      // With no points yet, any style 0 or 4 border fits. Otherwise the first shape must be
      // composite (kind 2) for a separated border and single (kind 1) for any other, matching
      // createShape.
      return getPointCount() == 0
        ? true
        : getShape(0).getShapeKind()
        == (border.isSeparated() ? 2 : 1);
    } else {
      return false;
    }
  }

  @Override
  public ChartContext createItem() {
    return new ChartSeriesSettings(this);
  }

  @Override
  public Paint getLabelAt(int position) {
    return getShape(position).bodyPaint(true);
  }

  @Override
  public void drawSeries(Projector projector) {
    BarGroup group = getGroup();
    BarSet main = getMainBar();
    BarSet shadow = getShadowBar();
    Block block = getSettings();
    SeriesRange range = getLayoutInfo();
    boolean mainReversed = main.reversed;
    boolean centered = group.autoScale;
    boolean stacked = block.isActive();
    boolean horizontal = group.reversed;
    boolean groupStacked = getModel().isStacked();
    // Centered layouts split each category into count cells and put this series in its stack slot;
    // otherwise the series takes the single cell.
    int count = centered ? block.getVisibleCount() : 1;
    int slot = centered ? chart.getStackIndex() : 0;
    float visible = block.getGap() / 100f;
    float overlap = chart.getGapRatio() / 100f;
    int borderWidth = chart.getMinBorderWidth();
    // near and far are copied out of the shared point before the loop, because drawPoint
    // overwrites it.
    Point3D center = group.getDrawBounds();
    computeBounds(center);
    float near = center.x;
    float far = center.y;
    for (int i = 0; i < getItemCount(); i++) {
      Bounds bounds = range.boundsAt(i);
      double from = bounds.getCategory();
      double to = bounds.getTo();
      float shadowStart = shadow.toPosition(bounds.getLow(), false);
      float shadowEnd = shadow.toPosition(to, false);
      float crossFrom = Math.min(shadowStart, shadowEnd);
      float crossTo = Math.max(shadowStart, shadowEnd);
      // A range that runs backwards flags the point inverted and swaps which end gets the overlap
      // factor.
      boolean carryOver = shadowStart > shadowEnd;
      getPointAt(i).inverted = carryOver;
      float x0;
      float x1;
      float y0;
      float y1;
      // A stacked model gives the bar zero width on the category axis, at the category's position.
      if (groupStacked) {
        float bandCenter = main.toPosition(from, false);
        if (horizontal) {
          x0 = bandCenter;
          x1 = bandCenter;
          y0 = crossFrom;
          y1 = crossTo;
        } else {
          y0 = bandCenter;
          y1 = bandCenter;
          x0 = crossFrom;
          x1 = crossTo;
        }
      } else {
        float centerPos = main.positionAt(from);
        float clusterSize = main.sizeAt(from);
        // Example: cluster 1.0, count 3 and gap 0.5 give cell 1/3.5 ≈ 0.286 and offset ≈ 0.071
        // plus slot × 0.286. Slot 1 therefore starts ≈ 0.357 from the center, or that far plus one
        // cell before it when reversed.
        float cell = clusterSize / (count + visible);
        float offset = (clusterSize - cell * count) / 2f + slot * cell;
        float bandStart = mainReversed ? centerPos - offset - cell : centerPos + offset;
        if (horizontal) {
          x0 = bandStart;
          x1 = x0 + cell;
          y0 = crossFrom;
          y1 = crossTo;
        } else {
          y0 = bandStart;
          y1 = y0 + cell;
          x0 = crossFrom;
          x1 = crossTo;
        }
      }
      BarShape shape = getShape(i);
      // The shape border is the minimum plus 2; the left and right styles get the minimum itself.
      shape.setBorderWidth(borderWidth + 2);
      shape.getLeft().setSize(borderWidth);
      shape.getRight().setSize(borderWidth);
      shape.updateGeometry(
        projector,
        x0,
        x1,
        y0,
        y1,
        far,
        near,
        carryOver ? 1f : overlap,
        carryOver ? overlap : 1f,
        horizontal,
        false,
        false);
      shape.applyKind(projector, (short)0);
      group.addItem(shape);
      drawPoint(projector, i, carryOver, stacked, centered, horizontal);
    }
  }

  @Override
  BarShape createShape() {
    return chart.isSeparated()
      ? new CompositeBarShape()
      : new SingleBarShape();
  }

  ChartSeriesSettings getPointAt(int i) {
    return (ChartSeriesSettings)itemAt(i);
  }

  /**
   * A composite shape is represented by its primary part.
   */
  private SingleBarShape getShapeAt(int i) {
    BarShape shape = getShape(i);
    return shape.getShapeKind() == 2
      ? ((CompositeBarShape)shape).getPrimary()
      : (SingleBarShape)shape;
  }

  private void drawPoint(
    Projector projector,
    int position,
    boolean carryOver,
    boolean stacked,
    boolean centered,
    boolean horizontal) {
    BarPoint point = pointAt(position);
    if (point.hasContent()) {
      SingleBarShape shape = getShapeAt(position);
      BarStyle front;
      BarStyle side;
      // The front face carries the label and the side face gives its depth. In a horizontal series
      // that is not stacked, the front follows direction and inversion.
      if (isHorizontal()) {
        if (stacked) {
          front = getStyleFor(shape);
          side = front;
        } else {
          if (getDirection() < 0) {
            front = carryOver ? shape.getRight() : shape.getLeft();
          } else {
            front = carryOver ? shape.getLeft() : shape.getRight();
          }
          side = getStyleFor(shape);
        }
      } else {
        if (centered) {
          if (horizontal) {
            front = carryOver ? shape.getLeft() : shape.getRight();
          } else {
            front = carryOver ? shape.getStyleA() : shape.getStyleB();
          }
          side = shape.getStyleD();
        } else {
          front = shape.getStyleD();
          side = front;
        }
      }
      BarGroup group = getGroup();
      // Reuses the group's shared point, filled from the front style to draw the label and then
      // from the side style to set the depth value.
      Point3D out = group.getDrawBounds();
      front.applyTo(out);
      point.drawAt(projector, out.x, out.y, out.z);
      side.applyTo(out);
      point.setValue(projector, out.x, out.y, out.z);
      group.addItem((Drawable) point);
    }
  }

  @Override
  public void drawAllItems(SizeProvider canvas) {
    int count = getPointCount();
    // Counts down, so the last point is drawn first and index 0 last.
    for (; --count >= 0; ) {
      drawItem(canvas, count);
    }
  }

  @Override
  public void drawItem(SizeProvider canvas, int position) {
    Paint paint = null;
    BarShape shape = getShape(position);
    // Horizontal series prefer a cap paint for directions beyond ±15. Failing that, composite
    // shapes use the body paint and the others the kind's flipped paint.
    if (isHorizontal()) {
      paint = getCapAt(shape, -15, 15);
      if (paint == null) {
        if (shape.getShapeKind() == 2) {
          paint = shape.bodyPaint(true);
        } else {
          paint = getFlippedStyle(shape);
        }
      }
    } else {
      paint = shape.bodyPaint(true);
    }
    CellEditState.drawPaint(canvas, paint);
  }
}
