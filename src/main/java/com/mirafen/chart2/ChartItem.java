/*
 * Keeps one ItemShape per item of a series and styles each one from the row and column formats of
 * its series. setChart sizes and styles these shapes before load marks the series as changed, and
 * refreshLayout clears that flag after the subclass's render. Labels come from getEntry, and their
 * regions are copied out for clipping, for writing to a ShapeCollector and for selection marks.
 * Hit-testing first matches the drawable against the per-item shapes and then against the drawn
 * points and their label shapes.
 */
package com.mirafen.chart2;

import com.mirafen.chart.Bounds2;
import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.CellEditState;
import com.mirafen.chart.CellMetrics;
import com.mirafen.chart.ChartContext;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.ChartSeries;
import com.mirafen.chart.ColumnFormat;
import com.mirafen.chart.GridView;
import com.mirafen.chart.RowFormat;
import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.ItemShape;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.ShapeStyle;
import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.FillFormat;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.ShapeCollector;

/**
 * Maps a series onto the graphic objects that represent its data points.
 */
abstract class ChartItem
   extends ChartGroup
{
   /**
    * Holds one shape per item; resizeEntries grows it, updateEntries styles it, and entryAt and
    * entryCount index it directly.
    */
   private NestedArray entries = new NestedArray(ItemShape.class);

   ChartItem(GridView view) {
      super(view);
   }

   /*
    * Create a series value entry.
    */
   @Override
   public com.mirafen.chart.ChartItem createEntry(ChartContext value) {
      return new BarPoint(sheet, value);
   }

   /**
    * Order matters: resizeEntries must run first so that updateEntries, which walks every entry,
    * finds a shape for each item, and load then marks the series as changed.
    */
   @Override
   public void setChart(CellBorderInfo v) {
      super.setChart(v);
      resizeEntries();
      updateEntries();
      load(v);
   }

   /** Lays the series out again with the view of the projector. */
   public void refreshLayout(Projector projector) {
      render(projector);
      changed = false;
   }

   /** Lays the shapes of the points out and hands them to the layer. */
   public abstract void render(Projector projector);

   /**
    * True until the first layout, set again by load and cleared by refreshLayout.
    */
   private boolean changed = true;

   /** Takes the data of the series: the labels are laid out again. */
   public void load(CellBorderInfo info) {
      applyFormat(info);
      changed = true;
   }

   /** The series changed since it was last laid out. */
   public boolean isChanged() {
      return changed;
   }

   /** Lays the labels of the points out again (after the labels were moved). */
   public void relayout() {
      // Marks each existing label dirty so it is laid out again on the next pass; items without a
      // label are skipped.
      for (int i = 0; i < getItemCount(); i++) {
         com.mirafen.chart.ChartItem label = getEntry(i);
         if (label != null) {
            label.setDirty(true);
         }
      }
   }

   public int getPointCount() {
      return getItemCount();
   }

   /** Adds the screen area of the labels shown to clip. */
   public void unionBounds(ClipRect clip) {
      for (int i = 0; i < getItemCount(); i++) {
         com.mirafen.chart.ChartItem label = getEntry(i);
         // Only visible labels with content widen the clip.
         if (label != null && label.isVisible() && !label.isEmpty()) {
            clip.add(label);
         }
      }
   }

   /** The ring of labels of a pie; none for other series. */
   public com.mirafen.chart.Legend getShapeState() {
      return null;
   }

   @Override
   public com.mirafen.chart.Legend getPlacement() {
      return getShapeState();
   }

   /** The screen region of item i. */
   public Region getItemBounds(int i) {
      // Returns null when the item has no label; otherwise it returns a fresh Region set from the
      // label.
      com.mirafen.chart.ChartItem label = getEntry(i);
      if (label == null) {
         return null;
      }
      Region r = new Region();
      r.set(label);
      return r;
   }

   /** Writes the regions of the items to the collector. */
   public void write(ShapeCollector stream) {
      // Walks the items from last to first, so 3 items are written as 2, 1, 0; items without
      // bounds are skipped.
      for (int i = getItemCount(); i-- > 0; ) {
         write(stream, i);
      }
   }

   public void write(ShapeCollector stream, int index) {
      Region bounds = getItemBounds(index);
      if (bounds != null) {
         CellEditState.writeRegion(stream, bounds);
      }
   }

   @Override
   public void applyTo(ShapeCollector options) {
      write(options);
   }

   @Override
   public void applyTo(ShapeCollector options, int index) {
      write(options, index);
   }

   /** Labels of the series may share the places of labels of other series. */
   public boolean allowsLabelSharing() {
      return false;
   }
   
   /**
    * Matches by identity against the per-item shapes first, and a hit reports that index;
    * otherwise the points and their labels are tried.
    */
   boolean tryHit(CellEditState cellEditState, Drawable ith) {
      int n = entryCount();
      for(int i=0; i<n; i++) {
         if(entryAt(i) == ith) {
            hitTestAt(cellEditState, i);
            return true;
         }
      }
      return tryHitPoint(cellEditState, ith);
   }   
   
   boolean tryHitPoint(CellEditState cellEditState, Drawable ith)
   {
      // Only drawn points count: the point itself is hit-tested as an entry, while its label shape
      // makes the drawer's element pending.
      for(int i=0; i<getItemCount(); i++) {
         BarPoint entry = pointAt(i);
         if(entry.isDrawn()) {
            if(entry == ith) {
               hitTestEntry(cellEditState, entry);
               return true;
            }
            if(entry.labelShape == ith) {
               cellEditState.setPending(getDrawer().element);
               return true;
            }
         }
      }
      return false;
   }
   
   void hitTestAt(CellEditState cellEditState, int seriesIndex) {
      hitTestItem(cellEditState, contextOf(seriesIndex));
   }

   abstract ItemShape createShape();

   int getLayerSlots() {
      return getLayer().getSlotCount();
   }
   
   int getItemTotal() {
      return getItemCount();
   }
   
   ShapeStyle entryState(int index) {
      return entryAt(index).getItemStyle();
   }
   
   int getEntryCount() {
      return entryCount();
   }
   
   ChartLayer getLayer() {
      // Assumes that the drawer of the series is a ChartLayer.
      return (ChartLayer) getDrawer();
   }

   ChartContext contextAt(int index) {
      return itemAt(index);
   }
   
   ChartContext contextOf(int index) {
      return itemAt(index);
   }
   
   BarPoint pointAt(int index) {
      // The cast holds for entries made by createEntry, which builds BarPoint objects.
      return (BarPoint) super.getEntry(index);
   }
   
   short getKind(boolean layerIsHorizontal) {
      return getLayer().getKind(layerIsHorizontal);
   }
   
   ItemShape entryAt(int index) {
      return (ItemShape) entries.get(index);
   }

   int entryCount() {
      return entries.size();
   }

   CellMetrics getMetrics() {
      return getFormat().getFreezePanes();
   }

   Point3D getMinPoint() {
      return getLayer().getMinPoint();
   }

   Point3D getMaxPoint() {
      return getLayer().getMaxPoint();
   }

   void updateEntries() {
      int n = getEntryCount();
      for (int i = 0; i < n; i++) {
         ChartContext ith = contextAt(i);
         ChartSeries series = ith.series;
         Bounds2 bounds = series.getBounds();
         RowFormat rowFormat = bounds.getRowFormat();
         ColumnFormat columnFormat = bounds.getColumnFormat();
         FillFormat format = rowFormat.getFill(series.getFormatIndex());

         boolean empty = series.isEmpty();
         // A shape is shown only when its fill format has a fill or a border and the chart varies
         // colours per point.
         boolean visible = (format.hasFill() || format.hasBorder()) && chart.isVaryColors();

         ShapeStyle entryState = entryState(i);
         entryState.applyFormat(format, empty, visible, format.getFillStyle());
         entryState.setBorder(columnFormat);
      }
   }

   void resizeEntries() {
      int n = getItemTotal();
      // Resizes entries to the item total, and only new slots get shapes: going from 2 to 5 items
      // creates shapes at 2, 3 and 4, while shrinking creates none.
      int offset = entryCount();
      if (offset != n) {
         entries.setSize(n, true);
         for (int i = offset; i < n; i++) {
            entries.set(i, createShape());
         }
      }
   }

   boolean isReversedFlag() {
      return getLayer().isReversed();
   }
}
