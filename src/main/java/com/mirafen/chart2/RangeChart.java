/*
 * A draggable label over one slice, built on two polygons. fromEntry is pointed by drag at the
 * series' slice renderer for this label's index and moved by translate. toEntry is owned here and
 * receives a copy of fromEntry on commit. updateFrom and updateTo refresh their polygon from the
 * layer prepared for the given metrics, then invalidate that layer. hasMoved compares the bounds
 * of the two. drag must run before commit, updateFrom or getFromBounds, since only drag assigns
 * fromEntry.
 */
package com.mirafen.chart2;

import com.mirafen.chart.ChartContext;
import com.mirafen.chart.DragLabel;
import com.mirafen.chart.Frame;
import com.mirafen.chart.SliceRenderer;
import com.mirafen.chart.plot.geometry.Polygon;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.SizeProvider;

public class RangeChart extends DragLabel {

	private Polygon toEntry;
	private Polygon fromEntry;
	
	public RangeChart(Frame frame, ChartContext context) {
		super(frame,context);
		toEntry = new Polygon();
	}

	@Override
	public void commit() {
		toEntry.set(fromEntry);
	}

	@Override
	public void updateFrom(SizeProvider metrics) {
		fromEntry.update(entryFor(metrics));
		refresh();
	}
	
	@Override
	public void updateTo(SizeProvider metrics) {
		toEntry.update(entryFor(metrics));
		refresh();
	}
	
	@Override
	public boolean hasMoved() {
		return !getToBounds().matches(getFromBounds());
	}
	
	@Override
	public void drag(int dx, int dy) {
		fromEntry = computeFromRange();
		super.drag(dx, dy);
	}

	@Override
	protected ClipRect getClip() {
		ClipRect clip = super.getClip();
		// The clip is extended downward by the pie's pixel height.
		clip.height += getChart().pixelSize;
		return clip;
	}
	
	@Override
	protected Region getFromBounds() {
		return fromEntry.getBounds(true);
	}

	protected Region getToBounds() {
		return toEntry.getBounds(true);
	}

	@Override
	protected int getOffset() {
				
		// find pixel offset between old center and new center.
		int newOffset = (int)SliceRenderer.distance(currentX,currentY,startX,startY);
		
		return newOffset;
		
	}

	@Override
	protected void translate(int dx, int dy) {
		fromEntry.translate(dx, dy);
	}

	private PieChart getChart() {
		return (PieChart) getSeries();
	}
	
	private Polygon computeFromRange() {
		return getChart().getRenderer(getIndex());
	}

	private Projector entryFor(SizeProvider metrics) {
		return getModel().prepare(metrics);
	}
	
	private void refresh() {
		getModel().invalidate();		
	}
	
	private ChartLayer getModel() {
		return (ChartLayer) getSeries().getDrawer();
	}

}
