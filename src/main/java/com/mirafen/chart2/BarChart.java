/*
 * Lays out and draws one series as a single BarSet shape. render maps each point's category and
 * value through the main and shadow scales and stores the positions in the group's highlight
 * layout. It draws each point, then lays the bar set out between the layout's start and end and
 * adds it to the group. The bar set is the only entry (index 0). It is created by createShape and
 * resized in sync to one bar fewer than there are points. Hit testing, outlines, contexts and
 * region writing all reach the bars through it, shifting indexes by one between bars and points.
 */
package com.mirafen.chart2;

import com.mirafen.chart.Bounds;
import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.CellEditState;
import com.mirafen.chart.ChartContext;
import com.mirafen.chart.GridView;
import com.mirafen.chart.SeriesRange;
import com.mirafen.chart.plot.geometry.Bar;
import com.mirafen.chart.plot.geometry.BarSet;
import com.mirafen.chart.plot.geometry.Outline;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.Solid;
import com.mirafen.textlayout.ShapeCollector;
import com.mirafen.textlayout.Region;

class BarChart extends BarSeriesBase {

	BarChart(GridView grid) {
		super(grid);
	}

	@Override
	public boolean accepts(CellBorderInfo info) {
		return info.getChartType() == 1;
	}

	@Override
	public Region getItemBounds(int index) {
		return getBar(index).getBounds();
	}

	@Override
	public int getLastIndex() {
		return getPointCount() - 1;
	}

	@Override
	public boolean isPointBased() {
		return false;
	}

	@Override
	public void render(Projector context) {

		BarGroup group = getGroup();
		com.mirafen.chart2.BarSet xScale = getMainBar();
		com.mirafen.chart2.BarSet yScale = getShadowBar();
		SeriesRange values = getLayoutInfo();

		BarLayout g = group.getHighlight();
		// The highlight layout is sized for every point before the loop writes positions into it
		// by index.
		g.reset(getPointCount(), false);
		Point3D point = g.getPoint();
		computeBounds(point);

		boolean transparent = false;
		
		for (int i = 0; i < this.getPointCount(); i++) {

			Bounds range = values.get(i);
			float cx = xScale.toPosition(range.getCategory(), false);
			float cy = yScale.toPosition(range.getValue(), false);

			g.setPoint(i, cx, cy);
			// drawAt reports whether this point is transparent.
			boolean pointTransparent = drawAt(context, point, cx, cy, i);
			// A single transparent point is enough to pass true to updateTransparency for the
			// whole bar set.
			transparent |= pointTransparent;
			
		}

		// The layout is finished before its start and end are read for the bar layout below.
		g.finish(false);

		BarSet bars = getBars();
		bars.layout(context, g.getStart(), g.getEnd());
		bars.setShape(context, (short) 0);

		group.addItem(bars);
		
		updateTransparency(bars, transparent);

	}

	@Override
	void hitTestAxis(CellEditState state, int axis) {
		// Every bar containing the edit state's origin cell is hit tested, so more than one match
		// can be reported.
		for (int i=0, count = getBarCount(); i < count; i++) {
			Bar bar = getBar(i);
			if (bar.contains(state.originRow, state.originCol))
				hitTestItem(state, getContext(i));			
		}
	}

	@Override
	Solid createShape() {
		return new BarSet();
	}

	@Override
	int getShapeCount() {
		return 1;
	}

	@Override
	Outline getOutline(int index) {
		return getBar(index).getOutline();
	}

	@Override
	int getHitCount() {
		return getBarCount();
	}

	@Override
	ChartContext getLabelContext(int index) {
		// Bar index i pairs with point context i + 1, so bar 0 uses context 1.
		return contextAt(index + 1);
	}

	@Override
	ChartContext getContext(int index) {
		return contextAt(index + 1);
	}

	@Override
	void sync() {
		super.sync();		
		// With 5 points the bar set is resized to 4 bars, one per point after the first.
		getBars().resize( getPointCount() - 1);
	}

	private BarSet getBars() {
		return (BarSet) entryAt(0);
	}

	private Bar getBar(int seriesIndex) {
		return getBars().getBar(seriesIndex);
	}

	private int getBarCount() {
		return getBars().getBarCount();
	}

	@Override
	public void write(ShapeCollector stream) {
		int i = getPointCount();
		// Counts down from the last point to index 1, because index 0 has no bar and writes
		// nothing.
		while (i-- > 1) {
			write(stream,i);
		}
	}

	@Override
	public void write(ShapeCollector stream,int index) {
		// array is zero based here.
		if (index > 0) {
			// Point index 1 writes bar 0, and point index 4 writes bar 3.
			Bar bar = getBar(index - 1);
			CellEditState.writeBarRegion(stream, bar.getBounds());
		}
	}

}
