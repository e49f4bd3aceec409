/*
 * Lays out the slices of one series. render splits 360 degrees among the points by each value's
 * share of shapeState's total weight. Each slice polygon is rendered inside a clip that explosion
 * offsets shrink and shift. Each visible point's geometry is then placed at the middle of its
 * slice and registered with the scene and shapeState. Markers of non-opaque slices are added after
 * the loop. shapeState.bounds is the same rectangle that render restores and renderSlice changes,
 * so every grow or translate on it is undone before the next step. The projector is kept in a
 * field only while render runs.
 */
package com.mirafen.chart2;

import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.CellEditState;
import com.mirafen.chart.ChartContext;
import com.mirafen.chart.Frame;
import com.mirafen.chart.GridView;
import com.mirafen.chart.Label;
import com.mirafen.chart.Legend;
import com.mirafen.chart.SeriesRange;
import com.mirafen.chart.SliceRenderer;
import com.mirafen.chart.ViewScaler;
import com.mirafen.chart.Worksheet;
import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Polygon;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.Segment;
import com.mirafen.chart.plot.geometry.Solid;
import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ShapeCollector;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.SizeProvider;

/**
 * Represents the series in a pie chart.
 */
class PieChart extends ChartItem {

	private Projector context;
	int pixelSize;

	Legend shapeState = new Legend(this);

	PieChart(GridView grid) {
		super(grid);
	}

	@Override
	public void unionBounds(ClipRect clip) {
		super.unionBounds(clip);

		int size = getPointCount();

		while (size-->0) {
			// Grow each slice by the grid inset before merging it.
			Polygon tmp = getRenderer(size);
			// Each rectangle is grown by the sheet's line width on every side before it is added,
			// then shrunk back.
			ClipRect rc = tmp.getShapeBounds(true).toRect();
			rc.grow(sheet.lineWidth, sheet.lineWidth);
			clip.add(rc);
			rc.grow(-sheet.lineWidth, -sheet.lineWidth);
			rc = tmp.getBounds(true).toRect();
			rc.grow(sheet.lineWidth, sheet.lineWidth);
			clip.add(rc);
			rc.grow(-sheet.lineWidth, -sheet.lineWidth);
		}
	}

	@Override
	public boolean accepts(CellBorderInfo info) {
		return info.getChartType() == 6;
	}

	@Override
	public com.mirafen.chart.ChartItem createEntry(ChartContext pointContext) {
		return new BarPoint2(sheet, pointContext);
	}

	public Region getPointBounds(int index) {
		return getItem(index).getBounds(true);
	}

	@Override
	public Region getItemBounds(int index) {
		return getPointBounds(index);
	}
	
	@Override
	public Legend getShapeState() {
		return shapeState;
	}

	@Override
	public void load(CellBorderInfo info) {
		super.load(info);
		shapeState.setChanged(true);
	}

	@Override
	public boolean isChanged() {
		return shapeState.hasChanged();
	}

	@Override
	public void render(Projector context) {
		ChartScene scene = getOwner();
		Worksheet worksheet = getFormat();
		SeriesRange values = getLayoutInfo();
		ViewScaler magic = getLabelSet();
		SizeProvider metrics = context.getGraphics();

		Point3D min = getMinPoint();
		Point3D max = getMaxPoint();

		this.context = context;

		shapeState.begin(metrics);

		magic.layoutSeriesInto(shapeState,metrics);
		// h2000 is the same object as shapeState.bounds, which renderSlice grows and translates
		// for each slice.
		ClipRect h2000 = shapeState.bounds;
		scene.setClip(context, h2000);

		double sum = shapeState.totalWeight;
		double start = getAngle();
		int orig_punched = worksheet.getClampedOffset();
		// Integer division gives a step of 3.
		int inc = 360 / 120;

		updateLabelBounds(context,min.x, max.x, min.y, max.y, min.z, max.z);

		NestedArray otherLabels = sheet.obtainList();
		otherLabels.setSize(0, false);

		// The first point's shape type decides the labelling mode for the whole series, and an
		// empty series never uses it.
		boolean singleLabelsOnly = getPointCount() > 0 && getSeriesAt(0).getShapeType() == 11;

		// largest explosion of all points
		int shared = 0;
		// shared stays 0 unless this condition holds; otherwise it becomes the largest explosion
		// among the points.
		if (singleLabelsOnly || !getLabelSet().isSingle() || !getSettings().isActive()) {
			for (int i = 0; i < getPointCount(); i++) {
				shared = com.mirafen.numeric.MathUtil.max(shared, getPoint(i).getExplosion());
			}
		}

		for (int i = 0; i < getPointCount(); i++) {
			// The slice angle is its share of the total, so a value of 25 in a total of 100 spans
			// 90 degrees. A zero total gives every slice a zero angle.
			double angle = sum == 0 ? 0 : 360.0 * (values.get(i).getValue() / sum);
			Polygon entry = getRenderer(i);
			// The clip's values are saved here and restored after the slice, so each slice starts
			// from the same rectangle.
			int left = h2000.left;
			int top = h2000.top;
			int boxWidth = h2000.width;
			int boxHeight = h2000.height;
			int punched = getPoint(i).getExplosion();

			renderShape(context,entry,start,angle,orig_punched,punched,1.0F,inc,shared);

			// slices that are not opaque get their markers after the loop
			if (!entry.getStyle().isOpaque()) {
				otherLabels.add(entry);
			}
			else
				appendMarkers(entry, scene,context);

			BarPoint2 point = getSeriesAt(i);
			if (point.isVisible()) {

				int width = measureSpan(context, min.x, max.x, min.y, min.z, max.z, true);
				int height = measureSpan(context, min.x, max.x, min.y, min.z, max.z, false);

				// The point sits at the middle of its slice: a slice starting at 90 with angle 60
				// gets 120.
				point.updateGeometry(context, entry, start + angle/2, 
						min.x, max.x, min.y, max.y, min.z, max.z, 
						width, 
						height);

				if (point.hasPointGroup())
					scene.addItem(point.getPointGroup());

				scene.addItem((Drawable) point);

				if (singleLabelsOnly) {
					shapeState.addPoint(point, i, false, false);
				}
				else
					shapeState.addPointAuto(point, i, (point.getShapeType()!=9)||punched>0||orig_punched>0);

			}

			h2000.setBounds(left, top, boxWidth, boxHeight);
			// The next slice starts where this one ends.
			start += angle;
		}



		// Markers of non-opaque slices are added only after every slice has been rendered.
		for (int i=0; i < otherLabels.size(); i++) {
			Polygon fill = (Polygon) otherLabels.get(i);
			appendMarkers(fill,scene, context);
		}

		sheet.releaseList();

		int punched;

		// shared is used only when the series offset is zero: offset 0 with shared 25 gives 25,
		// while offset 10 gives 10.
		if (shared!=0 && orig_punched==0) {
			punched = shared;
		}
		else
			punched = orig_punched;

		if (punched>0) {
			int padding = 100;
			// With punched 25 and spanX 200, dx is 25 * 200 / 2 / 125 = 20.
			int dx = punched * shapeState.spanX/2 / (punched+padding);
			int dy = punched * shapeState.spanY/2 / (punched+padding);

			h2000.grow(-dx, -dy);

			scene.setClip(context, h2000);


			// When the series offset was used, only the centre and pixel size are recomputed;
			// otherwise all label bounds are measured again.
			if (punched==orig_punched) {

				// shift the pie to mid-position
				setLabelCenter(context, min.x, max.x, max.y, min.z, max.z);
				setPixelSize(context, min.y, max.y);
			}
			else
				updateLabelBounds(context, min.x, max.x, min.y, max.y, min.z, max.z);

			// The clip is grown back by the same amounts, so the final clip matches the rectangle
			// before shrinking.
			h2000.grow(dx, dy);
		}

		scene.setClip(context, h2000);

		placeLabel(context,scene, magic, min.x, max.x, min.y, max.y, min.z,max.z);

		if (singleLabelsOnly) {
			shapeState.finishShared(getLabelSet().getBounds(), metrics);
		}
		else
			shapeState.finish();

		this.context = null;

	}

	/**
	 * Recalculate pie chart without changing input parameters. 
	 */
	@Override
	public void relayout() {
		Point3D min = getMinPoint();
		Point3D max = getMaxPoint();

		// The stored angle of each point is reused, so the slices are not split again.
		int width = measureSpan(context, min.x, max.x, min.y, min.z, max.z, true);
		int height = measureSpan(context, min.x, max.x, min.y, min.z, max.z, false);

		// recalculate the graphical shape
		for (int i = 0; i < getPointCount(); i++) {
			BarPoint2 point = getSeriesAt(i);
			Polygon entry = getRenderer(i);
			if (point.isVisible())
				point.updateGeometry(context, entry, point.getAngle(), 
						min.x, max.x, min.y, max.y, min.z, max.z, 
						width, 
						height);
		}
	}

	@Override
	boolean tryHit(CellEditState state, Drawable drawable) {

		int itemCount = getItemCount();
		if (drawable instanceof Segment) {

			for (int i=0; i<itemCount; i++) {
				Segment area = (Segment) drawable;
				// A segment owned by item i reports that item's context, and the search stops at
				// the first match.
				if (getItem(i) == area.getOwner()) {
					ChartContext item = contextAt(i);
					hitTestItem(state, item);
					return true;
				}
			}

		}

		return super.tryHit(state, drawable);

	}

	@Override
	Solid createShape() {
		return new Polygon();
	}

	ChartScene getOwner() {
		return (ChartScene) getLayer();
	}

	ViewScaler getLabelSet() {
		return getOwner().lighting;
	}

	BarPoint2 getSeriesAt(int index) {
		return (BarPoint2) pointAt(index);
	}

	Polygon getRenderer(int index) {
		return (Polygon) entryAt(index);
	}

	void placeLabel(Projector context,ChartLayer group, ViewScaler shape, float minX,
			float maxX, float minY, float maxY, float minZ, float maxZ) {

		// The label band runs from the projected maxY at minZ to minY at maxZ, and is set only for
		// an enabled single label set.
		if (shape.isEnabled() && shape.isSingle()) {

			int top = (int) context.project(0, maxY, minZ).y;
			int bottom = (int) context.project(0, minY, maxZ).y;

			group.labelTop = top;
			group.labelHeight = Math.abs(top - bottom);

		}

	}

	void renderSlice(Projector context, Polygon entry, double angle, double angleSpan, int punched, int sharedPunch, int shift, 
			boolean updateMinPunch, boolean rotation, float factor, int inc, int sharedMax) {

		int startOrigin = 0;
		int endOrigin = 0;
		boolean canRemovePunch = false;

		ClipRect bounds = shapeState.bounds;
		ChartScene scene = getOwner();
		Point3D min = getMinPoint();
		Point3D max = getMaxPoint();
		int halfSpanX = shapeState.spanX / 2;
		int halfSpanY = shapeState.spanY / 2;

		if (punched > 0 || sharedPunch > 0 || sharedMax > 0) {

			startOrigin = shapeState.centerX;
			endOrigin  = shapeState.centerY;

			// The shared offset can be removed only when it is set and differs from this slice's
			// offset.
			canRemovePunch = sharedPunch > -1 && sharedPunch != punched;

			// An offset of 1000 allows removal only when the shared offset is smaller.
			if (punched==1000 && sharedPunch > -1) {
				canRemovePunch = sharedPunch < punched;
			}

			// With punched 50 and a half span of 100, dx is 50 * 100 / 150 = 33.
			int dx = punched * halfSpanX / (punched + 100);
			int dy = punched * halfSpanY / (punched + 100);

			// The clip is shrunk unless a removable shared offset applies to an unexploded slice.
			if (!canRemovePunch || punched != 0) {
				bounds.grow(-dx, -dy);
			}

			if (sharedMax != 0 && punched == 0) {
				dx = sharedMax * halfSpanX / (sharedMax + 100);
				dy = sharedMax * halfSpanY / (sharedMax + 100);
				bounds.grow(-dx, -dy);
				updateMinPunch = updateMinPunch && (canRemovePunch || punched > 0);
			}

			if (updateMinPunch) {
				if (canRemovePunch) {
					if (sharedMax == 0) {
						// Without a largest offset the shift is linear: shared offset 10 with a
						// half span of 100 gives 20.
						dx = 2 * halfSpanX * sharedPunch / 100;
						dy = 2 * halfSpanY * sharedPunch / 100;
					}
					else {
						dx = sharedPunch * halfSpanX / (sharedPunch + 100);
						dy = sharedPunch * halfSpanY / (sharedPunch + 100);
					}
				}

				// move the slice out along the middle of its arc
				double perimeterCenter = angle + angleSpan/2;
				// The offset is rounded to the nearest pixel.
				bounds.translate((int) Math.floor(dx * com.mirafen.numeric.MathUtil.cosDegrees(perimeterCenter) + .5),
						(int) Math.floor(dy * com.mirafen.numeric.MathUtil.sinDegrees(perimeterCenter) + .5));
			}

		}

		int expansion = shift;

		// shift of 0, as renderShape passes, leaves the clip size unchanged.
		bounds.grow(-expansion, -expansion);

		scene.setClip(context, bounds);

		entry.render(context, min.x, max.x, min.y, max.y, min.z, max.z, angle, angleSpan, factor,inc);

		if (canRemovePunch) {

			// The slope runs from the saved pie centre to the centre of the moved clip.
			double slope = (double) (endOrigin - bounds.getCenterY()) / (startOrigin - bounds.getCenterX());

			// render again when the bounds had to be adjusted
			if (sheet.clipToSlope(slope, entry.getBounds(true).toRect(), bounds)) {
				scene.setClip(context, bounds);
				entry.render(context, min.x, max.x, min.y, max.y, min.z, max.z, angle, angleSpan, factor,inc);
			}

		}

	}

	void renderShape(Projector context, Polygon entry, double angle, double angleSpan, int punched, int sharedPunch, float factor, int inc, int sharedMax) {

		// Always lets the offset move the slice, with no extra inset.
		renderSlice(context, entry, angle, angleSpan, punched, sharedPunch, 0, true, true, factor,inc	,sharedMax);

	}

	private void appendMarkers(Polygon fill, ChartLayer scene, Projector context) {

		for (int i = 0; i < fill.getSegmentCount(); i++) {
			Segment shape = fill.getSegment(i);
			if (shape.isMarked()) {
				shape.project(context,i);
				scene.addItem(shape);
			}
		}

	}

	private int measureSpan(Projector context, float minX,
			float maxX, float minY, float minZ,
			float maxZ, boolean isWidth) {
		Object none = null;
		float xRadius = Math.abs(maxX - minX) / 2;
		float xCenter = (minX + maxX) / 2;
		float zCenter = (minZ + maxZ) / 2;

		int span;

		// Width is the x distance between the edge points at 0 and 180 degrees; height is the y
		// distance between those at -90 and 90. Both are projected on the minY plane.
		if (isWidth) {

			float x1 = (float) (xCenter + SliceRenderer.xOffset(xRadius, 0.0));
			float y1 = minY;
			float z1 = (float) (zCenter + SliceRenderer.yOffset(xRadius, 0.0));

			Point3D first = context.project(x1, y1, z1);

			float x2 = (float) (xCenter + SliceRenderer.xOffset(xRadius, 180.0));
			float y2 = minY;
			float z2 = (float) (zCenter + SliceRenderer.yOffset(xRadius, 180.0));

			Point3D second = context.project(x2, y2, z2);

			span = Math.abs((int) first.x - (int) second.x);

		}
		else {

			float x1 = (float) (xCenter + SliceRenderer.xOffset(xRadius, -90.0));
			float y1 = minY;
			float z1 = (float) (zCenter + SliceRenderer.yOffset(xRadius, -90.0));

			Point3D min = context.project(x1, y1, z1);

			x1 = (float) (xCenter + SliceRenderer.xOffset(xRadius, 90.0));
			y1 = minY;
			z1 = (float) (zCenter + SliceRenderer.yOffset(xRadius, 90.0));

			Point3D max = context.project(x1, y1, z1);

			span = Math.abs((int) min.y - (int) max.y);

		}

		return span;

	}

	private void setLabelCenter(Projector context, float minX,
			float maxX, float maxY, float minZ,
			float maxZ) {
		Point3D max;
		float x1 = (minX + maxX) / 2;
		float y1 = maxY;
		float z1 = (minZ + maxZ) / 2;
		max = context.project(x1, y1, z1);

		shapeState.centerX = (int) max.x;
		shapeState.centerY = (int) max.y;
	}

	private void setPixelSize(Projector context, float minY, float maxY) {
		Point3D max;// get the pixel height of the pieSize.

		Point3D min = context.project(0, maxY, 0);
		max = context.project(0, minY, 0);

		// The vertical pixel distance between the maxY and minY planes at the origin.
		pixelSize = Math.abs((int)min.y - (int)max.y);
	}

	private void updateLabelBounds(Projector context, float minX,
			float maxX, float minY, float maxY, float minZ,
			float maxZ) {

		setLabelCenter(context, minX, maxX, maxY, minZ, maxZ);
		setPixelSize(context, minY, maxY);

		// maxY is passed in the minY slot, so these spans are measured on the maxY plane.
		shapeState.spanX = measureSpan(context, minX, maxX, maxY, minZ, maxZ, true);
		shapeState.spanY = measureSpan(context, minX, maxX, maxY, minZ, maxZ, false);

	}

	@Override
	public Label createItemLabel(Frame frame,ChartContext labelContext) {
		return new RangeChart(frame,labelContext);
	}

	@Override
	public void write(ShapeCollector stream) {
		int i = getPointCount();

		// Writes every point's bounds from last to first.
		while (i-- > 0) {
			CellEditState.writePieRegion(stream, getPointBounds(i));
		}
	}

	@Override
	public void write(ShapeCollector stream, int index) {
		Region bounds = getPointBounds(index);
		CellEditState.writeRegion(stream,bounds);
	}

	@Override
	public boolean allowsLabelSharing() {
		boolean allSingleLabelsWithShapes = getLabelSet().isSingle();
		if (allSingleLabelsWithShapes) {
			return true;
		}
		// Without a single label set, labels are shared only when the series offset is zero.
		return getFormat().getClampedOffset()==0;
	}
	

}
