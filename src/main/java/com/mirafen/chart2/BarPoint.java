package com.mirafen.chart2;

import com.mirafen.chart.ChartContext;
import com.mirafen.chart.ChartItem;
import com.mirafen.chart.GridView;
import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;

public class BarPoint extends ChartItem implements Drawable {
  private float value;

  public BarPoint(GridView view, ChartContext context) {
    super(view, context);
  }

  @Override
  public Drawable createSegment() {
    return new ChartPainter(this);
  }

  public void setValue(Projector projector, float x, float y, float z) {
    // The stored value is the projected depth of the point, which the group uses to sort
    // drawables.
    value = projector.depthOf(x, y, z);
  }

  /**
   * This paints only when the owning layer is not visible; drawIfHidden covers the opposite case.
   */
  public void drawUnlessHidden(Projector projector) {
    if (!isOwnerVisible()) {
      super.paint(projector.getSize());
    }
  }

  public void drawIfHidden(Projector projector) {
    if (isOwnerVisible()) {
      super.paint(projector.getSize());
    }
  }

  public float getValue() {
    return value;
  }

  public void drawAt(Projector projector, float x, float y, float z) {
    Point3D out = projector.project(x, y, z);
    // The projected coordinates are truncated to int pixels, not rounded.
    super.paintAt(projector.getSize(), (int)out.x, (int)out.y);
  }

  void assignValue(float value) {
    this.value = value;
  }

  ChartPainter getPointGroup() {
    return (ChartPainter)painter;
  }
  
  ChartLayer getOwnerSeries() {
    return (ChartLayer)getView().getLayer();
  }

  boolean isOwnerVisible() {
    return getOwnerSeries().visible;
  }
}
