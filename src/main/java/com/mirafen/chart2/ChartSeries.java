package com.mirafen.chart2;

import com.mirafen.chart.CellEditState;
import com.mirafen.chart.ChartContext;
import com.mirafen.chart.GridView;
import com.mirafen.chart.plot.geometry.BarShape;
import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.Outline;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.textlayout.Paint;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.SizeProvider;

/**
 * A series of a 3-D bar group: the shapes of its points are laid out against the axes of the
 * group (drawSeries, or render for a series drawn as one shape) and handed to the group, which
 * paints them in depth order. A series whose shape is not one per point (a ribbon) resolves a
 * hit on its shape with hitTestAxis.
 */
abstract class ChartSeries extends ChartItem {

  ChartSeries(GridView view) {
    super(view);
  }

  /** Brings the shapes in step with the points and lays them out. */
  @Override
  public void refreshLayout(Projector projector) {
    sync();
    super.refreshLayout(projector);
  }

  /** A shape for each point, each in the format of its point. */
  void sync() {
    resizeEntries();
    updateEntries();
  }

  /** Lays the series out. */
  @Override
  public void render(Projector projector) {
    drawSeries(projector);
  }

  /** Lays out the shape of each point and hands it to the group. */
  public void drawSeries(Projector projector) {
    for (int i = 0; i < entryCount(); i++) {
      getLayer().addItem(entryAt(i));
    }
  }

  /** The shape of point i. */
  BarShape getShape(int i) {
    return (BarShape) entryAt(i);
  }

  int getShapeCount() {
    return entryCount();
  }

  /** The outline of shape i on the screen. */
  Outline getOutline(int i) {
    return null;
  }

  /** The context of item i as a hit finds it. */
  ChartContext getContext(int i) {
    return contextAt(i);
  }

  /** The context of the label of item i. */
  ChartContext getLabelContext(int i) {
    return contextAt(i);
  }

  /** The number of items a hit on the shape of the series may find. */
  int getHitCount() {
    return getItemCount();
  }

  /** The last item that has a shape. */
  public int getLastIndex() {
    return getItemCount() - 1;
  }

  /** Each point has a shape of its own (else the series is one shape, see hitTestAxis). */
  public boolean isPointBased() {
    return true;
  }

  /** Finds the items of a shape of the series hit at the origin of the state. */
  void hitTestAxis(CellEditState state, int axis) {
    hitTestAt(state, axis);
  }

  /** Whether the bars of the series run sideways. */
  boolean isHorizontal() {
    return !getLayer().reversed;
  }

  /**
   * The direction the plot is turned to, in degrees from -180 to 180: negative when its left
   * side is seen.
   */
  int getDirection() {
    float r = getLayer().getPipeline().getRotation() % 360;
    if (r > 180) {
      r -= 360;
    } else if (r < -180) {
      r += 360;
    }
    return Math.round(r);
  }

  /** The depth row of the series in the group. */
  int getStackHeight() {
    return getIndex();
  }

  /** The paint of the label of item i (its key in a legend). */
  public Paint getLabelAt(int i) {
    return null;
  }

  /** Sets the paint of each item on the canvas in turn. */
  public void drawAllItems(SizeProvider canvas) {
    for (int i = 0; i < getItemCount(); i++) {
      drawItem(canvas, i);
    }
  }

  /** Sets the paint of item i on the canvas. */
  public void drawItem(SizeProvider canvas, int i) {
    Paint paint = getLabelAt(i);
    if (paint != null) {
      CellEditState.drawPaint(canvas, paint);
    }
  }

  /** The screen region of shape i. */
  @Override
  public Region getItemBounds(int i) {
    BarShape shape = i < entryCount() && entryAt(i) instanceof BarShape ? getShape(i) : null;
    if (shape == null) {
      return null;
    }
    Region r = new Region();
    java.awt.Rectangle b = new java.awt.Polygon(shape.getStyleA().getXPoints(), shape.getStyleA().getYPoints(), 4)
        .getBounds();
    r.set(b.x, b.y, b.width, b.height);
    return r;
  }

  /** A shape of a series that is one shape takes the hit for the items it covers. */
  @Override
  boolean tryHit(CellEditState cellEditState, Drawable ith) {
    if (!isPointBased()) {
      for (int i = 0; i < entryCount(); i++) {
        if (entryAt(i) == ith) {
          hitTestAxis(cellEditState, i);
          return true;
        }
      }
    }
    return super.tryHit(cellEditState, ith);
  }
}
