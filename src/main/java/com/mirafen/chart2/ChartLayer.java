package com.mirafen.chart2;

import com.mirafen.chart.CellEditState;
import com.mirafen.chart.CellMetrics;
import com.mirafen.chart.GridView;
import com.mirafen.chart.Layout;
import com.mirafen.chart.plot.geometry.BoxShape;
import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.Painter;
import com.mirafen.chart.plot.geometry.PlotRange;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.ViewState;
import com.mirafen.chart.plot.geometry.TransformStack;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.RenderTarget;
import com.mirafen.textlayout.SizeProvider;

import java.util.Vector;

/**
 * Base class of the chart layers. Keeps the drawable items of a layer,
 * ordered by descending priority.
 */
public abstract class ChartLayer
   extends Layout 
{
   /**
    * Area the items are fitted into. fitToView shrinks and shifts it, and updateProjection
    * projects with it.
    */
   private ClipRect viewport;
   private Projector projector;
   private Painter painter;
   private PlotRange range;
   private BoxShape boundsProvider;
   /**
    * Drawables kept in descending priority. Index 0 is painted first, so the last entry ends up on
    * top.
    */
   private Vector items = new Vector();

   boolean showOverlays;

   /** The lights the faces of the layer are shaded with (see ChartPainter). */
   final RenderTarget renderState;

   /** Where the labels of a single pie go: the top and the height of the pie on the screen. */
   int labelTop;
   int labelHeight;

   public ChartLayer(GridView view) {
      super(view);
      viewport = new ClipRect();
      projector = new Projector();
      range = new PlotRange();
      boundsProvider = new BoxShape();
      painter = new Painter();
      painter.reset();
      renderState = getRenderTarget();
   }

   // -------------------  Layout interface

   @Override
   public void paint(SizeProvider size, CellEditState cellEditState) {
      // A null size keeps the current size provider, but prepare still receives the null.
      if (size != null) {
         setSizeProvider(size);
      }
      prepare(size);
      paintLayer(projector, cellEditState);
      // The projector drops the size after every paint and redraw, so it never holds a provider
      // between calls.
      clearSize();
   }

   @Override
   public void invalidate() {
      super.invalidate();
   }

   @Override
   public void redraw(SizeProvider size) {
      prepare(size);
      // The item list is rebuilt from empty on each redraw, and drawLayer must see the painter
      // already set.
      clearItems();
      projector.setPainter(painter);
      drawLayer(projector);
      clearSize();
   }

   // -------------------  Methods used by subclasses

   /**
    * A paint pass lays the layer out and collects its drawables (drawLayer) before the painter is
    * set, then paints; a pass without graphics hit-tests what the last paint laid out.
    */
   void paintLayer(Projector p, CellEditState cellEditState) {
      if (p.getSize() != null) {
         clearItems();
         p.setPainter(null);
         drawLayer(p);
         painter.reset();
         p.setPainter(painter);
      }
      drawAll(p, cellEditState);
      paintSelection(p, cellEditState);
   }

   /** Sets the 3-D view up, lays the layer out and collects the drawables of its series. */
   void drawLayer(Projector p) {
      setup();
      layout(p);
      drawBars(p);
      drawCaps(p);
   }

   // -------------------  the passes of a 3-D layout (the subclasses add to them)

   /** Fits the box of the plot into the layer's rectangle. */
   void layout(Projector p) {
      viewport.setBounds(this);
      updateProjection(p);
   }

   /** Lets the series lay their shapes out and hand them to the layer. */
   void drawBars(Projector p) {
      refreshItems(p);
   }

   /** Projects the frame of the box. */
   void drawCaps(Projector p) {
      drawFrame(p);
   }

   /** Fits the items into bounds and lays the series out again with that view. */
   void drawWithBounds(Projector p, ClipRect bounds) {
      fitToView(p, bounds);
      clearItems();
      refreshItems(p);
   }

   /** Paints (or hit-tests) what the layer laid out. */
   void drawAll(Projector p, CellEditState cellEditState) {
      paintShadows(p, cellEditState);
   }

   /** Paints the drawables of the series in depth order, or hit-tests them. */
   void paintShadows(Projector p, CellEditState cellEditState) {
      if (p.isPainting() || cellEditState != null) {
         dispatchEvent(p, cellEditState);
      }
   }

   /** The overlays (the marks of a selected series) are shown when a series is selected. */
   void layoutOverlays(Projector p) {
      showOverlays = false;
      for (int i = 0; i < childCount(); i++) {
         if (itemAt(i).isSelected()) {
            showOverlays = true;
         }
      }
   }

   void paintSelection(Projector p, CellEditState cellEditState) {
      paintSelectionDefault(p, cellEditState);
   }

   /** Marks the corners of the items of a selected series. */
   void paintSelectionDefault(Projector p, CellEditState cellEditState) {
      SizeProvider g = p.getGraphics();
      if (g == null || cellEditState != null) {
         return;
      }
      for (int i = 0; i < childCount(); i++) {
         ChartItem series = itemAt(i);
         if (!series.isSelected()) {
            continue;
         }
         g.setPaint(new com.mirafen.textlayout.Paint(java.awt.Color.BLACK));
         for (int j = 0; j < series.getItemCount(); j++) {
            com.mirafen.textlayout.Region r = series.getItemBounds(j);
            if (r != null && !r.isEmpty()) {
               g.fillRect(r.left - 2, r.top - 2, 4, 4);
               g.fillRect(r.left + r.width - 2, r.top + r.height - 2, 4, 4);
            }
         }
      }
   }

   /** The projection of the layer, as it was last set. */
   Projector getProjector() {
      return projector;
   }

   /** Fits the box of the plot into clip (a pie into the room its labels leave). */
   void setClip(Projector p, ClipRect clip) {
      viewport.setBounds(clip);
      updateProjection(p);
   }

   @Override
   public TransformStack getPipeline() {
      return projector.getTransform();
   }

   @Override
   public ViewState getView() {
      return projector.getState();
   }

   @Override
   public PlotRange getBox() {
      return range;
   }

   @Override
   public boolean isThreeD() {
      return true;
   }

   /** Bars run up (columns) unless the chart lays them sideways. */
   @Override
   public void refresh() {
      reversed = !getConfig().isAlternateLayout();
      getProjectorState().setReversed(reversed);
      super.refresh();
   }

   /**
    * Adds an item, keeping the list sorted by descending priority.
    * 
    * @param item
    */
   void addItem(Drawable item) {
      float ithPriority = item.getPriority();

      int n = itemCount();
      for (int i = 0; i < n; i++) {
         float otherPriority = drawableAt(i).getPriority();

         // Strict comparison, so an item goes after existing items of equal priority.
         // Equal-priority items keep insertion order.
         if (ithPriority > otherPriority) {
            items.insertElementAt(item, i);
            return;
         }
      }

      items.addElement(item);
   }

   void applyBounds(ClipRect bounds) {
      // The passed rectangle is overwritten with the union of the projected front and back faces,
      // so it covers the whole box.
      ClipRect frontBounds = boundsProvider.getFrontFace(true).getBounds();
      ClipRect backBounds = boundsProvider.getBackFace(true).getBounds();
      bounds.setBounds(frontBounds);
      bounds.union(backBounds);
      for (int i = 0; i < childCount(); i++) {
         if (itemAt(i).isActive()) {
            itemAt(i).unionBounds(bounds);
         }
      }
   }

   void dispatchEvent(Projector p, CellEditState cellEditState) {
      // Outside the painting pass this method does hit testing instead of drawing.
      if (!p.isPainting()) {

         if (cellEditState.isTracking()) {

            // cycle the state
            releaseState(cellEditState);
            // Order matters: the old state is released before tracking and capture start again.
            trackState(cellEditState);
            captureState(cellEditState);

         }
         else {
            // findDrawable scans from the end, so the item painted last, the topmost one, is hit
            // first.
            Drawable drawable = findDrawable(cellEditState);
            if (drawable != null) {
               int n = childCount();
               for (int i = 0; i < n; i++) {
                  ChartItem entry = itemAt(i);
                  if (entry.isActive()) {
                     // The first active child that claims the drawable ends the dispatch.
                     if (entry.tryHit(cellEditState, drawable)) {
                        return;
                     }
                  }
               }
            }
         }
      }
      else {
         int n = itemCount();
         for (int i = 0; i < n; i++) {
            drawableAt(i).paint(projector);
         }

         // Overlays are a second pass, so they sit above every item rather than interleaving.
         if (showOverlays) {
            for (int i = 0; i < n; i++) {
               drawableAt(i).paintOverlay(projector);
            }
         }
      }
   }

   int getSlotCount() {
      return getProjectorState().getSlotCount();
   }

   Point3D getOrigin() {
      return projector.getPoint(0);
   }

   Point3D resetOrigin(Point3D origin) {
      return projector.replacePoint(0, origin);
   }

   Painter getPainter() {
      return painter;
   }

   short getKind(boolean first) {
      return getProjectorState().getKind(first);
   }

   ChartItem itemAt(int index) {
      return (ChartItem) children.get(index);
   }

   CellMetrics getMetrics() {
      return getContainer().getFreezePanes();
   }

   ViewState getProjectorState() {
      return projector.getState();
   }

   PlotRange getRange() {
      return range;
   }

   Point3D getMinPoint() {
      return range.getMin();
   }

   Point3D getMaxPoint() {
      return range.getMax();
   }

   /**
    * Points the projector at the given size.
    */
   Projector prepare(SizeProvider size) {
      projector.setSize(size);
      return projector;
   }

   boolean isReversed() {
      return getProjectorState().isReversed();
   }

   /**
    * Lets each active item refresh its layout.
    */
   void refreshItems(Projector p) {
      if (isEnabled()) {
         int itemCount = childCount();
         for (int i = 0; i < itemCount; i++) {
            ChartItem item = itemAt(i);
            if (item.isActive()) {
               item.refreshLayout(p);
            }
         }
      }
   }

   void clearSize() {
      projector.setSize((SizeProvider) null);
   }

   /**
    * Make sure the graphic items fit in the indicated area.
    */
   void fitToView(Projector p, ClipRect viewport) {
      this.viewport.setBounds(viewport);

      // bounds of the items
      ClipRect itemBounds = FitArea.acquireRect();
      // Each pass re-projects and measures again. The loop stops once the items fit the requested
      // area or the viewport becomes empty.
      for (;;) {

         // project with the current viewport
         updateProjection(p);
         applyBounds(itemBounds);

         if (isViewEmpty()) {
            break;
         }

         // shrink the viewport until the items fit
         if (itemBounds.height > viewport.height || itemBounds.width > viewport.width) {
            this.viewport.grow(-FitArea.stepX, -FitArea.stepY);
         }
         else {
            break;
         }
      }

      // center the items in the requested area (which keeps them inside it)
      if (!isViewEmpty()) {
         this.viewport.left += (viewport.left + viewport.width / 2) - (itemBounds.left + itemBounds.width / 2);
         this.viewport.top += (viewport.top + viewport.height / 2) - (itemBounds.top + itemBounds.height / 2);
      }

      // project with the final viewport
      updateProjection(p);
      FitArea.releaseRect();
   }

   void drawFrame(Projector p) {
      Point3D max = getMaxPoint();
      Point3D min = getMinPoint();
      boundsProvider.setBox(p, max.x, min.x, max.y, min.y, max.z, min.z);
   }

   void setPoint(Point3D point, Point2 offset) {
      getProjectorState().toScreen(point, offset);
   }

   boolean isViewEmpty() {
      return viewport.isEmpty();
   }

   // -------------------  private methods

   private void clearItems() {
      items.setSize(0);
   }

   private Drawable drawableAt(int i) {
      return (Drawable) items.elementAt(i);
   }

   private int itemCount() {
      return items.size();
   }

   private Drawable findDrawable(CellEditState cellEditState) {
      int n = itemCount();
      while (n > 0) {
         Drawable ith = drawableAt(--n);
         if (ith.contains(cellEditState.originRow, cellEditState.originCol)) {
            return ith;
         }
      }
      return null;
   }

   private void updateProjection(Projector p) {
      ViewState state = getProjectorState();
      // The view must be updated before boundsProvider projects, so that applyBounds reads faces
      // for the current viewport.
      state.setView(viewport, getMaxPoint(), getMinPoint());
      state.update();
      boundsProvider.project(p);
   }
}
