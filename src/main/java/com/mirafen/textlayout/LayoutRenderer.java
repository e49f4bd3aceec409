package com.mirafen.textlayout;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextLines;
import com.mirafen.drawing.ShapeGeometry;
import com.mirafen.drawing.ShapeOutline;
import com.mirafen.graphics.ShapeMetrics;
import com.mirafen.graphics.ViewInfo;
import com.mirafen.grid.PrintSource;

import java.awt.Font;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A SizeProvider that also draws the drawing layer: the style (outline) and layout state (fill
 * and text colors) of the object being drawn, the geometry of drawing objects, transforms of
 * rotated and flipped objects, groups of drawing operations and the render mode. The drawing
 * layer's draw handlers (drawing.DrawHandler) extend it.
 */
public abstract class LayoutRenderer extends SizeProvider
{
	/** the pane drawn now (index of the pane of a sheet view); set by the view while it paints */
	private static final ThreadLocal<Integer> paneIndex = ThreadLocal.withInitial(() -> Integer.valueOf(3));

	/** the outline style of the object drawn */
	protected Border2 style;
	/** the fill and text state of the object drawn */
	protected LayoutState state;
	/** the font text is measured with when none is set */
	protected CellFormat defaultFormat;
	/** fill and stroke kinds of the last operation (0 none, 1 solid) */
	protected int fillStyle;
	protected int strokeStyle;

	private short renderMode = 2;
	private Font fontFamily;
	private Transform transform = new Transform();
	private final java.util.ArrayDeque<AffineTransform> groups = new java.util.ArrayDeque<AffineTransform>();
	private final Rect rect = new Rect();

	protected LayoutRenderer()
	{
	}

	/**
	 * Prepares the renderer: the component, graphics and settings it draws with, whether it draws
	 * for the screen, and the font text is measured with.
	 */
	public void init(java.awt.Component component, java.awt.Graphics graphics, PrintSource settings, boolean screen,
			CellFormat format)
	{
		if (graphics != null || component != null)
			prepare(component, graphics, settings, false, context);
		this.defaultFormat = format;
		if (format != null)
			setFormat(format);
	}

	/**
	 * Prepares the renderer for the collation source given (the measuring copy of a sheet's
	 * renderer); mode is the render mode of the source.
	 */
	public void initialize(java.awt.Component component, java.awt.Graphics graphics, CollationSource source, boolean screen,
			int mode)
	{
		this.context = source;
		setMode(mode);
	}

	public void setSettings(PrintSource settings)
	{
		this.source = settings;
	}

	/** the pane the sheet view draws now */
	public static int currentPane()
	{
		return paneIndex.get().intValue();
	}

	public void setStyle(Border2 style)
	{
		this.style = style;
	}

	public void setState(LayoutState state)
	{
		this.state = state;
	}

	public int getDpi()
	{
		return getDpiX();
	}

	/** rounds half up */
	public static int round(double value)
	{
		return (int) Math.floor(value + 0.5);
	}

	// transforms and groups

	/** the transform drawing coordinates go through */
	public Transform getTransform()
	{
		return transform;
	}

	/**
	 * Sets the transform of the drawing coordinates (of a rotated or flipped object).
	 */
	public void setTransform(Transform transform)
	{
		this.transform = transform != null ? transform : new Transform();
		if (g != null)
		{
			AffineTransform base = groups.isEmpty() ? null : groups.peek();
			AffineTransform t = base != null ? new AffineTransform(base) : g.getTransform();
			if (base == null)
			{
				groups.push(g.getTransform());
				t = new AffineTransform(groups.peek());
			}
			t.concatenate(this.transform.toAffineTransform());
			g.setTransform(t);
		}
	}

	/** starts a group of operations that is drawn as one (its transform is undone by endGroup) */
	public void beginGroup()
	{
		if (g != null)
			groups.push(g.getTransform());
	}

	public void endGroup()
	{
		if (g != null && !groups.isEmpty())
			g.setTransform(groups.pop());
	}

	/** intersects the clip with the rectangle */
	public void clip(Rect r)
	{
		intersectClip(r);
	}

	/** the rectangle of the next operation */
	public void setRect(int x, int y, int width, int height)
	{
		rect.set(x, y, x + width, y + height);
	}

	/**
	 * Sets the mode of drawing (1 normal, 4 magnified) with the fill and stroke kinds.
	 */
	public void setMode(int mode, int fill, int stroke)
	{
		setMode(mode);
		fillStyle = fill;
		strokeStyle = stroke;
	}

	/** sets the mode and returns the previous one */
	public short setMode(short mode)
	{
		short previous = (short) getMode();
		setMode((int) mode);
		return previous;
	}

	public short getRenderMode()
	{
		return renderMode;
	}

	public short setRenderMode(short mode)
	{
		short previous = renderMode;
		renderMode = mode;
		return previous;
	}

	/** true for renderers that only measure */
	public boolean isMeasureOnly()
	{
		return false;
	}

	// drawing of geometry

	/**
	 * Draws the outline of a drawing object's geometry at the rectangle of the metrics, with the
	 * current color.
	 */
	public void drawShape(ShapeGeometry geometry, ShapeMetrics metrics)
	{
		if (g != null && geometry != null && metrics != null)
			g.draw(geometry.getShape(metrics.getBounds().left, metrics.getBounds().top));
	}

	public void drawOutline(ShapeOutline outline, ShapeMetrics metrics)
	{
		if (g != null && outline != null)
			g.draw(outline.getShape());
	}

	public void fillOutline(ShapeOutline outline, ShapeMetrics metrics)
	{
		if (g != null && outline != null)
			g.fill(outline.getShape());
	}

	/** draws a view (a component drawn into the canvas) at x, y */
	public void drawView(ViewInfo view, int x, int y)
	{
		if (g != null && view != null)
			view.paint(g, x, y);
	}

	public void fillPolygon(Polygon polygon)
	{
		fillPolygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}

	public void drawPolygon(int[] xs, int[] ys, int start, int count)
	{
		drawPolyline(xs, ys, start, count);
		if (count > 1)
			drawLine(xs[start + count - 1], ys[start + count - 1], xs[start], ys[start]);
	}

	public void draw(Shape shape)
	{
		if (g != null)
			g.draw(shape);
	}

	public void fill(Shape shape)
	{
		if (g != null)
			g.fill(shape);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH)
	{
		draw(new RoundRectangle2D.Double(x, y, w, h, arcW, arcH));
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH)
	{
		fill(new RoundRectangle2D.Double(x, y, w, h, arcW, arcH));
	}

	/** a curve from the current point through the two control points to x2, y2 */
	public void drawCurve(double x1, double y1, double cx, double cy, double x2, double y2)
	{
		draw(new CubicCurve2D.Double(x1, y1, cx, cy, cx, cy, x2, y2));
	}

	public void fillCurve(double x1, double y1, double cx, double cy, double x2, double y2)
	{
		fill(new CubicCurve2D.Double(x1, y1, cx, cy, cx, cy, x2, y2));
	}

	public void drawImage(Image image, int x, int y)
	{
		if (g != null && image != null)
			g.drawImage(image, x, y, null);
	}

	// text

	public int charsWidth(char[] chars, int offset, int length)
	{
		return measureChars(chars, offset, length);
	}

	public int measureChars(char[] chars, int offset, int length, int style)
	{
		return measureChars(chars, offset, length);
	}

	public int getHeight()
	{
		return getLineHeight();
	}

	public int getMaxAdvance()
	{
		return getMaxCharWidth();
	}

	public Font getFontFamily()
	{
		return fontFamily;
	}

	public Font setFontFamily(Font family)
	{
		Font previous = fontFamily;
		fontFamily = family;
		return previous;
	}

	/** the font of text drawn now */
	public CellFormat getTextFont()
	{
		return getFormat() != null ? getFormat() : defaultFormat;
	}

	/** a new renderer drawing like this one */
	public LayoutRenderer create()
	{
		return (LayoutRenderer) duplicate();
	}

	/** the clip of the graphics */
	public ClipBox getClip()
	{
		java.awt.Rectangle r = g != null ? g.getClipBounds() : null;
		if (r == null)
			return new ClipBox(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
		return new ClipBox(r.x, r.y, r.width, r.height);
	}

	/** the offset that centers something of the size in the span */
	protected int centerOffset(int size, int span, boolean half)
	{
		int d = span - size;
		return half ? round(d / 2.0) : d / 2;
	}

	/** sets the font, scaled to a size for the given cell height */
	public void setFont(CellFormat font, int zoom, int height)
	{
		setScaledFont(font, zoom, height);
	}

	/** the height in twips the font has at the zoom */
	public int computeFontSize(CellFormat font, int zoom, int height)
	{
		return font != null ? font.fontSize * zoom / 100 : height;
	}

	public float scaleFactor(float value)
	{
		return value * getZoom() / 100f;
	}

	/** draws a block of lines into the rectangle */
	public void drawBlock(TextLines lines, Rect clip, long flags)
	{
		if (lines == null)
			return;
		int y = clip.top;
		for (int i = 0; i < lines.lineCount(); i++)
		{
			drawText(lines.line(i), new Rect(clip.left, y, clip.right, y + getLineHeight()), (int) flags);
			y += getLineHeight();
		}
	}

	/** draws a run of text into the rectangle */
	public void drawTextRun(StringSink text, Rect clip, Rect box)
	{
		drawText(text, box != null ? box : clip, 0);
	}

	public void drawTextRunAt(StringSink text, Rect clip, Rect box, long shift)
	{
		Rect r = new Rect(box != null ? box : clip);
		r.offset((int) shift, 0);
		drawText(text, r, 0);
	}

	/** draws one character cluster of a run */
	public void drawGrapheme(StringSink text, Rect clip, long offset, StringSink grapheme)
	{
		drawString(grapheme.toString(), clip.left + (int) offset, clip.top + getAscent());
	}

	// scaling between units

	public double scaleDoubleX(double length)
	{
		return length * getScaleX();
	}

	public int scaleToPixels(int length)
	{
		return scaleX(length);
	}

	public int unitOrScaleX(int length)
	{
		return length;
	}

	public int unitOrScaleY(int length)
	{
		return length;
	}

	public double unscaleX(double length)
	{
		return length / getScaleX();
	}

	public double unscaleY(double length)
	{
		return length / getScaleY();
	}

	public int toPixelColumn(int twips)
	{
		return convertLength(twips);
	}

	public int toPixelRow(int twips)
	{
		return convertHeight(twips);
	}

	public int offsetColumnAfter(int x, int width, boolean half)
	{
		return x + (half ? round(width / 2.0) : width / 2);
	}

	public int offsetColumnBefore(int x, int width, boolean half)
	{
		return x - (half ? round(width / 2.0) : width / 2);
	}

	public int offsetRowAfter(int y, int height, boolean half)
	{
		return y + (half ? round(height / 2.0) : height / 2);
	}

	public int offsetRowBefore(int y, int height, boolean half)
	{
		return y - (half ? round(height / 2.0) : height / 2);
	}

	public int getAscentOffset(int center, boolean half)
	{
		return half ? round((center - getAscent()) / 2.0) : (center - getAscent()) / 2;
	}

	public int getDescentOffset(int center, boolean half)
	{
		return half ? round((center - getDescent()) / 2.0) : (center - getDescent()) / 2;
	}

	/** the shift of a horizontal border line of the width */
	public int getHorizontalBorderOffset(LineBorder2 border)
	{
		return 0;
	}

	public int getVerticalBorderOffset(LineBorder2 border)
	{
		return 0;
	}
}
