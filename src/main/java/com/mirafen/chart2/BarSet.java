package com.mirafen.chart2;

import com.mirafen.chart.Axis;
import com.mirafen.chart.AxisLayout;
import com.mirafen.chart.CellEditState;
import com.mirafen.chart.ChartContext2;
import com.mirafen.chart.GridView;
import com.mirafen.chart.PageHost;
import com.mirafen.chart.plot.geometry.BarEdges;
import com.mirafen.chart.plot.geometry.BarStyle;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.SizeProvider;

/**
 * An axis of a 3-D plot: where the values, categories or series of its axis lie along one
 * direction of the plot box, the line of the axis, its grid lines and its labels (entries, the
 * band of labels in the view). The subclasses say along which direction the axis runs and how
 * its values map: CategoryLayer for values, LinearLayer for series along the depth and
 * BarEndRenderer for categories. Positions are coordinates of the plot space between getStart
 * and getEnd.
 */
abstract class BarSet extends Axis implements PageHost {
  final BarGroup group;
  /** The axis of the model. */
  ChartContext2 chart;
  /** The same axis as its counts, values and range are read. */
  ChartContext2 data;
  /** The labels of the axis. */
  AxisLayout entries;
  /** The series are stacked along the axis (one row of depth). */
  boolean stacked;
  boolean visible = true;
  boolean active = true;
  /** Values lie in the middle of their category. */
  boolean centered;
  boolean hidden;
  /** The axis is drawn. */
  boolean enabled = true;
  /** The ends of the axis line are marked. */
  boolean startCap;
  boolean endCap;
  /** The scale starts, and the other axis crosses it, below zero. */
  boolean negativeStart;
  boolean negativeCross;
  private final BarEdges edges = new BarEdges();
  private boolean laidOut;

  BarSet(BarGroup group) {
    super(null);
    this.group = group;
    this.view = group.view;
    entries = createLayout();
  }

  // ------------------------------------------------------------------ what the subclasses say

  /** Whether the set is the one for axes of the given kind (the bar shape code of the axis). */
  abstract boolean accepts(short kind);

  abstract AxisLayout createLayout();

  abstract boolean isVisible();

  /** Positions follow the values continuously (dates), not category by category. */
  abstract boolean isContinuous();

  /** Puts the coordinate of the axis' direction of the point to offset. */
  abstract void setCoordinate(Point3D point, float offset);

  abstract void adjustScale(boolean useCatAxisMin);

  /** The corner of a face of a shape that a label of the axis is anchored at. */
  abstract Point3D anchorOf(BarStyle model, boolean first);

  /** The size of the step at value v (a category or a series). */
  abstract float sizeAt(double v);

  abstract float getStart();

  abstract float getEnd();

  /** Where value (category, series) v starts. */
  abstract float positionAt(double v);

  /** Where the other axes cross this one. */
  abstract float getOrigin();

  /** Where value v lies. */
  abstract float toPosition(double v, boolean end);

  abstract float positionOf(int index, boolean top);

  abstract float centerPosition(double value);

  /** Where item index lies, between it and the item offset further on. */
  float positionAt(int index, int offset) {
    return positionOf(index, true);
  }

  /** A pass of the kind of axis after its edge is placed (the value and series axes add nothing). */
  void layoutAxis(Projector p) {
  }

  /** Places the line of the axis on its edge of the box; the labels stand beside it. */
  void placeEdges(Projector p) {
    Point3D start = getStartPoint();
    Point3D end = getEndPoint();
    Point3D first = edges.getFirst();
    Point3D second = edges.getSecond();
    // the axis runs along the front bottom edge of the box (the right edge for the depth)
    first.set(start.x, start.y, end.z);
    second.set(start.x, start.y, end.z);
    if (vertical) {
      first.x = second.x = start.x;
    }
    setCoordinate(first, getStart());
    setCoordinate(second, getEnd());
    if (first.z != second.z) {
      first.x = second.x = end.x;
    }
  }

  /** Where the labels stand: 0 none, 1 low, 2 high, 3 next to the axis. */
  short getPlacement() {
    return chart == null ? 3 : chart.majorTicks.labelPosition;
  }

  boolean isShown() {
    return isVisible();
  }

  boolean isActive() {
    return active;
  }

  void updateFlags(boolean visible) {
    enabled = visible;
  }

  // ------------------------------------------------------------------ the axis

  /** Binds the set to the main axis of the group (categories): series are stacked along it. */
  void bindContext(ChartContext2 context) {
    bindItem(context);
    stacked = group.getBlock() != null && group.getBlock().isStacked();
  }

  /** Binds the set to an axis of the model. */
  void bindItem(ChartContext2 item) {
    chart = data = item;
    entries.release(null);
    laidOut = false;
  }

  /** Reads the state of the axis again: its direction, whether it is shown and its scale. */
  void refreshState() {
    if (chart == null) {
      return;
    }
    if (chart.isValueAxis()) {
      vertical = group.reversed;
      // the value scale follows the data of the group
      chart.axisObject.prepare();
      chart.axisObject.setItemCount(10);
      reversed = chart.getValueOptions().reversed;
    } else {
      vertical = chart.isCategoryAxis() && !group.reversed;
      reversed = false;
      // the points of lines and areas stand in the middle of their category when the axis
      // crosses between categories
      centered = chart.isCategoryAxis() && chart.getCategoryOptions().betweenCategories;
    }
    visible = chart.isEnabled();
    active = chart.isLineVisible();
    hidden = !visible;
    adjustScale(true);
    updateFlags(isShown());
    entries.release(null);
    laidOut = false;
  }

  float getLength() {
    return Math.abs(getEnd() - getStart());
  }

  Point3D getStartPoint() {
    return group.getStartPoint();
  }

  Point3D getEndPoint() {
    return group.getEndPoint();
  }

  boolean isAutoRange() {
    return data.isAutoRange();
  }

  boolean isFixed() {
    return data.isFrozen();
  }

  double getMinimum() {
    return data.getMinimum();
  }

  /** The kind of the faces of the group seen first (see ChartLayer.getKind). */
  short getCapKind(boolean first) {
    return group.getKind(first);
  }

  /** The line of the axis. */
  BarEdges getEdges() {
    return edges;
  }

  /** The side of the labels: -1 without labels, 0 low, 1 high, 2 next to the axis. */
  int getOrder() {
    return getPlacement() - 1;
  }

  /** The labels stand at the low end. */
  boolean hasStart() {
    return getPlacement() == 1;
  }

  /** The line of the axis is drawn. */
  boolean hasEnd() {
    return chart != null && chart.isLineVisible();
  }

  // ------------------------------------------------------------------ layout

  /** The view of the plot changed: the labels are placed again. */
  void updateBounds(ClipRect region) {
    entries.release(null);
  }

  /** Measures the labels before the plot is laid out. */
  void prepare(SizeProvider size) {
    if (isShown() && getPlacement() != 0) {
      entries.measure(size);
    } else {
      entries.release(size);
    }
  }

  /**
   * Makes room in region for the labels of the axis: region (the plot of the group when it is
   * still empty) gives up the band of the labels at the side they are on, left of a vertical
   * axis, below another.
   */
  void layoutRect(SizeProvider size, Region region) {
    if (region.isEmpty()) {
      region.set(group);
    }
    if (laidOut && isShown() && getPlacement() != 0 && entries.place(size) && entries.hasContent()) {
      int gap = view.gap;
      if (vertical) {
        int w = Math.min(entries.width + gap, region.width - 1);
        region.left += w;
        region.width -= w;
      } else {
        region.height -= Math.min(entries.height + gap, region.height - 1);
      }
    }
  }

  /** Lays the axis out with the projection of a layout pass. */
  void layoutPass(Projector projector, boolean unconstrained) {
    placeEdges(projector);
    layoutAxis(projector);
    laidOut = true;
    if (isShown() && getPlacement() != 0) {
      entries.place(projector.getSize());
    }
  }

  /** Measures and places the labels for good, after the plot is laid out. */
  void measure(SizeProvider size) {
    if (isShown() && getPlacement() != 0) {
      entries.measure(size);
      entries.place(size);
    } else {
      entries.release(size);
    }
  }

  /** Draws the line of the axis (in a paint pass). */
  void render(Projector projector) {
    if (projector.isPainting() && enabled && hasEnd()) {
      edges.setColor(new java.awt.Color(chart.lineFormat.getColor() & 0xffffff));
      edges.draw(projector);
    }
  }

  // ------------------------------------------------------------------ painting

  /** The hit test of the labels: a hit on the band selects the axis. */
  void paint(SizeProvider size, CellEditState state) {
    if (size == null && state != null && state.isHitTest() && entries.hasContent()
        && entries.contains(state.x, state.y)) {
      state.setResult(chart);
    }
  }

  /** With outline the line of the axis, else its major grid lines across the walls. */
  void paintBars(SizeProvider size, CellEditState state, boolean outline) {
    if (size == null || !laidOut || !isShown()) {
      return;
    }
    Projector projector = group.getProjector();
    if (outline) {
      render(projector);
      return;
    }
    if (!chart.majorGridlines.isVisible()) {
      return;
    }
    Point3D start = getStartPoint();
    Point3D end = getEndPoint();
    BarEdges line = new BarEdges();
    line.setColor(new java.awt.Color(chart.majorGridlines.lineFormat.getColor() & 0xffffff));
    java.util.List<Double> values = data.getValues();
    for (int i = 0; i < values.size(); i++) {
      double v = values.get(i);
      float p = chart.isValueAxis() ? toPosition(v, false) : positionAt(v);
      // across the back wall
      Point3D a = line.getFirst();
      Point3D b = line.getSecond();
      a.set(start.x, start.y, start.z);
      b.set(vertical ? end.x : start.x, vertical ? start.y : end.y, start.z);
      setCoordinate(a, p);
      setCoordinate(b, p);
      line.draw(projector);
      // and across the side wall
      a.set(start.x, start.y, start.z);
      b.set(start.x, start.y, end.z);
      if (!vertical) {
        b.y = start.y;
      }
      setCoordinate(a, p);
      setCoordinate(b, p);
      line.draw(projector);
    }
  }

  /** Draws the labels. */
  void paintLabels(SizeProvider size, CellEditState state) {
    if (size != null && laidOut && isShown() && getPlacement() != 0) {
      if (!entries.hasContent()) {
        entries.place(size);
      }
      entries.paint(size);
    }
  }

  /** Draws the title of the axis beside the end of its labels. */
  void paintTitles(SizeProvider size, CellEditState state) {
    if (size == null || !laidOut || chart == null || !isShown()) {
      return;
    }
    String text = chart.title.getText();
    if (text == null || text.length() == 0) {
      return;
    }
    Point2 at = new Point2();
    Point3D middle = new Point3D();
    middle.set(edges.getFirst());
    setCoordinate(middle, (getStart() + getEnd()) / 2);
    Point3D p = group.getProjector().project(middle.x, middle.y, middle.z);
    at.set(Math.round(p.x), Math.round(p.y));
    int w = size.stringWidth(text);
    int h = size.getFontHeight();
    if (vertical) {
      int left = entries.hasContent() ? entries.left : at.x;
      size.drawString(text, left - w - h / 2, at.y + size.getAscent() / 2);
    } else {
      int top = entries.hasContent() ? entries.top + entries.height : at.y;
      size.drawString(text, at.x - w / 2, top + h / 2 + size.getAscent());
    }
  }

  // ------------------------------------------------------------------ the labels (PageHost)

  public GridView getView() {
    return view;
  }

  public ChartContext2 getAxis() {
    return chart;
  }

  public int getLabelCount() {
    return data == null ? 0 : data.getValues().size();
  }

  public String getLabelText(int i) {
    return data.getLabelText(data.getValues().get(i));
  }

  public boolean getLabelAnchor(int i, Point2 out) {
    if (!laidOut) {
      return false;
    }
    double v = data.getValues().get(i);
    float p = chart.isValueAxis() ? toPosition(v, false) : centerPosition(v + 0.5);
    Point3D point = new Point3D();
    point.set(edges.getFirst());
    setCoordinate(point, p);
    Point3D s = group.getProjector().project(point.x, point.y, point.z);
    out.set(Math.round(s.x), Math.round(s.y));
    return true;
  }

  public boolean isVertical() {
    return vertical;
  }
}
