/*
 * Sizes a bar set's page. In landscape the default width is 18% of the host's extent, and the
 * height is the available size less twice the measured extent, but at least minHeight; portrait
 * swaps the axes. It never scrolls, and label width comes from the owning set.
 */
package com.mirafen.chart2;

import com.mirafen.chart.ChartHost;
import com.mirafen.chart.PageSetup;
import com.mirafen.chart.SizeHandler;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Size2;
import com.mirafen.textlayout.SizeProvider;

public class BarSizeHandler extends SizeHandler {
  public BarSizeHandler(ChartHost host) {
    super(host);
  }

  @Override
  public void setDefaultSize(SizeProvider size, Size2 out) {
    Point2 maxExtent = host.obtainPoint();
    Point2 minExtent = host.obtainPoint();
    host.fillPoint(maxExtent);
    measureInto(size, minExtent);
    int width;
    int height;
    if (setup.landscape) {
      // Integer math: an extent of 500 gives 90.
      width = maxExtent.x * 18 / 100;
      height = Math.max(getAvailableSize() - 2 * minExtent.y, host.minHeight);
    } else {
      width = Math.max(getAvailableSize() - 2 * minExtent.x, host.minWidth);
      height = maxExtent.y * 18 / 100;
    }
    // Both points obtained above are released together.
    host.releasePoints(2);
    out.width = width;
    out.height = height;
  }

  @Override
  public boolean isScrollable() {
    return false;
  }

  @Override
  public int getLabelWidth(SizeProvider size) {
    return getOwner().measureLabel(size);
  }

  @Override
  public void attachTo(PageSetup setup) {
    attachSetup(setup);
  }

  @Override
  public void detachFrom(PageSetup setup) {
    detachSetup(setup);
  }

  private BarSet getOwner() {
    return (BarSet)setup;
  }
}
