/*
 * Holds the main, shadow and overlay bar sets and the lower, upper and outline cap items of one 3D
 * bar layer, and drives them through refresh, layout and paint. refresh picks the main set from
 * the first row's format and binds every set and cap to the worksheet. It also sets the light and
 * the highlight from the chart type. drawBars lays out labels, bars and overlays, where each
 * layout step rebuilds the view transform through rotateView, and then measures the sets. drawAll
 * paints in a fixed order. The series use drawBounds as shared scratch space.
 */
package com.mirafen.chart2;

import com.mirafen.chart.Block;
import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.CellEditState;
import com.mirafen.chart.CellMetrics;
import com.mirafen.chart.ChartContext2;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.GridView;
import com.mirafen.chart.Worksheet;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.Transform3D;
import com.mirafen.chart.plot.geometry.TransformStack;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.Region;
import com.mirafen.collation.NestedArray;

/**
 * Plot layer for 3D bar charts: lays out the main, shadow and overlay bar sets
 * together with their end caps.
 */
public class BarGroup extends ChartLayer {
  boolean autoScale;
  /**
   * Stays null until refresh picks it, so every method that uses it needs refresh to have run
   * first.
   */
  private BarSet mainBars;
  /**
   * Field initializers run after the ChartLayer constructor, so these two sets exist before any
   * refresh: the shadow set is a CategoryLayer (kind 1) and the overlay set a LinearLayer (kind
   * 3).
   */
  private BarSet shadowBars = createBarGroup((short) 1);
  private BarSet overlayBars = createBarGroup((short) 3);
  private ElementItem lowerCaps;
  private ElementItem upperCaps;
  private ElementItem outlineCaps;
  private ClipRect scratchBounds;
  private Highlight highlight;

  public BarGroup(GridView view) {
    super(view);
    lowerCaps = new ElementItem(view, (short) 20);
    upperCaps = new ElementItem(view, (short) 21);
    // Shares kind 21 with upperCaps but is a separate item; drawCaps gives it its own box at a
    // single depth.
    outlineCaps = new ElementItem(view, (short) 21);
    scratchBounds = new ClipRect();
  }

  @Override
  public void resetBounds(ClipRect region) {
    super.resetBounds(region);
    mainBars.updateBounds(region);
    shadowBars.updateBounds(region);
    overlayBars.updateBounds(region);
  }

  @Override
  public boolean supportsType(short seriesKind) {
    // Kinds 0, 1, 2, 3, 4 and 13 are accepted, and only while the layer is enabled.
    return (seriesKind == 2
      || seriesKind == 4
      || seriesKind == 0
      || seriesKind == 1
      || seriesKind == 3
      || seriesKind == 13)
      && isEnabled();
  }

  @Override
  public ChartGroup createRenderer(short seriesKind) {
    switch (seriesKind) {
      case 0:
      case 4:
        return new BarRenderer(view);
      case 1:
        return new StackedBarChart(view);
      case 2:
        return new OverlayBarChart(view);
      case 3:
        return new BarChart(view);
      default:
        return null;
    }
  }

  @Override
  public void refresh() {
    super.refresh();
    CellMetrics metrics = getMetrics();
    // Read by layoutLabels and by the series when they decide on a centered layout.
    autoScale = metrics.canAdjustHeight();
    getPipeline().configure(
      metrics.getWidth(), 
      metrics.getHeight(), 
      metrics.canAdjustPadding(),
      reversed, 
      true);
    // Chart type 1 hides the layer and lights it differently from the other types. Types 1 to 3
    // keep a Highlight; any other type releases it.
    switch (getChartType()) {
      case 1:
        visible = false;
        getRenderTarget().setLight(0, 0f, 1f, 0.35f, 1f);
        ensureOverlay();
        break;
      case 2:
      case 3:
        visible = getBlock().isActive();
        getRenderTarget().setLight(0, 0f, 0f, 1f, 1f);
        ensureOverlay();
        break;
      default:
        visible = false;
        getRenderTarget().setLight(0, 0f, 0f, 1f, 1f);
        clearOverlay();
        break;
    }
    Worksheet worksheet = getWorksheet();
    ChartContext2 context = worksheet.getRowEntry(0);
    // The main set is rebuilt only when there is none or it rejects the first row's format, so a
    // matching set keeps its state across refreshes.
    if (mainBars == null
      || !mainBars.accepts(context.getFormat())) {
      mainBars = createBarGroup(context.getFormat());
    }
    mainBars.bindContext(context);
    shadowBars.bindItem(worksheet.getColumnEntry(0));
    overlayBars.bindItem(worksheet.getHeaderEntry(0));
    lowerCaps.attach(worksheet.getFormats());
    upperCaps.attach(worksheet.getFrozenTop());
    outlineCaps.attach(worksheet.getFrozenTop());
    // States are refreshed only after every set and cap is bound.
    mainBars.refreshState();
    shadowBars.refreshState();
    overlayBars.refreshState();
  }

  @Override
  public boolean isHidden() {
    return !isEmpty();
  }

  @Override
  void drawAll(Projector projector, CellEditState state) {
    paintCaps(projector, state, true);
    paintLabels(projector, state);
    paintBars(projector, state, true);
    paintBars(projector, state, false);
    paintCaps(projector, state, false);
    paintShadows(projector, state);
    paintOverlays(projector, state);
    paintTitles(projector, state);
  }

  Highlight getHighlight() {
    return highlight;
  }

  /**
   * A single point shared by the group's series. Each caller overwrites it, so its values must be
   * copied out before the next call fills it.
   */
  private final Point3D drawBounds = new Point3D();

  /** A point the series of the group lay a bar out with (see BarSeriesBase.computeBounds). */
  Point3D getDrawBounds() {
    return drawBounds;
  }

  BarSet mainBarsFor(CellBorderInfo border) {
    return mainBars;
  }

  BarSet getShadowBars() {
    return shadowBars;
  }

  BarSet shadowBarsFor(CellBorderInfo border) {
    return shadowBars;
  }

  BarSet overlayBarsFor(CellBorderInfo border) {
    return overlayBars;
  }

  /**
   * The shadow set uses the upper caps; every other set uses the lower caps.
   */
  ElementItem capsFor(BarSet bars) {
    return isShadow(bars) ? upperCaps : lowerCaps;
  }

  /**
   * The overlay set is outlined with the upper caps, the others with the outline caps.
   */
  ElementItem outlineCapsFor(BarSet bars) {
    return isOverlay(bars) ? upperCaps : outlineCaps;
  }

  boolean usesLowerCaps() {
    // The reversed layout tests the forward side of the lower caps, otherwise the backward side.
    return (reversed 
      ? lowerCaps.getForward()
      : lowerCaps.getBackward()).isEnabled();
  }

  boolean needsFill(BarSet bars) {
    return isStackedTop(bars);
  }

  boolean isStackedTop(BarSet bars) {
    // True only for a vertical shadow set whose kind is 2, 4, 6 or 8.
    boolean result;
    if (isPrimary(bars)) {
      result = false;
    } else if (isShadow(bars)) {
      if (bars.vertical) {
        short seriesKind = getKind(true);
        result = seriesKind == 2
          || seriesKind == 4
          || seriesKind == 6
          || seriesKind == 8;
      } else {
        result = false;
      }
    } else {
      result = false;
    }
    return result;
  }

  boolean isPrimary(BarSet bars) {
    return bars == mainBars;
  }

  boolean isShadow(BarSet bars) {
    return bars == shadowBars;
  }

  boolean isOverlay(BarSet bars) {
    return bars == overlayBars;
  }

  @Override
  void drawBars(Projector projector) {
    layoutLabels(projector);
    layoutBars(projector);
    layoutOverlays(projector);
    SizeProvider size = projector.getSize();
    mainBars.measure(size);
    shadowBars.measure(size);
    overlayBars.measure(size);
    // Only the active view lays out bands. Main entries go to the first list, shadow and overlay
    // entries to the second, each only when it has content; releaseLists(2) returns both lists.
    if (view.isActiveView()) {
      NestedArray first = view.obtainList();
      NestedArray second = view.obtainList();
      if (mainBars.entries.hasContent()) {
        first.add((Object) mainBars.entries);
      }
      if (shadowBars.entries.hasContent()) {
        second.add((Object) shadowBars.entries);
      }
      if (overlayBars.entries.hasContent()) {
        second.add((Object) overlayBars.entries);
      }
      view.layoutBands(size, first, second);
      view.releaseLists(2);
    }
  }

  @Override
  void drawCaps(Projector projector) {
    super.drawCaps(projector);
    Point3D start = getStartPoint();
    Point3D end = getEndPoint();
    ElementItem sideCaps;
    ElementItem frontCaps;
    // Reversal swaps which cap item is the side and which is the front.
    if (reversed) {
      sideCaps = upperCaps;
      frontCaps = lowerCaps;
    } else {
      sideCaps = lowerCaps;
      frontCaps = upperCaps;
    }
    // Front caps span x and z at the start y, side caps span y and z at one x, and outline caps
    // span x and y at one z.
    frontCaps.setBox(projector, start.x, end.x, start.y, start.y, start.z, end.z);
    short seriesKind = getKind(true);
    // Example: kind 5 puts the side caps at end.x and the outline caps at end.z, while kind 2 puts
    // both at the start.
    float capX = seriesKind <= 4 ? start.x : end.x;
    sideCaps.setBox(projector, capX, capX, start.y, end.y, start.z, end.z);
    float capZ = seriesKind >= 3 && seriesKind <= 6 ? end.z : start.z;
    outlineCaps.setBox(projector, start.x, end.x, start.y, end.y, capZ, capZ);
  }

  @Override
  void drawWithBounds(Projector projector, ClipRect bounds) {
    super.drawWithBounds(projector, bounds);
    lowerCaps.layout(projector);
    upperCaps.layout(projector);
    outlineCaps.layout(projector);
  }

  private void clearOverlay() {
    if (highlight != null) {
      highlight.release();
      highlight = null;
    }
  }

  private BarSet createBarGroup(short kind) {
    // Kinds 0 and 2 match BarEndRenderer.accepts; any other kind gives null.
    switch (kind) {
      case 0:
      case 2:
        return new BarEndRenderer(this);
      case 1:
        return new CategoryLayer(this);
      case 3:
        return new LinearLayer(this);
      default:
        return null;
    }
  }

  private void paintOverlays(Projector projector, CellEditState state) {
    SizeProvider size = projector.getSize();
    mainBars.paint(size, state);
    shadowBars.paint(size, state);
    overlayBars.paint(size, state);
  }

  private void paintLabels(Projector projector, CellEditState state) {
    SizeProvider size = projector.getSize();
    mainBars.paintLabels(size, state);
    shadowBars.paintLabels(size, state);
    overlayBars.paintLabels(size, state);
  }

  private void paintTitles(Projector projector, CellEditState state) {
    SizeProvider size = projector.getSize();
    mainBars.paintTitles(size, state);
    shadowBars.paintTitles(size, state);
    overlayBars.paintTitles(size, state);
  }

  private void paintBars(Projector projector, CellEditState state, boolean outline) {
    SizeProvider size = projector.getSize();
    mainBars.paintBars(size, state, outline);
    shadowBars.paintBars(size, state, outline);
    overlayBars.paintBars(size, state, outline);
  }

  private void paintCaps(Projector projector, CellEditState state, boolean outline) {
    // Caps are drawn with no render target, and the layer's target is restored afterwards.
    projector.setTarget(null);
    // Lower caps are painted or cleared only when usesLowerCaps holds; the upper and outline caps
    // always are.
    if (usesLowerCaps()) {
      if (outline) {
        lowerCaps.paint(projector, state);
      } else {
        lowerCaps.clear(projector);
      }
    }
    if (outline) {
      upperCaps.paint(projector, state);
      outlineCaps.paint(projector, state);
    } else {
      upperCaps.clear(projector);
      outlineCaps.clear(projector);
    }
    projector.setTarget(getRenderTarget());
  }

  private void applyClip(SizeProvider size, Region clip) {
    mainBars.entries.layoutRect(size, clip);
    shadowBars.entries.layoutRect(size, clip);
    overlayBars.entries.layoutRect(size, clip);
  }

  private void clearBarBounds(SizeProvider size) {
    mainBars.entries.release(size);
    shadowBars.entries.release(size);
    overlayBars.entries.release(size);
  }

  private void layoutBars(Projector projector) {
    SizeProvider size = projector.getSize();
    Region scratchRect = view.obtainRect();
    // First an unconstrained step runs. Then the shadow and overlay sets fill scratchRect, and a
    // constrained step fits the layer to it before the main set is prepared.
    layoutStep(projector, null);
    shadowBars.prepare(size);
    shadowBars.layoutRect(size, scratchRect);
    overlayBars.prepare(size);
    overlayBars.layoutRect(size, scratchRect);
    layoutStep(projector, scratchRect);
    mainBars.prepare(size);
    // In the reversed layout the main set is first laid out into its own rectangle to test whether
    // it needs more room than scratchRect. For example, widths of 120 and 100 give growX 20, which
    // forces another step.
    if (reversed) {
      Region clip = view.obtainRect();
      mainBars.layoutRect(size, clip);
      int growX = Math.max(0, clip.width - scratchRect.width);
      int growY = Math.max(0, clip.height - scratchRect.height);
      // Released before scratchRect, so obtain and release calls stay paired.
      view.releaseRect();
      boolean adjusted = growX > 0 || growY > 0;
      if (adjusted) {
        // laid out again and measured anew; the band of the main set is taken from the
        // rectangle once, below
        layoutStep(projector, scratchRect);
        mainBars.prepare(size);
      }
    }
    mainBars.layoutRect(size, scratchRect);
    layoutStep(projector, scratchRect);
    // The last step decides overflow: if it still resized, the band bounds of all three sets'
    // entries are dropped.
    boolean overflow = layoutStep(projector, scratchRect);
    if (overflow) {
      clearBarBounds(size);
    }
    view.releaseRect();
    mainBars.render(projector);
    shadowBars.render(projector);
    overlayBars.render(projector);
  }

  private boolean layoutStep(Projector projector, Region clip) {
    // Paired with releaseBounds below; saved is compared with the new bounds to detect a resize.
    ClipRect saved = view.copyBounds(scratchBounds);
    scratchBounds.set(this);
    boolean unconstrained = clip == null;
    // With a clip, the sets' entries are laid out into a temporary rectangle, and the bounds are
    // taken from that rectangle and then from clip.
    if (!unconstrained) {
      Region clipRect = view.obtainRect();
      applyClip(projector.getSize(), clipRect);
      scratchBounds.fromRect(clipRect);
      view.releaseRect();
      scratchBounds.fromRect(clip);
    }
    boolean resized;
    // A step with no clip always counts as resized; with a clip, it counts only when the bounds
    // differ from the saved ones.
    if (unconstrained) {
      resized = true;
    } else {
      resized = !saved.sameAs(scratchBounds);
    }
    if (resized) {
      drawWithBounds(projector, scratchBounds);
      if (getMetrics().isExpandable()) {
        int pass = 0;
        // Runs at most three extra passes and stops once the layer is empty. Each pass restores
        // the saved bounds and scales the end point by new size over saved size: a saved width of
        // 200 and a new width of 250 give scaleX 1.25, turning end.x 0.4 into 0.5.
        while (pass < 3 && !isEmpty()) {
          restoreBounds(saved);
          // A saved span of zero leaves that axis unscaled.
          float scaleX = saved.width != 0 ? (float)scratchBounds.width / saved.width : 1f;
          float scaleY = saved.height != 0 ? (float)scratchBounds.height / saved.height : 1f;
          Point3D end = getEndPoint();
          rotateView(projector, end.x * scaleX, end.y * scaleY, end.z);
          drawWithBounds(projector, scratchBounds);
          pass++;
        }
      }
      mainBars.layoutPass(projector, unconstrained);
      shadowBars.layoutPass(projector, unconstrained);
      overlayBars.layoutPass(projector, unconstrained);
    }
    view.releaseBounds();
    return resized;
  }

  private void layoutLabels(Projector projector) {
    CellMetrics metrics = getMetrics();
    Block block = getBlock();
    // Stacked layouts use the span (or the main data count) for x and the stack height for z.
    // Centered layouts collapse z to 1; the others put y about halfway between x and z.
    boolean centered = autoScale || block.isActive();
    int height = getStackHeight();
    int xUnits;
    int yUnits;
    int zUnits;
    if (getChart().isStacked()) {
      xUnits = getChart().getSpan();
      yUnits = xUnits;
      zUnits = height;
      if (centered) {
        zUnits = 1;
      } else {
        yUnits = (xUnits + zUnits) / 2;
      }
    } else {
      xUnits = mainBars.data.getCount();
      yUnits = xUnits;
      zUnits = height;
      if (mainBars.stacked) {
        if (centered) {
          zUnits = 1;
        } else {
          yUnits = (xUnits + zUnits) / 2;
        }
      } else if (centered) {
        zUnits = 1;
        yUnits = Math.max(xUnits - 1, 1);
      } else {
        // Example: 4 items, height 2, not centered: y = (4 + 2 - 1) / 2 = 2 in integer division.
        yUnits = Math.max((xUnits + zUnits - 1) / 2, 1);
      }
    }
    if (getChartType() == 13) {
      zUnits--;
    }
    // Each fraction is half its unit count over the larger of x and z, so the larger axis gets
    // 0.5. With x 4, y 2 and z 2 they are 0.5, 0.25 and 0.25.
    int span = Math.max(xUnits, zUnits);
    float fracX = xUnits * 0.5f / span;
    float fracY = yUnits * 0.5f / span;
    float fracZ = zUnits * 0.5f / span;
    // Only a layer that is not expandable gets depth, zoom and aspect scaling. fracY follows the
    // view's aspect ratio when the width can adjust, otherwise the scale percentage.
    if (!metrics.isExpandable()) {
      if (autoScale) {
        float gap = block.getGap() / 100f;
        fracZ *= (zUnits + metrics.getZoomPercent() / 100f) / (height + gap);
      }
      if (metrics.canAdjustWidth()) {
        fracY *= reversed
          ? (float)viewWidth / viewHeight
          : (float)viewHeight / viewWidth;
      } else {
        fracY *= metrics.getScaleX() / 100f;
      }
      fracZ *= metrics.getScaleY() / 100f;
    }
    if (!reversed) {
      float tmp = fracX;
      fracX = fracY;
      fracY = tmp;
    }
    rotateView(projector, fracX, fracY, fracZ);
  }

  private void updateTransform() {
    CellMetrics metrics = getMetrics();
    TransformStack pipeline = getPipeline();
    pipeline.reset();
    pipeline.begin();
    Point3D start = getStartPoint();
    Point3D end = getEndPoint();
    float span = end.x + end.z;
    // Padding below 1 counts as 1, so the scale is at most 100. Padding 50 gives 2, pushing the
    // scene back by 2 × (end.x + end.z).
    float scale = 100f / Math.max(metrics.getPadding(), 1);
    pipeline.translate(0, 0, -span * scale);
    pipeline.scaleTo(start, end, scale);
    pipeline.end();
    pipeline.finish();
  }

  /**
   * Moves the transform by the negated point and offsets it back by the same point. The cap boxes
   * are then set before the pipeline is rebuilt from the start and end points.
   */
  private void rotateView(Projector projector, float x, float y, float z) {
    Transform3D transform = getTransform();
    transform.translate(-x, -y, -z);
    transform.offset(x, y, z);
    drawCaps(projector);
    updateTransform();
  }

  private void ensureOverlay() {
    if (highlight == null) {
      highlight = new Highlight();
    }
  }
}
