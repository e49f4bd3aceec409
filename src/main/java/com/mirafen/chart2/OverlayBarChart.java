package com.mirafen.chart2;

import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.GridView;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;

/**
 * An area series of a 3-D bar group: the ribbon through its points (see BarChart) and, below
 * it, the front of the area down to where the value axis crosses the categories.
 */
class OverlayBarChart extends BarChart {
  private final com.mirafen.chart.plot.geometry.BarSet front = new com.mirafen.chart.plot.geometry.BarSet();

  OverlayBarChart(GridView view) {
    super(view);
  }

  @Override
  public boolean accepts(CellBorderInfo info) {
    return info.getChartType() == 2;
  }

  @Override
  public void render(Projector context) {
    super.render(context);
    BarGroup group = getGroup();
    Point3D[] top = group.getHighlight().getStart();
    float base = getShadowBar().getOrigin();
    Point3D[] bottom = new Point3D[top.length];
    for (int i = 0; i < top.length; i++) {
      bottom[i] = group.reversed
        ? new Point3D(top[i].x, base, top[i].z)
        : new Point3D(base, top[i].y, top[i].z);
    }
    if (entryCount() > 0 && entryAt(0).getItemStyle().hasColor()) {
      front.getItemStyle().setColor(entryAt(0).getItemStyle().getColor().darker());
    }
    front.layout(context, top, bottom);
    group.addItem(front);
  }
}
