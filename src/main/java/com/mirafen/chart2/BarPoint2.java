/*
 * Places one point radially from a slice angle. The owning series calls updateGeometry during
 * render and relayout. It projects the slice centre and the edge point at the given angle, stores
 * them as origin and end, computes the bounding box and gives the shape helper its geometry. The
 * stored width and height supply the half sizes used for bounds, text placement and setEnd.
 * recompute repeats the bounds and shape steps from the stored points and the helper's angle
 * without projecting again, so it relies on updateGeometry having run first.
 */
package com.mirafen.chart2;

import com.mirafen.chart.ChartContext;
import com.mirafen.chart.GridView;
import com.mirafen.chart.PageSetup;
import com.mirafen.chart.SliceRenderer;
import com.mirafen.chart.SliceShape;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Polygon;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Vector3;

/**
 * Represents the single point in a pie chart.
 *
 */  
public class BarPoint2 extends BarPoint 
{

	private int width;
	private int height;
	private int originX;
	private int originY;

	private SliceShape shapeHelper = new SliceShape(this);

	int endX;
	int endY;
	/**
	 * Half the x extent of the plot box, set by updateGeometry and used when bounds are computed.
	 */
	float radius;

	public BarPoint2(GridView grid, ChartContext context) {
		super(grid,context);
	}

	@Override
	public boolean isRadial() {
		return true;
	}

	@Override
	public double getAngle() {
		return shapeHelper.angle;
	}

	@Override
	public int getEndX() {
		return endX;
	}

	@Override
	public int getEndY() {
		return endY;
	}
	
	@Override
	public float getMinimum() {
		return Float.NEGATIVE_INFINITY;
	}
	
	@Override
	public void setEnd(int thinX, int thinY) {
		super.setEnd(thinX, thinY);
		// The helper always gets the stored origin and half sizes with the new end, so setEnd must
		// run after any change to them.
		shapeHelper.setGeometry(thinX, thinY, originX, originY, getHalfWidth(), getHalfHeight());
	}

	@Override
	public void paint(PageSetup page) {
		shapeHelper.paint(page, originX, originY, height);
	}

	@Override
	public void paintOutline(PageSetup page) {
		shapeHelper.paintOutline(page, originX, originY, height);
	}

	@Override
	public void layoutText(ClipRect clip, boolean forReal) {
		// The label is pushed beyond the half size by a fifteenth of the full width on both axes.
		// With width 300 and height 100, w is 150 + 20 = 170 and h is 50 + 20 = 70.
		int w = getHalfWidth() + width / 15;
		int h = getHalfHeight() + width / 15;
		left = (int) (originX + SliceRenderer.xOffset(w, shapeHelper.angle));
		top = (int) (originY + SliceRenderer.yOffset(h, shapeHelper.angle)) - getVerticalOffset();

		// When not laying out for real, left is moved back by the box width.
		if (!forReal) {
			left -= boxWidth;
		}
	}

	@Override
	public void updateHandles(boolean tmp) {
		shapeHelper.updateHandles(endX, endY, tmp);
	}

	@Override
	public void updateHandlesAt(boolean tmp, int width, int height, Vector3 value) {
		// The owning group must be a PieChart, since its shape state is passed to the helper.
		shapeHelper.updateHandlesAt(endX, endY, tmp, width, height, ((PieChart)getGroup()).shapeState, value);
	}

	@Override
	public void recompute(ClipRect clip) {

		/* Calculate the bounding box based on the center and the edge */
		SliceRenderer.computeBounds(this, originX, originY, endX, endY, radius, shapeHelper.angle, getHalfHeight(), getHalfWidth());

		if (hasShape()) {
			shapeHelper.setShape(getShapeType(), originX, originY, endX, endY);
			setDirty(false);
		}
		else
			clearShape();

		setEnd(endX, endY);

	}

	void updateGeometry(Projector context, Polygon entry, double angle, float minX, float maxX, float minY, float maxY, float minZ, float maxZ, int width, int height) {

		if (isVisible()) {

			this.width = width;
			this.height = height;

			// With minX -0.5 and maxX 0.5 the radius is 0.5.
			radius = Math.abs(maxX - minX) / 2;

			float xCenter = (minX + maxX) / 2;
			float zCenter = (minZ + maxZ) / 2;

			// Points whose angle is in the upper half are projected on the maxY face, and all
			// others on the minY face.
			boolean tmp = SliceRenderer.isInUpperHalf(angle);

			Point3D temp = context.project(xCenter, 
					tmp ? maxY : minY, 
							zCenter);

			originX = (int) temp.x;
			originY = (int) temp.y;

			// The edge point lies one radius from the centre along x and z at the slice angle.
			float xEndPt = (float) (xCenter + SliceRenderer.xOffset(radius, angle));
			float zEndPt = (float) (zCenter + SliceRenderer.yOffset(radius, angle));

			/* Change the edge point */
			temp = context.project(xEndPt, 
					tmp ? maxY : minY, 
							zEndPt);
			endX = (int) temp.x;
			endY = (int) temp.y;

			/* Calculate the bounding box based on the center and the edge */
			SliceRenderer.computeBounds(this, originX, originY, endX, endY, radius, angle, getHalfHeight(), getHalfWidth());

			// The centre is read only after computeBounds has set the box.
			this.centerX = getCenterX();
			this.centerY = getCenterY();

			if (hasShape()) {
				short s = getShapeType();

				// Shape types 2 and 3 outside the upper half are projected again on the maxY face,
				// the same face that upper-half points use.
				if (!tmp && (s == 2 || s == 3)) {
					/* Move the origin point to the bottom */
					temp = context.project(xCenter, maxY, zCenter);
					originX = (int) temp.x;
					originY = (int) temp.y;
					/* Change the edge point */
					temp = context.project(xEndPt, maxY, zEndPt);
					endX = (int) temp.x;
					endY = (int) temp.y;
				}

				shapeHelper.setShape(s, originX, originY, endX, endY);
				setDirty(false);
			}
			else
				clearShape();

			setEnd(endX, endY);

			// The angle is stored last. getAngle, recompute and layoutText read it later.
			shapeHelper.angle = angle;

		}

	}

	private int getHalfWidth() {
		return width/2;
	}

	private int getHalfHeight() {
		return height/2;
	}

}
