package com.mirafen.chart2;

import com.mirafen.chart.ChartContext;
import com.mirafen.chart.ChartItem;
import com.mirafen.chart.GridView;
import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;

public class BarPoint extends ChartItem implements Drawable {
  private float value;
  /** The drawable of the point's group of the label (see getPointGroup); a hit on it is a hit on the label. */
  Drawable labelShape;

  public BarPoint(GridView view, ChartContext context) {
    super(view, context);
    painter = labelShape = createSegment();
  }

  /** The series the point belongs to. */
  com.mirafen.chart2.ChartItem getOwnerItem() {
    return (com.mirafen.chart2.ChartItem) getGroup();
  }

  /** The label is shown and has a text. */
  @Override
  public boolean hasContent() {
    String text = getText();
    return isVisible() && text != null && text.length() > 0;
  }

  /** The label was laid out with the series and is drawn. */
  boolean isDrawn() {
    return hasContent();
  }

  boolean hasPointGroup() {
    return painter != null;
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
    return getOwnerItem().getLayer();
  }

  boolean isOwnerVisible() {
    return getOwnerSeries().visible;
  }
}
