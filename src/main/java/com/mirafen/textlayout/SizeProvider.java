package com.mirafen.textlayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import com.mirafen.chart.GridView;
import com.mirafen.chart.ViewPainter;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;
import com.mirafen.collation.TextLines;
import com.mirafen.cursors.SheetComponent;
import com.mirafen.graphics.PolyPath;
import com.mirafen.graphics.SelectionRange;
import com.mirafen.grid.PrintSource;

/**
 * The measuring and drawing context of painting and printing. It wraps one java.awt.Graphics
 * (screen, image or printer page) and knows its resolution, the zoom and the origin, the current
 * font, pens, brushes and clip, and how to lay text out in boxes.
 *
 * <p>Units. Drawing calls take device pixels. The convert and scale calls map logical units to
 * pixels: lengths in twips (1/1440 inch) scaled by resolution and zoom (convertLength,
 * convertHeight, convertX/Y after the origin), and 96-dpi pixels scaled by resolution and zoom
 * (scaleX/Y, pixelWidth/Height). Font heights are in twips.
 *
 * <p>Colors. A color argument below {@link ColorPalette#getSize()} is a palette index, resolved
 * through the component or the palette; any other value is 0xAARRGGBB with the high byte as alpha
 * (0 meaning opaque).
 *
 * <p>Text flags (drawText, layoutText, drawHeaderText): bits 0-3 horizontal alignment (1 left, 2
 * center, 4 right, 8 justify), 0x20 vertical center, 0x40 bottom, 0x80 single line, 0x100 wrap words
 * within the width, 0x200 measure only (the rectangle receives the text extent), 0x400 no clip,
 * 0x800 break at line breaks, 0x2000 take the alignment from the text format, 0x8000 general
 * alignment, 0x4000000 shrink the box to the text, 0x10000000 left-to-right, 0x20000000
 * right-to-left, bits 16-23 the indent in steps of {@link #getIndentWidth()}, bits 32-47 the
 * rotation (see {@link #rotationFlags(short)}).
 *
 * <p>Providers are pooled: the graphics helper keeps free ones linked through {@link #next} and
 * prepares one for each paint. RenderContext is the concrete provider on AWT graphics; other
 * providers (the scaled painter of drawings, the hit-test adapter) wrap or extend it.
 */
public abstract class SizeProvider implements Cloneable
{
	public static final long ALIGN_LEFT = 0x1L;
	public static final long ALIGN_CENTER = 0x2L;
	public static final long ALIGN_RIGHT = 0x4L;
	public static final long ALIGN_JUSTIFY = 0x8L;
	public static final long VALIGN_CENTER = 0x20L;
	public static final long VALIGN_BOTTOM = 0x40L;
	public static final long SINGLE_LINE = 0x80L;
	public static final long WORD_WRAP = 0x100L;
	public static final long MEASURE_ONLY = 0x200L;
	public static final long NO_CLIP = 0x400L;
	public static final long LINE_BREAKS = 0x800L;
	public static final long FORMAT_ALIGNMENT = 0x2000L;
	public static final long GENERAL_ALIGNMENT = 0x8000L;
	public static final long SHRINK_TO_TEXT = 0x4000000L;
	public static final long RIGHT_TO_LEFT = 0x20000000L;

	/** Fill patterns of cell formats, 8 rows of 8 bits each; pattern 1 is solid. */
	private static final int[][] PATTERNS = {
			null,
			null,
			{ 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55 },
			{ 0xEE, 0xBB, 0xEE, 0xBB, 0xEE, 0xBB, 0xEE, 0xBB },
			{ 0x88, 0x22, 0x88, 0x22, 0x88, 0x22, 0x88, 0x22 },
			{ 0xFF, 0xFF, 0x00, 0x00, 0xFF, 0xFF, 0x00, 0x00 },
			{ 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC, 0xCC },
			{ 0x33, 0x66, 0xCC, 0x99, 0x33, 0x66, 0xCC, 0x99 },
			{ 0xCC, 0x66, 0x33, 0x99, 0xCC, 0x66, 0x33, 0x99 },
			{ 0xCC, 0xCC, 0x33, 0x33, 0xCC, 0xCC, 0x33, 0x33 },
			{ 0xCC, 0xFF, 0x33, 0xFF, 0xCC, 0xFF, 0x33, 0xFF },
			{ 0xFF, 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00, 0x00 },
			{ 0x88, 0x88, 0x88, 0x88, 0x88, 0x88, 0x88, 0x88 },
			{ 0x11, 0x22, 0x44, 0x88, 0x11, 0x22, 0x44, 0x88 },
			{ 0x88, 0x44, 0x22, 0x11, 0x88, 0x44, 0x22, 0x11 },
			{ 0xFF, 0x88, 0x88, 0x88, 0xFF, 0x88, 0x88, 0x88 },
			{ 0x99, 0x66, 0x66, 0x99, 0x99, 0x66, 0x66, 0x99 },
			{ 0x80, 0x00, 0x08, 0x00, 0x80, 0x00, 0x08, 0x00 },
			{ 0x80, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00 } };

	/** The next free provider in the pool of the graphics helper. */
	public SizeProvider next;

	protected Graphics2D g;
	protected Component component;
	protected PrintSource source;
	protected CollationSource context;
	protected boolean rightToLeft;
	protected boolean printer;
	protected boolean preview;
	protected boolean printMode;

	protected double resolutionX = 96;
	protected double resolutionY = 96;
	protected int zoom = 100;
	protected int originX;
	protected int originY;
	protected short orientation;
	protected short rotation;
	protected int mode;
	protected int lineCount;
	protected int measuredHeight;

	protected ColorPalette palette;
	protected CellFormat format;
	private Font font;
	private FontMetrics metrics;
	private int fontZoom = 100;

	private int textColor = 0;
	private int penColor = 0;
	private int penWidth = 1;
	private int penStyle = 0;
	private int brushColor = 1;
	private int patternIndex = 1;
	private int patternBackground = 1;
	private int fillColor = 1;
	private int lineColor = 0;
	private int background = 1;
	private int foreground = 0;
	private float alpha = 1f;
	private boolean xorMode;
	private com.mirafen.textlayout.Paint paint;

	private GeneralPath path;
	private double vectorX;
	private double vectorY;
	private double vectorZ;
	private SelectionRange selection;
	private ViewPainter painter;
	private PainterChain painters;
	private GridView view;
	private Rect sizeRect;
	private Record record;
	private ArrayList<Record> records = new ArrayList<Record>();

	private ArrayList<Shape> clipStack = new ArrayList<Shape>();
	private ArrayList<Graphics2D> stateStack = new ArrayList<Graphics2D>();
	private Shape baseClip;

	protected SizeProvider()
	{
	}

	// ------------------------------------------------------------------ set-up

	/**
	 * Makes this provider draw on graphics g for the given component and page source. A printer
	 * device draws at 72 units per inch (the Java 2D printing space), a screen at the toolkit's
	 * resolution.
	 */
	public void prepare(Component component, Graphics g, PrintSource source, boolean rightToLeft, CollationSource context)
	{
		this.component = component;
		this.g = (Graphics2D) g;
		this.source = source;
		this.rightToLeft = rightToLeft;
		this.context = context;
		GraphicsDevice device = this.g.getDeviceConfiguration().getDevice();
		printer = device.getType() == GraphicsDevice.TYPE_PRINTER;
		double dpi = printer ? 72 : screenResolution();
		resolutionX = resolutionY = dpi;
		baseClip = this.g.getClip();
		if (source instanceof SheetComponent)
			palette = ((SheetComponent) source).getFormatCache();
		this.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		font = null;
		metrics = null;
	}

	private static int screenResolution()
	{
		if (GraphicsEnvironment.isHeadless())
			return 96;
		try
		{
			return Toolkit.getDefaultToolkit().getScreenResolution();
		}
		catch (RuntimeException e)
		{
			return 96;
		}
	}

	/**
	 * Forgets the graphics and everything set since prepare, so that the provider can go back to
	 * the pool.
	 */
	public void reset()
	{
		g = null;
		component = null;
		source = null;
		context = null;
		baseClip = null;
		clipStack.clear();
		stateStack.clear();
		records.clear();
		record = null;
		path = null;
		format = null;
		font = null;
		metrics = null;
		zoom = 100;
		originX = originY = 0;
		rotation = 0;
		alpha = 1f;
		xorMode = false;
		selection = null;
		lineCount = 0;
		printMode = false;
		palette = null;
	}

	/**
	 * A provider on a copy of the same graphics with the same settings.
	 */
	public SizeProvider duplicate()
	{
		try
		{
			SizeProvider p = (SizeProvider) clone();
			p.next = null;
			p.records = new ArrayList<Record>(records);
			p.clipStack = new ArrayList<Shape>(clipStack);
			p.stateStack = new ArrayList<Graphics2D>();
			if (g != null)
				p.g = (Graphics2D) g.create();
			return p;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void dispose()
	{
		if (g != null)
			g.dispose();
		reset();
	}

	/** Starts a drawing pass: the state is saved so that end can restore it. */
	public void begin()
	{
		save();
	}

	public void end()
	{
		restore();
	}

	public Graphics2D getGraphics()
	{
		return g;
	}

	public Component getComponent()
	{
		return component;
	}

	public PrintSource getSettings()
	{
		return source;
	}

	public CollationSource getContext()
	{
		return context;
	}

	public boolean isRightToLeft()
	{
		return rightToLeft;
	}

	public boolean isPrinter()
	{
		return printer;
	}

	public boolean isPrinting()
	{
		return printer || printMode;
	}

	public boolean isPrintMode()
	{
		return printMode;
	}

	public void setPrintMode(boolean printMode)
	{
		this.printMode = printMode;
	}

	/**
	 * Draws for a printer (page counting or a page on a graphics that is no printer device):
	 * isPrinting holds, as for a printer device.
	 */
	public void setPrinting(boolean printing)
	{
		setPrintMode(printing);
	}

	public boolean isPreview()
	{
		return preview;
	}

	/** True for a provider that wraps another one (as the hit-test adapter does). */
	public boolean isAdapter()
	{
		return false;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getMode()
	{
		return mode;
	}

	public short getOrientation()
	{
		return orientation;
	}

	/** 1 for portrait, 0 for landscape pages. */
	public void setOrientation(short orientation)
	{
		this.orientation = orientation;
	}

	public ColorPalette getPalette()
	{
		return palette;
	}

	public void setPalette(ColorPalette palette)
	{
		this.palette = palette;
	}

	public void setView(GridView view)
	{
		this.view = view;
	}

	public void setPainter(ViewPainter painter)
	{
		this.painter = painter;
	}

	/**
	 * The painters installed on this provider; made on first use.
	 */
	public PainterChain getPainters()
	{
		if (painters == null)
			painters = new PainterChain();
		return painters;
	}

	public SelectionRange getSelection()
	{
		return selection;
	}

	/**
	 * Maps a selection to this provider's device; a plain provider draws in its own space, so the
	 * selection stays as it is.
	 */
	public SelectionRange transformSelection(SelectionRange selection)
	{
		return selection;
	}

	/** Opens a record that the drawing that follows belongs to, inside any open record. */
	public void beginRecord(Record r)
	{
		if (record != null)
			records.add(record);
		record = r;
	}

	public void endRecord()
	{
		record = records.isEmpty() ? null : records.remove(records.size() - 1);
	}

	/** The direction of 3D drawing that follows. */
	public void setVector(double x, double y, double z)
	{
		vectorX = x;
		vectorY = y;
		vectorZ = z;
	}

	// ------------------------------------------------------------------ resolution and units

	public int getDpiX()
	{
		return (int) Math.round(resolutionX);
	}

	public int getDpiY()
	{
		return (int) Math.round(resolutionY);
	}

	public int getResolution()
	{
		return getDpiY();
	}

	public double getResolutionX()
	{
		return resolutionX;
	}

	public double getResolutionY()
	{
		return resolutionY;
	}

	public void setResolution(double x, double y)
	{
		resolutionX = x;
		resolutionY = y;
		font = null;
		metrics = null;
	}

	public int getZoom()
	{
		return zoom;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
		font = null;
		metrics = null;
	}

	public void setScale(int percent)
	{
		setZoom(percent);
	}

	public double getScaleX()
	{
		return resolutionX * zoom / 9600.0;
	}

	public double getScaleY()
	{
		return resolutionY * zoom / 9600.0;
	}

	public int getOriginX()
	{
		return originX;
	}

	public int getOriginY()
	{
		return originY;
	}

	/** The logical point that maps to device pixel 0. */
	public void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}

	/**
	 * Pixels of the font height given in twips at the resolution; 200 twips at 96 dpi are 13
	 * pixels.
	 */
	public static int toPixels(int twips, int dpiX, int dpiY)
	{
		return (twips * dpiY + 720) / 1440;
	}

	/** Flag bits for an indent of the given number of steps. */
	public static long indentFlags(int indent)
	{
		return ((long) (indent & 0xFF)) << 16;
	}

	/** Flag bits for a text rotation (-90..90 degrees, 255 for vertical stacked text). */
	public static long rotationFlags(short rotation)
	{
		return ((long) (rotation & 0xFFFF)) << 32;
	}

	private static int indentOf(long flags)
	{
		return (int) ((flags >> 16) & 0xFF);
	}

	private static short rotationOf(long flags)
	{
		return (short) ((flags >> 32) & 0xFFFF);
	}

	public double convertLengthDouble(double twips)
	{
		return twips * resolutionX * zoom / 144000.0;
	}

	public double convertHeightDouble(double twips)
	{
		return twips * resolutionY * zoom / 144000.0;
	}

	public int convertLength(int twips)
	{
		return (int) Math.round(convertLengthDouble(twips));
	}

	public int convertHeight(int twips)
	{
		return (int) Math.round(convertHeightDouble(twips));
	}

	public double convertXDouble(double x)
	{
		return convertLengthDouble(x - originX);
	}

	public double convertYDouble(double y)
	{
		return convertHeightDouble(y - originY);
	}

	public int convertX(int x)
	{
		return (int) Math.round(convertXDouble(x));
	}

	public int convertY(int y)
	{
		return (int) Math.round(convertYDouble(y));
	}

	/** Twips to device pixels at the resolution, without zoom. */
	public int toPixelsX(int twips)
	{
		return (int) Math.round(twips * resolutionX / 1440.0);
	}

	public int toPixelsY(int twips)
	{
		return (int) Math.round(twips * resolutionY / 1440.0);
	}

	/** Device pixels at the zoom back to 96-dpi pixels at 100%. */
	public int toLogicalX(int pixels)
	{
		return (int) Math.round(pixels / getScaleX());
	}

	public int toLogicalY(int pixels)
	{
		return (int) Math.round(pixels / getScaleY());
	}

	/** 96-dpi pixels at 100% to device pixels at the zoom. */
	public int scaleX(int pixels)
	{
		return (int) Math.round(pixels * getScaleX());
	}

	public int scaleY(int pixels)
	{
		return (int) Math.round(pixels * getScaleY());
	}

	public int pixelWidth(int pixels)
	{
		int w = scaleX(pixels);
		return pixels > 0 && w < 1 ? 1 : w;
	}

	public int pixelHeight(int pixels)
	{
		int h = scaleY(pixels);
		return pixels > 0 && h < 1 ? 1 : h;
	}

	/** A 96-dpi length in device pixels without zoom, as line widths are printed. */
	public int scale(int pixels)
	{
		return (int) Math.round(pixels * resolutionY / 96.0);
	}

	/** A border width in points to device pixels; never less than one pixel. */
	public float mapBorderWidth(float points)
	{
		float w = (float) (points * resolutionY * zoom / 7200.0);
		return w < 1f ? 1f : w;
	}

	/** The zoom in percent. */
	public short getShort()
	{
		return (short) zoom;
	}

	/** A 96-dpi length as a short at the zoom. */
	public short mapShort(short value)
	{
		return (short) scaleY(value);
	}

	public void translate(int dx, int dy)
	{
		g.translate(dx, dy);
	}

	public void applyTransform(AffineTransform t)
	{
		g.transform(t);
	}

	public void setSize(Rect r)
	{
		sizeRect = new Rect(r);
	}

	// ------------------------------------------------------------------ state and clip

	/** Saves graphics, clip and colors; restore goes back to them. */
	public void save()
	{
		stateStack.add(g);
		g = (Graphics2D) g.create();
	}

	public void restore()
	{
		if (stateStack.isEmpty())
			return;
		g.dispose();
		g = stateStack.remove(stateStack.size() - 1);
	}

	public void pushState()
	{
		save();
	}

	public void popState()
	{
		restore();
	}

	public void pushClip(Rect r)
	{
		clipStack.add(g.getClip());
		g.clipRect(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	public void popClip()
	{
		if (!clipStack.isEmpty())
			g.setClip(clipStack.remove(clipStack.size() - 1));
	}

	/** Back to the clip the graphics had when the provider was prepared. */
	public void clearClip()
	{
		g.setClip(baseClip);
	}

	public void setClip(int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	public void intersectClip(int x, int y, int w, int h)
	{
		g.clipRect(x, y, w, h);
	}

	public void intersectClip(Rect r)
	{
		g.clipRect(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	public void clip(ClipRect r)
	{
		g.clipRect(r.left, r.top, r.width, r.height);
	}

	/** Sets the clip to the rectangle (replace) or cuts the current clip with it. */
	public void clipRect(int x, int y, int w, int h, boolean replace)
	{
		if (replace)
			g.setClip(x, y, w, h);
		else
			g.clipRect(x, y, w, h);
	}

	public void clipRect(Rect r)
	{
		g.clipRect(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	/**
	 * 0 when the rectangle lies wholly inside the clip, 1 when it overlaps it, 2 when it lies
	 * wholly outside.
	 */
	public int clipTest(Rect r)
	{
		Shape clip = g.getClip();
		if (clip == null)
			return 0;
		Rectangle2D rect = new Rectangle2D.Double(r.left, r.top, r.right - r.left, r.bottom - r.top);
		if (clip.contains(rect))
			return 0;
		return clip.intersects(rect) ? 1 : 2;
	}

	public ClipRect getClipBounds()
	{
		Rectangle b = g.getClipBounds();
		ClipRect r = new ClipRect();
		if (b != null)
			r.set(b.x, b.y, b.width, b.height);
		else if (component != null)
			r.set(0, 0, component.getWidth(), component.getHeight());
		return r;
	}

	public ClipRect getRegion()
	{
		return getClipBounds();
	}

	// ------------------------------------------------------------------ colors, pens and brushes

	/**
	 * The AWT color of a palette index or 0xAARRGGBB value, with the current transparency.
	 */
	protected Color toColor(int color)
	{
		Color c;
		if (color >= 0 && color < ColorPalette.getSize())
		{
			if (source instanceof SheetComponent)
				c = ((SheetComponent) source).getPaletteColor(color);
			else if (palette != null)
				c = new Color(palette.getColor(color));
			else
				c = color == 1 || color == 5 ? Color.white : Color.black;
		}
		else
		{
			int a = color >>> 24;
			c = new Color((color & 0xFFFFFF) | ((a == 0 ? 0xFF : a) << 24), true);
		}
		if (alpha < 1f)
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(c.getAlpha() * alpha));
		return c;
	}

	public void setColor(int color)
	{
		endXorMode();
		paint = null;
		penColor = color;
		fillColor = color;
	}

	public void setTextColor(int color)
	{
		endXorMode();
		textColor = color;
	}

	/** A palette index read from a byte field is unsigned. */
	public void setTextColor(byte color)
	{
		endXorMode();
		textColor = color & 0xFF;
	}

	public void setForeground(int color)
	{
		endXorMode();
		foreground = color;
		textColor = color;
	}

	public void setBackground(int color)
	{
		endXorMode();
		background = color;
	}

	public void setPen(int color)
	{
		endXorMode();
		penColor = color;
		penWidth = 1;
		penStyle = 0;
	}

	public void setPen(int width, int color)
	{
		endXorMode();
		penColor = color;
		penWidth = width;
		penStyle = 0;
	}

	public void setPen(int color, int width, int style)
	{
		endXorMode();
		penColor = color;
		penWidth = width;
		penStyle = style;
	}

	public void setPen(LineStyle style)
	{
		setPen(style.getColor(), style.getWidth(), style.getStyle());
	}

	/** Pen width and dash length for the lines that follow, in the given color. */
	public void setPenStyle(int width, int dash, int color)
	{
		endXorMode();
		penWidth = width;
		penStyle = dash;
		penColor = color;
	}

	public void setLineColor(int color)
	{
		endXorMode();
		lineColor = color;
		penColor = color;
	}

	public void setFillColor(int color)
	{
		endXorMode();
		paint = null;
		fillColor = color;
	}

	/**
	 * The paint of chart areas: fills that follow use its color (lighter while it is highlighted)
	 * until another fill color is set.
	 */
	public void setPaint(com.mirafen.textlayout.Paint paint)
	{
		this.paint = paint;
	}

	public com.mirafen.textlayout.Paint getPaint()
	{
		return paint;
	}

	public void setBrush(int color)
	{
		endXorMode();
		paint = null;
		brushColor = color;
		fillColor = color;
		patternIndex = 1;
	}

	public void setBrush(int color, int pattern, int background)
	{
		endXorMode();
		brushColor = color;
		fillColor = color;
		patternIndex = pattern;
		patternBackground = background;
	}

	/** The cell fill pattern (1 is solid) with its two colors. */
	public void setPattern(int pattern, int foreground, int background)
	{
		endXorMode();
		patternIndex = pattern;
		brushColor = foreground;
		patternBackground = background;
	}

	public void setPattern(int pattern, ColorIndex foreground, ColorIndex background)
	{
		setPattern(pattern, foreground.getIndex(), background.getIndex());
	}

	/**
	 * Sets the transparency of what is drawn next and returns the one before.
	 */
	public float setAlpha(float alpha)
	{
		float old = this.alpha;
		this.alpha = alpha;
		return old;
	}

	/** Drawing that follows inverts what is below it; any color setting ends it. */
	public void setXorMode()
	{
		xorMode = true;
	}

	private void endXorMode()
	{
		if (xorMode && g != null)
			g.setPaintMode();
		xorMode = false;
	}

	private void usePen(int color)
	{
		if (xorMode)
			g.setXORMode(Color.white);
		g.setColor(toColor(color));
		float w = Math.max(1, penWidth);
		if (penStyle > 0)
			g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { penStyle * w, penStyle * w }, 0f));
		else
			g.setStroke(new BasicStroke(w));
	}

	private void useBrush(int color)
	{
		if (xorMode)
			g.setXORMode(Color.white);
		g.setColor(paint != null && color == fillColor ? paint.getColor() : toColor(color));
	}

	private Paint patternPaint()
	{
		int[] mask = patternIndex >= 0 && patternIndex < PATTERNS.length ? PATTERNS[patternIndex] : null;
		if (mask == null)
			return toColor(brushColor);
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		int fg = toColor(brushColor).getRGB();
		int bg = toColor(patternBackground).getRGB();
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				img.setRGB(x, y, (mask[y] & (0x80 >> x)) != 0 ? fg : bg);
		return new TexturePaint(img, new Rectangle(0, 0, 8, 8));
	}

	// ------------------------------------------------------------------ shapes

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		if (path != null)
		{
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
			return;
		}
		usePen(penColor);
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawLine(int x1, int y1, int x2, int y2, int color, int style)
	{
		int oldStyle = penStyle;
		penStyle = style;
		usePen(color);
		penStyle = oldStyle;
		g.drawLine(x1, y1, x2, y2);
	}

	private int penX;
	private int penY;

	/** Sets the point the next lineTo starts from. */
	public void moveTo(int x, int y)
	{
		penX = x;
		penY = y;
		if (path != null)
			path.moveTo(x, y);
	}

	/** A line from the current point with the pen, which then moves to x, y. */
	public void lineTo(int x, int y)
	{
		if (path != null)
			path.lineTo(x, y);
		else
		{
			usePen(penColor);
			g.drawLine(penX, penY, x, y);
		}
		penX = x;
		penY = y;
	}

	/** Starts collecting lines into one path that endPath strokes at once. */
	public void beginPath()
	{
		path = new GeneralPath();
	}

	public void endPath()
	{
		GeneralPath p = path;
		path = null;
		if (p != null)
		{
			usePen(penColor);
			g.draw(p);
		}
	}

	public void drawRect(int x, int y, int w, int h)
	{
		usePen(penColor);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public void fillRect(int x, int y, int w, int h)
	{
		useBrush(fillColor);
		g.fillRect(x, y, w, h);
	}

	public void fillRect(int x, int y, int w, int h, int color)
	{
		useBrush(color);
		g.fillRect(x, y, w, h);
	}

	public void fillRect(int x, int y, int w, int h, byte color)
	{
		fillRect(x, y, w, h, color & 0xFF);
	}

	public void fillRectColor(int x, int y, int w, int h, int color)
	{
		fillRect(x, y, w, h, color);
	}

	public void drawFilledRect(int x, int y, int w, int h)
	{
		fillRect(x, y, w, h);
		drawRect(x, y, w, h);
	}

	/** Fills the rectangle between two corners, both included. */
	public void fillBetween(int x1, int y1, int x2, int y2)
	{
		fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
	}

	public void fillBox(int x, int y, int w, int h)
	{
		useBrush(fillColor);
		g.fillRect(x, y, w, h);
	}

	public void fillBox(ClipRect r)
	{
		fillBox(r.left, r.top, r.width, r.height);
	}

	/** A rectangle outlined with the line color. */
	public void drawFrame(int x, int y, int w, int h)
	{
		usePen(lineColor);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public void drawFrame(ClipRect r)
	{
		drawFrame(r.left, r.top, r.width, r.height);
	}

	public void fill3DRect(int x, int y, int w, int h, boolean raised)
	{
		useBrush(brushColor);
		g.fill3DRect(x, y, w, h, raised);
	}

	/** Fills with the current pattern and its colors. */
	public void fillPattern(int x, int y, int w, int h)
	{
		if (patternIndex == 0)
			return;
		if (xorMode)
			g.setXORMode(Color.white);
		g.setPaint(patternPaint());
		g.fillRect(x, y, w, h);
	}

	/** Fills with the background color. */
	public void clearRect(int x, int y, int w, int h)
	{
		g.setColor(toColor(background));
		g.fillRect(x, y, w, h);
	}

	public void paintBackground(int x, int y, int w, int h)
	{
		clearRect(x, y, w, h);
	}

	/** Tiles an image over the area, or fills it with the color when there is no image. */
	public void fillBackground(java.awt.Image image, Rect area, int color)
	{
		if (image == null)
		{
			fillRect(area.left, area.top, area.right - area.left, area.bottom - area.top, color);
			return;
		}
		int iw = image.getWidth(null);
		int ih = image.getHeight(null);
		if (iw <= 0 || ih <= 0)
			return;
		Shape old = g.getClip();
		g.clipRect(area.left, area.top, area.right - area.left, area.bottom - area.top);
		for (int y = area.top; y < area.bottom; y += ih)
			for (int x = area.left; x < area.right; x += iw)
				g.drawImage(image, x, y, null);
		g.setClip(old);
	}

	public void fillRegion(ClipRegion region)
	{
		if (xorMode)
			g.setXORMode(Color.white);
		g.setPaint(xorMode ? Color.black : patternIndex > 1 ? patternPaint() : toColor(fillColor));
		g.fill(region.getShape());
		if (xorMode)
		{
			g.setPaintMode();
			xorMode = false;
		}
	}

	public void invertRect(int x, int y, int w, int h)
	{
		g.setXORMode(Color.white);
		g.setColor(Color.black);
		g.fillRect(x, y, w, h);
		g.setPaintMode();
	}

	public void copyArea(int x, int y, int w, int h, int destX, int destY)
	{
		g.copyArea(x, y, w, h, destX - x, destY - y);
	}

	public void drawOval(int x, int y, int w, int h)
	{
		usePen(penColor);
		g.drawOval(x, y, w, h);
	}

	public void fillOval(int x, int y, int w, int h)
	{
		useBrush(fillColor);
		g.fillOval(x, y, w, h);
	}

	public void drawFilledOval(int x, int y, int w, int h)
	{
		fillOval(x, y, w, h);
		drawOval(x, y, w, h);
	}

	public void drawArc(int x, int y, int w, int h, int start, int extent)
	{
		usePen(penColor);
		g.drawArc(x, y, w, h, start, extent);
	}

	public void fillArc(int x, int y, int w, int h, int start, int extent)
	{
		useBrush(fillColor);
		g.fillArc(x, y, w, h, start, extent);
	}

	public void drawFilledArc(int x, int y, int w, int h, int start, int extent)
	{
		fillArc(x, y, w, h, start, extent);
		drawArc(x, y, w, h, start, extent);
	}

	public void drawArc2D(double x, double y, double w, double h, double start, double extent)
	{
		usePen(penColor);
		g.draw(new Arc2D.Double(x, y, w, h, start, extent, Arc2D.OPEN));
	}

	public void fillArc2D(double x, double y, double w, double h, double start, double extent)
	{
		useBrush(fillColor);
		g.fill(new Arc2D.Double(x, y, w, h, start, extent, Arc2D.PIE));
	}

	public void drawFilledArc2D(double x, double y, double w, double h, double start, double extent)
	{
		fillArc2D(x, y, w, h, start, extent);
		usePen(penColor);
		g.draw(new Arc2D.Double(x, y, w, h, start, extent, Arc2D.PIE));
	}

	public void drawPolygon(int[] xs, int[] ys, int count)
	{
		usePen(penColor);
		g.drawPolygon(xs, ys, count);
	}

	public void fillPolygon(int[] xs, int[] ys, int count)
	{
		useBrush(fillColor);
		g.fillPolygon(xs, ys, count);
	}

	/** Fills the polygon of the count points from start. */
	public void fillPolygonPart(int[] xs, int[] ys, int start, int count)
	{
		Polygon p = new Polygon();
		for (int i = start; i < start + count; i++)
			p.addPoint(xs[i], ys[i]);
		useBrush(fillColor);
		g.fillPolygon(p);
	}

	public void drawFilledPolygon(int[] xs, int[] ys, int count)
	{
		fillPolygon(xs, ys, count);
		drawPolygon(xs, ys, count);
	}

	/** Draws the open line through the count points from start. */
	public void drawPolyline(int[] xs, int[] ys, int start, int count)
	{
		usePen(penColor);
		GeneralPath p = new GeneralPath();
		for (int i = start; i < start + count; i++)
		{
			if (i == start)
				p.moveTo(xs[i], ys[i]);
			else
				p.lineTo(xs[i], ys[i]);
		}
		g.draw(p);
	}

	/** A path of points; kind 0 is an open line, any other kind a closed figure. */
	private static GeneralPath toPath(PolyPath p)
	{
		GeneralPath gp = new GeneralPath();
		int n = Math.min(p.xPoints.length, p.yPoints.length);
		for (int i = 0; i < n; i++)
		{
			if (i == 0)
				gp.moveTo(p.xPoints[i], p.yPoints[i]);
			else
				gp.lineTo(p.xPoints[i], p.yPoints[i]);
		}
		if (p.kind != 0)
			gp.closePath();
		return gp;
	}

	public void drawPath(PolyPath p)
	{
		usePen(penColor);
		g.draw(toPath(p));
	}

	public void fillPath(PolyPath p)
	{
		useBrush(fillColor);
		g.fill(toPath(p));
	}

	public void drawFilledPath(PolyPath p)
	{
		fillPath(p);
		drawPath(p);
	}

	public void drawShape(PathShape shape)
	{
		Shape s = shape.getShape();
		useBrush(fillColor);
		g.fill(s);
		usePen(penColor);
		g.draw(s);
	}

	// ------------------------------------------------------------------ fonts and measuring

	/**
	 * Selects the font for text and measuring; null selects the default 10 point font.
	 */
	public void setFont(CellFormat format)
	{
		this.format = format;
		fontZoom = 100;
		font = null;
		metrics = null;
	}

	public void setFormat(CellFormat format)
	{
		setFont(format);
	}

	public CellFormat getFormat()
	{
		return format;
	}

	/**
	 * Selects the font at a zoom; the cell height is the room the text has, and a font taller
	 * than it is still used at its own size.
	 */
	public void setScaledFont(CellFormat format, int zoomPercent, int cellHeight)
	{
		setFont(format);
		fontZoom = zoomPercent;
	}

	/** Selects the font scaled by numerator / denominator. */
	public void applyFormat(CellFormat format, int numerator, int denominator)
	{
		setFont(format);
		fontZoom = denominator == 0 ? 100 : numerator * 100 / denominator;
	}

	protected Font awtFont()
	{
		if (font == null)
		{
			CellFormat f = format;
			String name = f == null || f.name == null || f.name.length() == 0 ? Font.SANS_SERIF : f.name;
			int style = f == null ? Font.PLAIN : (f.bold ? Font.BOLD : 0) | (f.italic ? Font.ITALIC : 0);
			int twips = f == null ? 200 : f.fontSize;
			float pixels = (float) (twips * resolutionY / 1440.0 * fontZoom / 100.0 * zoom / 100.0);
			font = new Font(name, style, 1).deriveFont(Math.max(1f, pixels));
			metrics = null;
		}
		return font;
	}

	protected FontMetrics fontMetrics()
	{
		if (metrics == null)
		{
			Font f = awtFont();
			if (g != null)
				metrics = g.getFontMetrics(f);
			else
			{
				BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
				Graphics2D ig = img.createGraphics();
				metrics = ig.getFontMetrics(f);
				ig.dispose();
			}
		}
		return metrics;
	}

	public int getAscent()
	{
		return fontMetrics().getAscent();
	}

	public int getDescent()
	{
		return fontMetrics().getDescent();
	}

	public int getLeading()
	{
		return fontMetrics().getLeading();
	}

	public int getLineHeight()
	{
		return fontMetrics().getHeight();
	}

	public int getFontHeight()
	{
		return fontMetrics().getAscent() + fontMetrics().getDescent();
	}

	public int getMaxCharWidth()
	{
		return fontMetrics().getMaxAdvance();
	}

	/** The width of one indent step: three times the width of a zero. */
	public int getIndentWidth()
	{
		return 3 * fontMetrics().charWidth('0');
	}

	/** The line height of a font, which stays selected. */
	public int measure(CellFormat format)
	{
		setFont(format);
		return getLineHeight();
	}

	public int charWidth(char c)
	{
		return fontMetrics().charWidth(c);
	}

	public int stringWidth(String s)
	{
		return fontMetrics().stringWidth(s);
	}

	public int measureChars(char[] chars, int offset, int len)
	{
		return fontMetrics().charsWidth(chars, offset, len);
	}

	/**
	 * The advance of the characters; vertical (stacked) text, flag 255, measures the height of
	 * the stack instead.
	 */
	public int measureCharsWithFlags(char[] chars, int offset, int len, int flags)
	{
		if ((flags & 0xFF) == 255)
			return len * getLineHeight();
		return measureChars(chars, offset, len);
	}

	public int measureCharsWithFlags(char[] chars, int offset, int len, byte flags)
	{
		return measureCharsWithFlags(chars, offset, len, flags & 0xFF);
	}

	public int getTextWidth(StringSink text)
	{
		return measureChars(text.chars, 0, text.length());
	}

	public int textWidth(TextBuffer text)
	{
		return measureChars(text.chars, 0, text.length()) + symbolWidths(text, 0, text.length());
	}

	/** The room the symbol runs of a number format keep between start and end. */
	private int symbolWidths(TextBuffer text, int start, int end)
	{
		int w = 0;
		for (int i = 0; i < text.runCount; i++)
		{
			int p = text.runs[i].position;
			if (p >= start && p <= end)
				w += charWidth(text.runs[i].symbol);
		}
		return w;
	}

	/** The width and height of len characters from start. */
	public void measure(TextBuffer text, int start, int len, TextExtent extent)
	{
		extent.width = measureChars(text.chars, start, len);
		extent.height = getLineHeight();
	}

	/**
	 * Measures a text over the line count set by setLineCount (all lines when 0).
	 */
	public void measureText(StringSink text, TextMetrics out)
	{
		String[] lines = splitLines(new String(text.chars, 0, text.length()), Integer.MAX_VALUE);
		int n = lineCount > 0 ? Math.min(lineCount, lines.length) : lines.length;
		int w = 0;
		for (int i = 0; i < n; i++)
			w = Math.max(w, stringWidth(lines[i]));
		out.set(w, n * getLineHeight(), n, getLineHeight());
		measuredHeight = out.height;
	}

	/** The height of the text last measured or laid out. */
	public int getMeasuredHeight()
	{
		return measuredHeight;
	}

	/** The most lines a text may take; 0 for no limit. */
	public void setLineCount(int count)
	{
		lineCount = count;
	}

	public short getRotation()
	{
		return rotation;
	}

	public void setRotation(short rotation)
	{
		this.rotation = rotation;
	}

	// ------------------------------------------------------------------ text

	public void drawChars(char[] chars, int offset, int len, int x, int y)
	{
		g.setFont(awtFont());
		g.setColor(toColor(textColor));
		g.drawChars(chars, offset, len, x, y);
	}

	/** Draws a string with its baseline at y. */
	public void drawString(String s, int x, int y)
	{
		char[] c = s.toCharArray();
		drawChars(c, 0, c.length, x, y);
	}

	/** Draws the characters turned by angle radians about their start point. */
	public void drawCharsRotated(char[] chars, int offset, int len, int x, int y, double angle)
	{
		AffineTransform old = g.getTransform();
		g.rotate(angle, x, y);
		drawChars(chars, offset, len, x, y);
		g.setTransform(old);
	}

	public void drawRichText(RichText text, int x, int y)
	{
		CellFormat old = format;
		int oldColor = textColor;
		setFont(text.getFont());
		textColor = text.getColor();
		FontMetrics fm = fontMetrics();
		g.setFont(awtFont());
		g.setColor(toColor(textColor));
		g.drawString(text.getText(), x, y + (text.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
		textColor = oldColor;
		setFont(old);
	}

	/**
	 * Draws a cell's text with its left edge and top at the text rectangle, clipped to clip,
	 * leaving the room of each number format symbol.
	 */
	public void drawClipped(TextBuffer text, Rect textRect, Rect clip)
	{
		drawTextAt(textRect.left, textRect.top, true, clip, text);
	}

	public void drawClippedRuns(TextBuffer text, Rect textRect, Rect clip, FormatRuns runs)
	{
		drawRunsAt(textRect.left, textRect.top, true, clip, text, 0, text.length(), runs, 0L);
	}

	public void drawTextAt(int x, int y, boolean clipped, Rect clip, TextBuffer text)
	{
		Shape old = g.getClip();
		if (clipped && clip != null)
			g.clipRect(clip.left, clip.top, clip.right - clip.left, clip.bottom - clip.top);
		int baseline = y + getAscent();
		int pos = 0;
		int cx = x;
		for (int i = 0; i <= text.runCount; i++)
		{
			int end = i < text.runCount ? text.runs[i].position : text.length();
			if (end > pos)
			{
				drawChars(text.chars, pos, end - pos, cx, baseline);
				cx += measureChars(text.chars, pos, end - pos);
				pos = end;
			}
			if (i < text.runCount)
				cx += charWidth(text.runs[i].symbol);
		}
		g.setClip(old);
	}

	/**
	 * Draws count characters from start in the fonts of their runs; a right-to-left direction
	 * flag draws the line from the right edge of the clip.
	 */
	public void drawRunsAt(int x, int y, boolean clipped, Rect clip, TextBuffer text, int start, int count, FormatRuns runs, long direction)
	{
		Shape old = g.getClip();
		if (clipped && clip != null)
			g.clipRect(clip.left, clip.top, clip.right - clip.left, clip.bottom - clip.top);
		CellFormat base = format;
		int ascent = getAscent();
		for (int i = 0; runs != null && i < runs.size(); i++)
		{
			if (runs.get(i) != null)
			{
				setFont(runs.get(i));
				ascent = Math.max(ascent, getAscent());
			}
		}
		setFont(base);
		int width = measureRuns(text.chars, start, count, runs);
		int cx = (direction & RIGHT_TO_LEFT) != 0 && clip != null ? clip.right - width : x;
		int end = start + count;
		int pos = start;
		while (pos < end)
		{
			int next = selectRun(pos, end, runs, base);
			drawChars(text.chars, pos, next - pos, cx, y + ascent);
			cx += measureChars(text.chars, pos, next - pos);
			pos = next;
		}
		setFont(base);
		g.setClip(old);
	}

	private int measureRuns(char[] chars, int start, int count, FormatRuns runs)
	{
		CellFormat base = format;
		int w = 0;
		int end = start + count;
		int pos = start;
		while (pos < end)
		{
			int next = selectRun(pos, end, runs, base);
			w += measureChars(chars, pos, next - pos);
			pos = next;
		}
		setFont(base);
		return w;
	}

	/**
	 * Sets the font of the run that holds the character at pos (base where the runs give none)
	 * and returns where that run ends, at most end.
	 */
	private int selectRun(int pos, int end, FormatRuns runs, CellFormat base)
	{
		int next = end;
		CellFormat f = base;
		for (int i = 0; runs != null && i < runs.size(); i++)
		{
			if (runs.position(i) <= pos)
				f = runs.get(i) != null ? runs.get(i) : base;
			else
			{
				next = Math.min(next, runs.position(i));
				break;
			}
		}
		setFont(f);
		return next;
	}

	/** Splits at line breaks, then wraps words to maxWidth pixels. */
	private String[] splitLines(String s, int maxWidth)
	{
		ArrayList<String> out = new ArrayList<String>();
		for (String para : s.split("\r\n|\n|\r", -1))
		{
			if (maxWidth == Integer.MAX_VALUE || stringWidth(para) <= maxWidth)
			{
				out.add(para);
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ", -1))
			{
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && stringWidth(candidate) > maxWidth)
				{
					out.add(line.toString());
					line.setLength(0);
					line.append(word);
				}
				else
				{
					line.setLength(0);
					line.append(candidate);
				}
			}
			out.add(line.toString());
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Lays lines out in the box (left, top, right, bottom) by the flags: each line aligned, the
	 * block placed vertically, and drawn unless the flags ask for measuring only, in which case
	 * the box receives the extent of the text (keeping its left and top).
	 */
	private void layout(String[] lines, Rect box, long flags, FormatRuns runs, int rotationDegrees)
	{
		int lh = getLineHeight();
		int n = lineCount > 0 ? Math.min(lineCount, lines.length) : lines.length;
		int width = 0;
		for (int i = 0; i < n; i++)
			width = Math.max(width, stringWidth(lines[i]));
		int height = n * lh;
		measuredHeight = height;
		if ((flags & MEASURE_ONLY) != 0)
		{
			if (rotationDegrees != 0 && rotationDegrees != 255)
			{
				double a = Math.toRadians(rotationDegrees);
				int rw = (int) Math.ceil(Math.abs(width * Math.cos(a)) + Math.abs(height * Math.sin(a)));
				int rh = (int) Math.ceil(Math.abs(width * Math.sin(a)) + Math.abs(height * Math.cos(a)));
				width = rw;
				height = rh;
			}
			box.right = box.left + width;
			box.bottom = box.top + height;
			return;
		}
		Shape old = g.getClip();
		if ((flags & NO_CLIP) == 0)
			g.clipRect(box.left, box.top, box.right - box.left, box.bottom - box.top);
		AffineTransform oldTransform = g.getTransform();
		if (rotationDegrees != 0 && rotationDegrees != 255)
			g.rotate(-Math.toRadians(rotationDegrees), (box.left + box.right) / 2.0, (box.top + box.bottom) / 2.0);
		int y = box.top;
		if ((flags & VALIGN_CENTER) != 0)
			y = (box.top + box.bottom - height) / 2;
		else if ((flags & VALIGN_BOTTOM) != 0)
			y = box.bottom - height;
		int indent = indentOf(flags) * getIndentWidth();
		boolean rtl = (flags & RIGHT_TO_LEFT) != 0;
		for (int i = 0; i < n; i++)
		{
			String line = lines[i];
			int w = stringWidth(line);
			int x;
			if ((flags & ALIGN_CENTER) != 0)
				x = (box.left + box.right - w) / 2;
			else if ((flags & ALIGN_RIGHT) != 0 || (rtl && (flags & ALIGN_LEFT) == 0))
				x = box.right - w - indent;
			else
				x = box.left + indent;
			char[] c = line.toCharArray();
			if ((flags & ALIGN_JUSTIFY) != 0 && i < n - 1)
				drawJustified(line, box.left + indent, box.right, y + getAscent());
			else if (runs != null && n == 1)
				drawLineRuns(c, x, y + getAscent(), runs);
			else
				drawChars(c, 0, c.length, x, y + getAscent());
			y += lh;
		}
		g.setTransform(oldTransform);
		g.setClip(old);
	}

	private void drawLineRuns(char[] c, int x, int baseline, FormatRuns runs)
	{
		CellFormat base = format;
		int pos = 0;
		while (pos < c.length)
		{
			int next = selectRun(pos, c.length, runs, base);
			drawChars(c, pos, next - pos, x, baseline);
			x += measureChars(c, pos, next - pos);
			pos = next;
		}
		setFont(base);
	}

	private void drawJustified(String line, int left, int right, int baseline)
	{
		String[] words = line.split(" ");
		if (words.length < 2)
		{
			char[] c = line.toCharArray();
			drawChars(c, 0, c.length, left, baseline);
			return;
		}
		int total = 0;
		for (String w : words)
			total += stringWidth(w);
		double gap = (right - left - total) / (double) (words.length - 1);
		double x = left;
		for (String w : words)
		{
			char[] c = w.toCharArray();
			drawChars(c, 0, c.length, (int) Math.round(x), baseline);
			x += stringWidth(w) + gap;
		}
	}

	private String[] linesOf(String s, Rect box, long flags)
	{
		if ((flags & SINGLE_LINE) != 0)
			return new String[] { s.replace('\n', ' ').replace('\r', ' ') };
		if ((flags & WORD_WRAP) != 0)
			return splitLines(s, Math.max(1, box.right - box.left));
		return splitLines(s, Integer.MAX_VALUE);
	}

	public void drawText(StringSink text, Rect box, int flags)
	{
		String s = new String(text.chars, 0, text.length());
		layout(linesOf(s, box, flags), box, flags, null, 0);
	}

	public void drawText(StringSink text, Rect box, long flags, FormatRuns runs)
	{
		String s = new String(text.chars, 0, text.length());
		layout(linesOf(s, box, flags), box, flags, runs, rotationOf(flags));
	}

	public void drawText(TextBuffer text, Rect box, long flags, FormatRuns runs)
	{
		String s = new String(text.chars, 0, text.length());
		layout(linesOf(s, box, flags), box, flags, runs, rotationOf(flags));
	}

	public void drawText(StringSink text, ClipRect box, long flags)
	{
		drawInClip(text, box, flags);
	}

	private void drawInClip(StringSink text, ClipRect box, long flags)
	{
		Rect r = new Rect();
		r.set(box);
		drawText(text, r, flags, null);
		if ((flags & MEASURE_ONLY) != 0)
			box.set(r);
	}

	public void drawText(StringSink text, Rect box, long flags)
	{
		drawText(text, box, flags, null);
	}

	/** Text in a chart cell; a right-aligned style overrides the alignment bits. */
	public void drawText(StringSink text, ClipRect box, TextStyle style, long flags)
	{
		if (style != null && style.isRightAligned())
			flags = (flags & ~0xFL) | ALIGN_RIGHT;
		drawInClip(text, box, flags);
	}

	/**
	 * Lines of a chart label in the box with the options of the text format; with
	 * SHRINK_TO_TEXT or MEASURE_ONLY the box takes the size of the text.
	 */
	public void drawText(TextLines lines, ClipRect box, TextFormat format, long flags)
	{
		String[] s = new String[lines.lineCount()];
		for (int i = 0; i < s.length; i++)
		{
			StringSink line = lines.line(i);
			s[i] = new String(line.chars, 0, line.length());
		}
		if ((flags & FORMAT_ALIGNMENT) != 0 || (flags & GENERAL_ALIGNMENT) != 0)
		{
			int align = format.getAlignment();
			flags &= ~0xFL;
			flags |= align == 2 ? ALIGN_CENTER : align == 3 ? ALIGN_RIGHT : ALIGN_LEFT;
		}
		if (format.isWrapped())
		{
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < s.length; i++)
				all.append(i > 0 ? "\n" : "").append(s[i]);
			s = splitLines(all.toString(), Math.max(1, box.width));
		}
		Rect r = new Rect();
		r.set(box);
		if (!format.isClipped())
			flags |= NO_CLIP;
		if ((flags & SHRINK_TO_TEXT) != 0)
		{
			layout(s, r, flags | MEASURE_ONLY, null, format.getRotation());
			box.width = r.right - r.left;
			box.height = r.bottom - r.top;
			return;
		}
		layout(s, r, flags, null, format.getRotation());
		if ((flags & MEASURE_ONLY) != 0)
			box.set(r);
	}

	/**
	 * A page header or footer section: drawn in its box without clipping, on one line unless it
	 * holds line breaks.
	 */
	public void drawHeaderText(StringSink text, Rect box, long flags)
	{
		drawText(text, box, flags | NO_CLIP | LINE_BREAKS, null);
	}
}
