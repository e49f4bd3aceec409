/*
 * Lays out, draws and hit-tests the slices of a pie chart group. onUpdate measures the legend,
 * lets the view scaler place the legend's plotBounds, and then runs layoutSlices. layoutSlices
 * turns each point's value into a start and sweep angle, shrinks or shifts each slice rectangle
 * for explosion, builds its shape and links the slice's label item to the legend. The slices array
 * holds one PieSlice per item by index and is resized whenever the items change. Drawing, hit
 * testing, bounds and outline collection all read those shapes.
 */
package com.mirafen.chart;

import com.mirafen.collation.NestedArray;
import com.mirafen.graphics.Rect;
import com.mirafen.numeric.MathUtil;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Outline;
import com.mirafen.textlayout.ShapeCollector;
import com.mirafen.textlayout.SizeProvider;

/* 
 *	Chart group for pie charts.  Coordinates slice layout,
 *	formatting, and labeling.
 *
 *	Manages individual pie slices and their visual representation.
 *	Responsible for slice geometry, layout, and formatting.
 */
class PieChart extends ChartGroup {
	/**
	 * Holds the center, radii, plotBounds and total weight that layout reads, and is where each
	 * slice's label item is linked.
	 */
	Legend legend;
	/**
	 * Index-aligned with the items; resizeSlices keeps it at getItemCount() entries.
	 */
	private NestedArray slices = new NestedArray(PieSlice.class);
	/**
	 * Set at the start of the slice loop in layoutSlices and set back to null at its end;
	 * clearState hands it to drawSlice.
	 */
	private SizeProvider renderTarget;

	PieChart(final GridView grid, final boolean b) {
		super(grid);
		this.legend = new Legend(this, b);
	}

	PieChart(final GridView grid) {
		this(grid, true);
	}

	@Override
	public void updateAll(final ClipRect rect) {
		super.updateAll(rect);
		// Each bound is grown by the sheet line width so the union covers the stroke, then shrunk
		// by the same amount to undo the change on that rectangle.
		for (int i = this.getItemCount(); i-- > 0;) {
			final ClipRect bounds = this.getSlice(i).getBounds();
			bounds.inflate(this.sheet.lineWidth, this.sheet.lineWidth);
			rect.union(bounds);
			bounds.inflate(-this.sheet.lineWidth, -this.sheet.lineWidth);
		}
	}

	@Override
	public boolean accepts(final CellBorderInfo worksheet) {
		// Only a worksheet whose type code is 6 is accepted.
		return worksheet.getTypeCode() == 6;
	}

	@Override
	public ChartItem createEntry(final ChartContext context) {
		return new SliceItem(this.sheet, context);
	}

	@Override
	public void onDraw(final SizeProvider graphics) {
		// The point's fill is set before both paintPoint and the outline draw. With the alternate
		// layout, the cast to Outline makes the compiler choose the Outline overload of
		// drawClipped.
		for (int i = 0; i < this.getItemCount(); ++i) {
			final ChartSeries point = this.getPoint(i);
			graphics.setPaint(point.getStyle().getFill());
			this.paintPoint(graphics, point);
			if (this.usesLegend()) {
				GridView.drawClipped(graphics, (Outline) this.getSlice(i));
			} else {
				GridView.drawClipped(graphics, this.getSlice(i));
			}
		}
	}

	public Outline getSliceTyped(final int n) {
		return this.getSlice(n);
	}

	@Override
	public Outline getBoundsAt(final int n) {
		return this.getSlice(n);
	}

	@Override
	public Legend getPlacement() {
		return this.legend;
	}

	@Override
	public void setChart(final CellBorderInfo worksheet) {
		this.attach(worksheet, true);
	}

	@Override
	public void attach(final CellBorderInfo worksheet, final boolean b) {
		// Resetting the legend and then matching slices to the new item count keeps getSlice(i)
		// valid for every item.
		super.attach(worksheet, b);
		this.legend.reset(b);
		this.resizeSlices(this.slices, this.getItemCount());
	}

	@Override
	public boolean isActive() {
		return this.legend.hasTotal();
	}

	@Override
	public void onUpdate(final SizeProvider sizeProvider) {
		// The order matters: the legend must be measured before the scaler sets its plotBounds,
		// and layoutSlices reads those bounds.
		this.legend.measure(sizeProvider);
		this.getViewState().layoutSeriesInto(this.legend, sizeProvider);
		this.layoutSlices(sizeProvider, true);
	}

	@Override
	public void clearState() {
		// Re-lays each item's label at the angle already stored on the item.
		for (int i = 0; i < this.getItemCount(); ++i) {
			final SliceItem item = this.getSliceItem(i);
			final PieSlice entry = this.getSlice(i);
			this.drawSlice(this.renderTarget, item, entry, item.getAngle());
		}
	}

	protected boolean usesLegend() {
		return this.getSettings().isAltLayout();
	}

	@Override
	void onHit(final CellEditState worksheetProtection) {
		// The first slice in item order that contains the origin row and column gets the hit; the
		// later slices are not tested.
		for (int i = 0; i < this.getItemCount(); ++i) {
			if (this.getSlice(i).contains(worksheetProtection.originRow, worksheetProtection.originCol)) {
				this.hitTestItem(worksheetProtection, this.itemAt(i));
				return;
			}
		}
	}

	ViewScaler getViewState() {
		// The drawer must be a ChartHolder, or the cast throws ClassCastException.
		return ((ChartHolder) this.getDrawer()).scaler;
	}

	/** The angle the first slice starts at: the rotation of the group. */
	public int getStartAngle() {
		return this.getAngle();
	}

	/** The pie is drawn in the rectangle. */
	public void setPlotArea(final Rect plot) {
		this.legend.bounds.setBounds(plot.left, plot.top, plot.width, plot.height);
	}

	/** The pie of pie settings of the group (the split, the second plot and its lines). */
	public BlockFormat getGroupFormat() {
		return this.getSettings().textFormat;
	}

	public int getSliceCount() {
		return this.getItemCount();
	}

	public ChartContext getSliceContext(final int n) {
		return this.itemAt(n);
	}

	/**
	 * Keeps the items of the points of one plot of a pie of pie group: the points its split
	 * moves to the second plot, or the others with the point that stands for them (the one past
	 * the group's points).
	 */
	void keepPoints(final boolean second) {
		final BlockFormat split = this.getGroupFormat();
		final int total = this.getSettings().getPointCount();
		final NestedArray kept = new NestedArray(ChartContext.class);
		for (int i = 0; i < this.getItemCount(); ++i) {
			final ChartContext item = this.itemAt(i);
			// An item without a series is indexed by its position. An index at or past the point
			// count never counts as moved, so with 5 points the item at index 5 is kept only when
			// second is false.
			final int index = item.series != null ? item.series.getIndex() : i;
			if ((index < total && split.isInSecondPlot(index)) == second) {
				kept.add(item);
			}
		}
		// The item list is replaced by the kept items, and the slices are then resized so the
		// shapes line up with it again.
		this.getItems().setSize(kept.size(), true);
		for (int i = 0; i < kept.size(); ++i) {
			this.getItems().set(i, kept.get(i));
		}
		this.resizeSlices(this.slices, this.getItemCount());
	}

	SliceItem getSliceItem(final int n) {
		return (SliceItem) this.getEntry(n);
	}

	PieSlice getSlice(final int n) {
		return (PieSlice) this.slices.get(n);
	}

	void resizeSlices(final NestedArray array, final int n) {
		// Slices below the old size are reused; only indices from the old size up to n get a fresh
		// PieSlice.
		final int size = array.size();
		if (size != n) {
			array.setSize(n, true);
			for (int i = size; i < n; ++i) {
				array.set(i, new PieSlice());
			}
		}
	}

	void drawSlice(final SizeProvider sizeProvider, final SliceItem sliceItem, final PieSlice slice, final double angle) {
		sliceItem.layout(sizeProvider, slice.rect, angle);
	}

	void layoutSlices(final SizeProvider sizeProvider, final boolean b) {
		final Worksheet seriesState = this.getFormat();
		final double angle = this.getStartAngle();
		final int overlap = seriesState.getClampedOffset();
		final SeriesRange dataRange = this.getRange(b);
		final ClipRect plotBounds = this.legend.plotBounds;
		this.legend.centerX = plotBounds.getCenterX();
		this.legend.centerY = plotBounds.getCenterY();
		// The center and a single radius for both axes come from plotBounds, which the view scaler
		// has already placed.
		this.legend.radiusX = this.legend.radiusY = plotBounds.getRadius();
		// The two pies of a pie of pie each show some points of the series (and the first the
		// slice standing for the second): a slice takes the value of its own point, of the total
		// of its pie.
		final boolean split = this instanceof PieChartGroup || this instanceof SliceGroup;
		// A split group sums its own slice values, so each of its pies fills 360 degrees by
		// itself; any other group divides by the legend's total weight.
		double pieTotal = 0;
		if (split) {
			for (int i = 0; i < this.getItemCount(); ++i) {
				pieTotal += this.sliceValue(dataRange, i);
			}
		}
		final double total = split ? pieTotal : this.legend.totalWeight;
		// Set to 1 when the first item has position code 11; with no items it stays 0.
		final int firstIsNone = this.getItemCount() <= 0 ? 0 : this.getSliceItem(0).getPositionCode() == 11 ? 1 : 0;
		int maxLayout = 0;
		// The largest explosion is gathered only in these cases; otherwise maxLayout stays 0 and
		// other slices' explosions do not shrink this slice.
		if (firstIsNone != 0 || !this.getViewState().isSingle() || !this.getModel().getLayoutOptions().isFixedLayout()) {
			for (int i = 0; i < this.getItemCount(); ++i) {
				maxLayout = MathUtil.max(maxLayout, this.getPoint(i).getExplosion());
			}
		}
		double start = angle;
		this.renderTarget = sizeProvider;
		for (int i = 0; i < this.getItemCount(); ++i) {
			double sweep = 0.0;
			// The sweep is proportional to the value: values 1, 1 and 2 give a total of 4 and
			// sweeps of 90, 90 and 180, each slice starting where the one before it ended. With no
			// positive total, every slice sweeps the full 360.
			if (total > 0.0) {
				sweep = 360.0 * ((split ? this.sliceValue(dataRange, i) : dataRange.getSpan(i).getValue()) / total);
			} else {
				sweep = 360.0;
			}
			final PieSlice entry = this.getSlice(i);
			final ChartSeries point = this.getPoint(i);
			final int explosion = point.getExplosion();
			entry.startAngle = start;
			entry.sweepAngle = sweep;
			entry.rect.set(plotBounds);
			this.styleSliceSimple(entry, overlap, explosion, maxLayout);
			final SliceItem item = this.getSliceItem(i);
			// The label is placed at the slice's mid angle, start + sweep / 2.
			this.drawSlice(sizeProvider, item, entry, start + sweep / 2.0);
			if (firstIsNone != 0) {
				this.legend.link(item, i, false, false);
			} else {
				this.legend.link(item, i, item.getPositionCode() != 9 || explosion > 0 || overlap > 0);
			}
			start += sweep;
		}
		// With position code 11, the legend lays out inside the view scaler's saved bounds.
		if (firstIsNone != 0) {
			this.legend.layout(this.getViewState().getBounds(), sizeProvider);
		} else {
			this.legend.layout();
		}
		this.renderTarget = null;
	}

	/** The value of the point of slice i: its place in the range of the series, or its own value. */
	double sliceValue(final SeriesRange dataRange, final int i) {
		final ChartSeries point = this.getPoint(i);
		final int index = point != null ? point.getIndex() : i;
		// Range values are used only for an index inside both the range and the series' slice
		// count. For example, index 7 with a range size of 5 falls back to the point's pie value,
		// or to 0 when there is no point.
		if (index >= 0 && index < dataRange.size() && (point == null || index < point.getSeries().getSliceCount())) {
			return dataRange.getSpan(index).getValue();
		}
		return point != null ? point.getPieValue() : 0;
	}

	@Override
	void begin(final SizeProvider sizeProvider) {
	}

	@Override
	void end(final SizeProvider sizeProvider) {
	}

	// Shrinks the slice rectangle for the explosion offsets, moves exploded slices outward
	// along their mid angle and builds the slice shape.
	void styleSlice(final PieSlice slice, final int offset, final int explosion, final int inset, final int maxExplosion, boolean moveCenter, final boolean includeSides) {
		int centerX = 0;
		int centerY = 0;
		int exploded = 0;
		final ClipRect rect = slice.rect;
		final double start = slice.startAngle;
		final double sweep = slice.sweepAngle;
		// Nothing is shrunk or moved when the offset, the explosion and the largest explosion are
		// all zero.
		if (offset > 0 || explosion > 0 || maxExplosion > 0) {
			centerX = rect.getCenterX();
			centerY = rect.getCenterY();
			// A slice counts as exploded when its explosion is set and differs from the offset; at
			// an offset of 1000, it counts only below 1000.
			exploded = explosion > -1 && explosion != offset ? 1 : 0;
			final int radius = rect.getRadius();
			if (offset == 1000 && explosion > -1) {
				exploded = explosion < offset ? 1 : 0;
			}
			// The shrink is offset / (offset + 100) of the radius: an offset of 50 with a radius
			// of 90 gives 4500 / 150 = 30 on each side.
			int shift = offset * radius / (offset + 100);
			if (exploded == 0 || offset != 0) {
				rect.inflate(-shift, -shift);
			}
			// With no group offset, every slice is shrunk by the largest explosion's share so that
			// exploded slices stay inside the plot. Then only exploded slices move.
			if (maxExplosion != 0 && offset == 0) {
				shift = maxExplosion * radius / (maxExplosion + 100);
				rect.inflate(-shift, -shift);
				moveCenter = moveCenter && (exploded != 0 || offset > 0);
			}
			if (moveCenter) {
				// An exploded slice moves by explosion% of the radius, or by explosion /
				// (explosion + 100) of it when maxExplosion is set.
				if (exploded != 0) {
					if (maxExplosion == 0) {
						shift = radius * explosion / 100;
					} else {
						shift = explosion * radius / (explosion + 100);
					}
				}
				final double mid = start + sweep / 2.0;
				// The offset follows the mid angle, rounded to the nearest pixel: a shift of 20 at
				// a mid angle of 0 moves the slice by (20, 0).
				rect.translate((int) Math.floor(shift * MathUtil.cosDegrees(mid) + 0.5), (int) Math.floor(shift * MathUtil.sinDegrees(mid) + 0.5));
			}
		}
		rect.inflate(-inset, -inset);
		SliceRenderer.buildShape(slice, rect, start, sweep, includeSides);
		if (exploded != 0) {
			// The slope between the original center and the moved center is passed to clipToSlope,
			// and the shape is rebuilt only if that call reports a change.
			final double slope = (double) (centerY - rect.getCenterY()) / (centerX - rect.getCenterX());
			if (this.sheet.clipToSlope(slope, slice.getBounds(), rect)) {
				SliceRenderer.buildShape(slice, rect, start, sweep, includeSides);
			}
		}
	}

	void styleSliceSimple(final PieSlice slice, final int offset, final int explosion, final int maxExplosion) {
		// Uses no inset, and both moves the center and includes the sides.
		this.styleSlice(slice, offset, explosion, 0, maxExplosion, true, true);
	}

	@Override
	public Label createItemLabel(final Frame frame, final ChartContext e) {
		return new SliceBinderImpl(frame, e);
	}

	@Override
	public void applyTo(final ShapeCollector t) {
		// Adds every slice outline, from the last slice to the first.
		for (int i = this.getItemCount(); i-- > 0;) {
			CellEditState.addOutline(t, this.getSliceTyped(i));
		}
	}

	@Override
	public void paintSliceBack(final ShapeCollector t, final int n) {
		CellEditState.addSelected(t, this.getSliceTyped(n));
	}

	@Override
	public boolean isStacked() {
		// A single pie always reports stacked; otherwise the group is stacked only when the
		// clamped offset is 0.
		if (this.getViewState().isSingle()) {
			return true;
		}
		return this.getFormat().getClampedOffset() == 0;
	}
}
