/*
 * Sizes and places the plot rectangle of each pie in a chart's plot area. fitGrid picks a row and
 * column grid for several pies. layoutSeriesInto then gives each legend's plotBounds its grid
 * cell, or for a single pie the whole area less the room for labels, and adjustForMode squares the
 * rectangle unless free aspect is set. The config rectangle is shared and changed in place: the
 * gaps are taken out and then added back, and for a single pie it is reset from viewBounds, which
 * commit saves. reset sets scale to the largest group total, which size-by-value uses to shrink
 * each pie.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

/**
 * Manages the viewport, scaling, and paging for pie chart groups.
 */
public class ViewScaler {
	private PlotArea config;
	/**
	 * Set by fitGrid; both stay 0 when there are no groups.
	 */
	private int pageRows;
	private int pageCols;
	private double scale;
	/**
	 * The snapshot of config taken by commit; scrollToCenter copies it back.
	 */
	private ClipRect viewBounds;
	/**
	 * -1 means the first item's position code has not been read yet; reset clears it.
	 */
	private short cachedMode = -1;

	public ViewScaler(final PlotArea cfg) {
		this.config = cfg;
		viewBounds = new ClipRect();
	}

	public void adjustForMode(final ClipRect rect) {
		// Squares the rectangle for chart types 6 and 7 unless the worksheet allows a free aspect.
		if ((config.getChartType() == 6 || config.getChartType() == 7) && !getLayoutState().isFreeAspect()) {
			GridView.squareRect(rect);
		}
	}

	public int getCellCount() {
		return config.getGroupCount();
	}

	public Legend getSeriesAt(final int idx) {
		return config.getGroup(idx).getPlacement();
	}

	public void layoutSeries(final Legend ps) {
		final ClipRect bounds = ps.plotBounds;
		applyZoomCenter();
		// The zoom is applied to config before the copy; the plot is one pixel smaller than config
		// on each axis.
		bounds.setBounds(config.left, config.top, config.width - 1, config.height - 1);
		adjustForMode(bounds);
	}

	public void layoutSeriesInto(final Legend ps, final SizeProvider graphics) {
		final GridView grid = getConfig();
		final boolean special = isSingle();

		if (special) {
			if (grid.active) {
				scrollToCenter();

				if (this.config.getLabelFormat().usesFontSize()) {
					// Only a measure smaller than the width narrows the area: a width of 400 with
					// a measure of 300 gives a shrink of -50.
					final int shrink = (graphics.measure(this.config.getLabelFormat().getFont()) - this.config.width) / 2;
					if (shrink < 0) {
						this.config.inflate(shrink, shrink);
					}
				} else {
					adjustSeries(ps, this.config, graphics);
				}
			}
			layoutSeries(ps);
		} else {
			final ClipRect cell = ps.plotBounds;
			final int colWidthLarge = grid.colWidthLarge;
			final int rowHeightLarge = grid.rowHeightLarge;
			// The gaps are removed so that the cell pitch counts one gap per column: an index of 4
			// with 3 columns lands in row 1, column 1.
			this.config.inflate(-colWidthLarge, -rowHeightLarge);

			final int state = ps.getIndex();
			final int x = (this.config.width + colWidthLarge) / this.pageCols;
			final int y = (this.config.height + rowHeightLarge) / this.pageRows;
			final int rowIdx = state / this.pageCols;
			final int cellCount = state - this.pageCols * rowIdx;

			cell.left = this.config.left + x * cellCount;
			cell.top = this.config.top + y * rowIdx;
			cell.width = x - colWidthLarge;
			cell.height = y - rowHeightLarge;

			final int seriesCount = this.getCellCount();
			// center an incomplete last row
			if (rowIdx + 1 == this.pageRows && seriesCount % this.pageCols != 0) {
				// With 3 by 3 cells and 7 series, the last row moves right by 2 * x / 2 = x.
				cell.left += (this.pageRows * this.pageCols - seriesCount) * x / 2;
			}

			adjustForMode(cell);
			// config is restored before adjustSeries, which reads it only for the label format.
			this.config.inflate(colWidthLarge, rowHeightLarge);
			adjustSeries(ps, cell, graphics);

			if (this.getLayoutState().getPieOptions().isSizeByValue()) {
				// Relies on scale having been set by reset. A cell width of 200 with a ratio of
				// 0.5 gives an inset of 50, leaving a width of 100.
				final double ratio = ps.totalWeight / scale;
				final int inset = (int) ((cell.width - ratio * cell.width) / 2.0);
				cell.inflate(-inset, -inset);
			}
		}
	}

	public void reset() {
		scale = maxScale();
		cachedMode = -1;
	}

	public boolean needsScroll() {
		final GridView grid = this.getConfig();
		final int state = grid.colWidthLarge;
		final int size1 = grid.rowHeightLarge;
		// True when there is a positive scale and either a grid has been fitted or the area is
		// wider and taller than twice the gaps.
		return this.scale > 0.0 && (this.pageRows > 0 && this.pageCols > 0 || this.config.width > state * 2 && this.config.height > size1 * 2);
	}

	public void commit() {
		viewBounds.copyFrom(this.config);
		scrollToCenter();
	}

	// Chooses the row and column count that gives the largest square cell.
	public void fitGrid() {
		if (isSingle()) {
			pageCols = 1;
			pageRows = 1;
		} else {
			final GridView grid = getConfig();
			final int colGap = grid.colWidthLarge;
			final int rowGap = grid.rowHeightLarge;
			config.inflate(-colGap, -rowGap);

			final int seriesCount = getCellCount();
			int score = 0;
			this.pageCols = 0;
			this.pageRows = 0;

			final int totalWidth = this.config.width + colGap;
			final int totalHeight = this.config.height + rowGap;

			for (int rows = 1; rows <= seriesCount; ++rows) {
				// cols is the ceiling of count / rows, and the score is the cell's smaller side.
				// With 3 series in a 600 by 200 area and no gaps, 1 row by 3 columns scores 200,
				// beating 100 and 66. Only a strictly larger score replaces the choice, so ties
				// keep fewer rows.
				final int cols = seriesCount / rows + ((seriesCount % rows > 0) ? 1 : 0);
				final int cellWidth = totalWidth / cols - colGap;
				final int cellHeight = totalHeight / rows - rowGap;
				final int tmpScore = (cellWidth >= cellHeight) ? cellHeight : cellWidth;
				if (score < tmpScore) {
					score = tmpScore;
					pageRows = rows;
					pageCols = cols;
				}
			}
			config.inflate(colGap, rowGap);
		}
	}

	public ClipRect getBounds() {
		return viewBounds;
	}

	public boolean isSingle() {
		// A chart of type 7 or a chart with one group is laid out as a single pie.
		return this.config.getChartType() == 7 || this.getCellCount() == 1;
	}

	public boolean isEnabled() {
		return this.getConfig().active;
	}

	private void applyZoomCenter() {
		if (isLargeMode() && config.width > 0 && config.height > 0) {
			final Block seriesFormat = this.config.getGroup(0).getSettings();
			final int gap = seriesFormat.getGap();
			final int sizePercent = seriesFormat.getSizePercent();
			final boolean alt = seriesFormat.isAltLayout();
			final double gapDivisor = alt ? 400.0 : 200.0;
			final double sizeDivisor = alt ? 200.0 : 100.0;
			// Applies only to chart type 10. For example, a gap of 100 and a size of 100 without
			// the alternate layout give 1 + 0.5 + 1 = 2.5, and a width of 500 then fits a height
			// of 200.
			final double denominator = 1.0 + gap / gapDivisor + sizePercent / sizeDivisor;
			final double fitHeight = this.config.width / denominator;

			// When the height is too small for the fitted height, the width is cut to height *
			// denominator, divided by the size ratio above 100%; otherwise the height is cut,
			// grown by that ratio but capped at the real height.
			if (fitHeight > this.config.height) {
				double tmp = this.config.height * denominator;
				if (sizePercent > 100) {
					tmp /= sizePercent / 100.0;
				}
				this.config.inflate(((int) tmp - this.config.width) / 2, 0);
			} else {
				double fitWidth = this.config.width;
				double tmp = fitHeight;
				if (sizePercent > 100) {
					tmp = fitHeight * (sizePercent / 100.0);
					if (tmp > this.config.height) {
						tmp = this.config.height;
						fitWidth = this.config.height / (sizePercent / 100.0) * denominator;
					}
				}
				this.config.inflate(((int) fitWidth - this.config.width) / 2, ((int) tmp - this.config.height) / 2);
			}
		}
	}

	private void scrollToCenter() {
		if (isSingle()) {
			config.copyFrom(viewBounds);
			if (!this.isFirstNone()) {
				// Trims 6% of the width and height from each side unless the first item has
				// position code 11.
				this.config.inflate(-this.config.width * 6 / 100, -this.config.height * 6 / 100);
			}
			adjustForMode(config);
		}
	}

	private double maxScale() {
		double best = Double.NEGATIVE_INFINITY;
		for (int seriesCount = this.getCellCount(), i = 0; i < seriesCount; ++i) {
			best = Math.max(this.getSeriesAt(i).totalWeight, best);
		}
		// With no groups, best stays at negative infinity, so the scale becomes 0.
		if (Double.isInfinite(best)) {
			best = 0.0;
		}
		return best;
	}

	private GridView getConfig() {
		return this.config.grid;
	}

	private Worksheet getLayoutState() {
		return this.config.getWorksheet();
	}

	private boolean isLargeMode() {
		return this.config.getChartType() == 10;
	}

	private boolean isSpecialMode() {
		return this.config.getChartType() == 7;
	}

	private boolean isFirstNone() {
		if (!this.isSpecialMode()) {
			if (this.cachedMode == -1) {
				final ChartItem first = this.getSeriesAt(0).group.getEntry(0);
				// A missing first entry returns without caching, so the next call reads it again.
				if (first == null) {
					return false;
				}
				this.cachedMode = first.getPositionCode();
			}
			return this.cachedMode == 11;
		}
		return false;
	}

	private void adjustSeries(final Legend ps, final ClipRect s, final SizeProvider graphics) {
		int max = 0;
		final int cnt = ps.getCount();
		final boolean firstNone = this.isFirstNone();

		if (firstNone) {
			for (int i = 0; i < cnt; ++i) {
				final ChartItem item = ps.group.getEntry(i);
				int x = 0;
				if (item.isVisible() && item.hasLabelText()) {
					x = item.width;
				}
				max = Math.max(max, x);
			}

			// The shift is the smaller of the room above the cell and the room left of it beyond
			// the widest label. Its floor is minus the maximum shrink percent of the width, and
			// only a negative shift is applied.
			final int shift = Math.max(Math.min(s.top - viewBounds.top - this.config.grid.colWidthLarge, s.left - (viewBounds.left + max) - this.config.grid.colWidthExtra), -s.width * this.config.getLabelFormat().getMaxShrinkPercent() / 100);

			if (shift < 0) {
				if (config.isHorizontalOnly()) {
					s.inflate(shift, 0);
				} else {
					s.inflate(shift, shift);
				}
			}
		} else {
			// The largest label extent is measured along the view's shorter direction and skips
			// items with position code 2 or 3. It is capped at the maximum shrink percent of the
			// cell width.
			final boolean byW = viewBounds.height > viewBounds.width;

			for (int i = 0; i < cnt; ++i) {
				final ChartItem shape = ps.group.getEntry(i);
				int x = 0;
				if (shape.isVisible() && shape.getPositionCode() != 2 && shape.getPositionCode() != 3) {
					if (shape.hasLabelText()) {
						x = byW ? shape.width : shape.height;
						if (isLargeMode()) {
							x += ((SliceItem) shape).getLabelExtent(graphics) / 2;
						}
					} else {
						x = (byW ? shape.width : shape.height);
					}
				}
				max = Math.max(max, x);
			}

			max = Math.min(max, s.width * this.config.getLabelFormat().getMaxShrinkPercent() / 100);

			if (this.config.isHorizontalOnly()) {
				s.inflate(-max, 0);
			} else {
				s.inflate(-max, -max);
			}
		}
	}

	private boolean active;

	/** Scaling starts: it runs while there is room to lay several pies out in a grid. */
	public void start() {
		// Active only when needsScroll holds at the moment of the call.
		active = needsScroll();
	}

	public void stop() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	/** The grid of pies is fitted to the plot as it is now. */
	public void apply() {
		fitGrid();
	}
}
