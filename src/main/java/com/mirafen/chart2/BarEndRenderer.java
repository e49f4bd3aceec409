/*
 * A bar set for cap kinds 0 and 2 that works on one axis of its bounds: y when vertical, x
 * otherwise. updateFlags sets the caps and the enabled flag from the group's cap state. render
 * pins both bar edges to the shadow set's origin on the cross axis. positionAt maps a value onto
 * the axis, counting from the start or, when reversed, back from the end.
 */
package com.mirafen.chart2;

import com.mirafen.chart.plot.geometry.BarEdges;
import com.mirafen.chart.plot.geometry.BarStyle;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;

class BarEndRenderer extends LinearLayer {
  BarEndRenderer(BarGroup group) {
    super(group);
  }

  @Override
  public boolean accepts(short capKind) {
    return capKind == 0 || capKind == 2;
  }

  @Override
  public boolean isActive() {
    return chart.isEnabled();
  }

  @Override
  void setCoordinate(Point3D end, float coordinate) {
    if (vertical) {
      end.y = coordinate;
    } else {
      end.x = coordinate;
    }
  }

  @Override
  void updateFlags(boolean visible) {
    // Flags change only while visible. Both caps are on only for cap kinds 3, 4, 7 and 8. The set
    // is switched off when the group paints no lower caps, or, when it has no end, when its order
    // is negative.
    if (visible) {
      if (hasEnd()) {
        if (hasStart()) {
          short kind = getCapKind(true);
          startCap = endCap = kind == 3
            || kind == 4
            || kind == 7
            || kind == 8;
        }
        if (!group.usesLowerCaps()) {
          enabled = false;
        }
      } else if (getOrder() < 0) {
        enabled = false;
      }
    }
  }

  @Override
  void render(Projector projector) {
    float coordinate = group.getShadowBars().getOrigin();
    BarEdges edges = getEdges();
    Point3D in = edges.getFirst();
    Point3D out = edges.getSecond();
    if (vertical) {
      out.x = coordinate;
      in.x = coordinate;
    } else {
      out.y = coordinate;
      in.y = coordinate;
    }
    edges.draw(projector);
  }

  @Override
  Point3D anchorOf(BarStyle style, boolean grow) {
    return !grow && vertical
      ? style.pointAt(1)
      : style.pointAt(3);
  }

  @Override
  float getEnd() {
    Point3D end = getEndPoint();
    return vertical ? end.y : end.x;
  }

  @Override
  float getStart() {
    Point3D start = getStartPoint();
    return vertical ? start.y : start.x;
  }

  @Override
  float positionAt(double value) {
    float delta = scaleOffset(value);
    // Example: start 10, end 110 and delta 25 give 35, or 85 when reversed.
    return reversed ? getEnd() - delta : getStart() + delta;
  }
}
