package com.mirafen.chart2;

import com.mirafen.chart.GridView;

/**
 * A line series of a 3-D bar group: a ribbon through its points (see BarChart).
 */
class StackedBarChart extends BarChart {
  StackedBarChart(GridView view) {
    super(view);
  }
}
