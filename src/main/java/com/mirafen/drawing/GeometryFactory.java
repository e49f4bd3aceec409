package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.Transform;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Makes the geometry of drawing objects (the outline a view draws and hit tests) and the
 * transforms of the views; a sheet view has one (SheetView.getRenderer).
 */
public class GeometryFactory
{
	public GeometryFactory()
	{
	}

	public Transform createTransform()
	{
		return new Transform();
	}

	/**
	 * The geometry of the object at a rectangle of the given size (only the size of rect counts:
	 * geometries are placed at 0, 0).
	 */
	public ShapeGeometry create(FormattedCell shape, Rect rect)
	{
		int kind = shape.style == 1 ? shape.state : -1;
		Outline outline = new Outline(kind);
		outline.setRect(0, 0, rect.getWidth(), rect.getHeight());
		return outline;
	}

	/**
	 * The outline of a drawing object by its kind: 0 rectangle, 1 oval, 2 line, 3 text box, 4
	 * arc, 5 rounded rectangle; anything else (pictures, groups, controls) is a rectangle.
	 */
	public static class Outline extends ShapeGeometry
	{
		private final int kind;
		private int x, y, width, height;

		Outline(int kind)
		{
			this.kind = kind;
		}

		public int getKind()
		{
			return kind;
		}

		@Override
		public void setRect(int x, int y, int width, int height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/** true for outlines that are not closed (lines, arcs) */
		public boolean isOpen()
		{
			return kind == 2 || kind == 4;
		}

		/**
		 * The outline placed at left, top with the size of the geometry.
		 */
		public Shape getShape(int left, int top)
		{
			switch (kind)
			{
				case 1:
					return new Ellipse2D.Double(left + x, top + y, width, height);
				case 2:
					return new Line2D.Double(left + x, top + y, left + x + width, top + y + height);
				case 4:
					return new Arc2D.Double(left + x - width, top + y, width * 2, height * 2, 0, 90, Arc2D.OPEN);
				case 5:
					return new RoundRectangle2D.Double(left + x, top + y, width, height, Math.min(width, height) / 3.0,
							Math.min(width, height) / 3.0);
				default:
					return new Rectangle2D.Double(left + x, top + y, width, height);
			}
		}

		/**
		 * With inside false (an object without fill, text or picture) only the outline hits.
		 */
		@Override
		public boolean hitTest(int px, int py, boolean inside)
		{
			Shape outline = getShape(0, 0);
			if (!isOpen() && inside && outline.contains(px, py))
				return true;
			Shape border = new BasicStroke(7).createStrokedShape(outline);
			return border.contains(px, py);
		}
	}
}
