/*
 * Positions and drags a title box over the grid. Layout centres it horizontally near the top of
 * the grid and records that spot as the anchor. panBy moves it by deltas given in 1/4000 parts of
 * the grid size, and dispatchPan reports the final offset from the anchor in the same units, or
 * zero if the pan was cancelled. When no default size is set, its size falls back to 78 by 48,
 * converted to device units.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.Extent;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.SizeProvider;

/**
 this object executes pan events for the title
 */
public class PanHandler extends GridBase {
  public int anchorX;
  public int anchorY;

  /**
   * A width and height of -1 mean no default size is set, so resolveSize calls setDefaultSize
   * instead.
   */
  public Extent defaultSize = new Extent(-1, -1);

  PanHandler(GridView grid) {
    super(grid);
  }

  public void setDefaultSize(SizeProvider context, Extent rv) {
    // Ignores the context and always writes 78 by 48 before grid conversion; defaultSize itself is
    // not changed.
    rv.width = 78;
    rv.height = 48;
    grid.toDeviceSize(rv);
  }

  public boolean isScrollable() {
    return true;
  }

  public CellView getView() {
    return grid.getZoomState();
  }

  @Override
  public boolean hasContent() {
    return getView().hasValue();
  }

  @Override
  public void onPan(PageSetup context) {
    panBy(context);
  }

  public void panBy(PageSetup context) {
    Point2 delta = context.getDelta();

    int dx = delta.x;
    int dy = delta.y;
    if (dx != 0 || dy != 0) {
      Point2 dv = grid.obtainPoint();

      grid.getSize(dv);
      int areaWidth = dv.x;
      int areaHeight = dv.y;

      // For example, dx 1000 over a width of 400 gives (400000 + 2000) / 4000 = 100 pixels, while
      // dx -3 gives (-1200 - 2000) / 4000 = 0, since Java integer division truncates toward zero.
      grid.releasePoint();

      // deltas are in 1/4000 of the plot area; round half away from zero
      dx = dx >= 0
        ? (dx * areaWidth + 4000 / 2) / 4000
        : (dx * areaWidth - 4000 / 2) / 4000;

      dy = dy >= 0
        ? (dy * areaHeight + 4000 / 2) / 4000
        : (dy * areaHeight - 4000 / 2) / 4000;

      // Moves accumulate, because each pan event adds to left and top.
      left += dx;
      top += dy;
    }
  }

  @Override
  public void onPanEnd(PageSetup context) {
    dispatchPan(context);
  }

  public void dispatchPan(PageSetup context) {
    // determine if the user panned
    int dx = left - anchorX;
    int dy = top - anchorY;

    int x = 0;
    int y = 0;

    // A cancelled pan, or no movement from the anchor, reports an offset of 0, 0.
    if (!context.isCancelled()) {
      if (dx != 0 || dy != 0) {
        Point2 dv = grid.obtainPoint();
        grid.getSize(dv);
        int areaWidth = dv.x;
        int areaHeight = dv.y;

        // For example, a move of 100 pixels over a width of 400 gives (400000 + 200) / 400 = 1000.
        grid.releasePoint();

        // convert the offset to 1/4000 of the plot area, rounding half away from zero
        x = dx >= 0
          ? (dx * 4000 + areaWidth / 2) / areaWidth
          : (dx * 4000 - areaWidth / 2) / areaWidth;

        y = dy >= 0
          ? (dy * 4000 + areaHeight / 2) / areaHeight
          : (dy * 4000 - areaHeight / 2) / areaHeight;
      }
    }

    context.setOffset(x, y);
  }

  @Override
  void registerWith(SizeProvider c) {
    grid.addPanHandler(this);
  }

  void handleEdit(SizeProvider c, CellEditState edit) {
    // Without a size context, the first edit attaches this handler and later ones are applied only
    // when the title has content and is shown; with a context, only the size is resolved into
    // extent.
    if (c == null) {
      if (edit.isFirst()) {
        edit.attach(this);
      } else if (hasContent() && grid.isShown(this)) {
        applyEdit(edit);
      }
    } else {
      if (hasContent() && grid.isShown(this)) {
        resolveSize(c, extent);
      }
    }
  }

  @Override
  protected PageSetup getPanTarget() {
    return getView().getMargins();
  }

  @Override
  protected Bounds2 getBounds() {
    return getView();
  }

  @Override
  protected LayoutModel getLayoutModel() {
    return getView();
  }

  /** Measured for the layout of the view, the title is centred on the view. */
  @Override
  void measure(SizeProvider context) {
    super.measure(context);
    centerOnView(context);
  }

  void onLayout(SizeProvider context) {
    if (hasContent()) {
      // isScrollable always returns true here, so content is measured before being centred.
      if (isScrollable()) {
        measure(context);
      }
      centerOnView(context);
    }
  }

  void centerOnView(SizeProvider context) {
    // center the object on the view
    left = anchorX = (grid.width - width) / 2;
    // Vertically the title sits 2 percent of the grid height below the grid top, so a height of
    // 500 gives top + 10; setting the anchor here makes dispatchPan measure from this spot.
    top = anchorY = grid.top + 2 * grid.height / 100;
  }

  private boolean canPan() {
    return grid.panEnabled && getView().isMovable();
  }

  private void resolveSize(SizeProvider context, Extent outSize) {
    if (defaultSize.width == -1 &&
      defaultSize.height == -1) {

      setDefaultSize(context, outSize);
    } else {
      outSize.set(defaultSize);
    }
  }

  private void drawTo(SizeProvider context, boolean clip) {
    // Scratch extents come from the grid and are released after use.
    Extent cav = grid.obtainExtent();
    resolveSize(context, cav);

    super.draw(context, cav.width, cav.height, extent, false, clip);
    grid.releaseExtent();
  }

  public Object getTag() {
    return getView();
  }

  public String getTitle() {
    return grid.getMessage(1073741835);
  }

  public short getKind() {
    return 2;
  }

  public boolean isReadOnly() {
    return !grid.getWorkbook().isEditable();
  }

  @Override
  public boolean overflows(SizeProvider c) {
    boolean overflows = false;

    // Overflow is checked only when panning is allowed, by comparing the measured size with the
    // resolved default size between beginMeasure and endMeasure.
    if (canPan()) {
      beginMeasure(c);

      Extent cav = grid.obtainExtent();
      resolveSize(c, cav);

      overflows = (width > cav.width) || (height > cav.height);
      grid.releaseExtent();

      endMeasure(c);
    }

    return overflows;
  }

  @Override
  public void onDraw(SizeProvider context) {
    // Clips only when panning is off; onDrawFull always clips.
    drawTo(context, !canPan());
  }

  @Override
  public void onDrawFull(SizeProvider context) {
    drawTo(context, true);
  }
}
