/*
 * Wraps a SizeProvider (sheet) and paints onto it in its own coordinate space: each drawing call
 * adds the translate offset, turns the value into twips at this painter's resolution and zoom, and
 * then into the sheet's device pixels. Text metrics come from a duplicate of the sheet fixed at 96
 * dpi and are multiplied by the ratio of this painter's resolution to 96. When a string measured
 * that way differs in width from what the sheet would draw, drawChars and drawCharsRotated spread
 * the difference over single glyphs and draw them run by run. Most methods dereference sheet or
 * scaledSheet, so setSheet comes first; setZoom and setOrigin refresh the cached scale factors.
 */
package com.mirafen.drawing;

import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.CharPropertyTable;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.LineBorder2;
import com.mirafen.graphics.PolyPath;
import com.mirafen.graphics.SelectionRange;
import com.mirafen.graphics.ShapeMetrics;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.graphics.ViewInfo;
import com.mirafen.collation.StringSink;

public class ScaledPainter extends DrawHandler
{
	private SizeProvider sheet;
	/**
	 * Duplicate of sheet made in setSheet and set to 96 dpi; every metric query goes to it, and
	 * dispose disposes it.
	 */
	private SizeProvider scaledSheet;
	/**
	 * Ratio of this painter's resolution to 96, set by updateScale; it multiplies metrics read
	 * from scaledSheet, e.g. 2.0 at 192 dpi.
	 */
	private double scaleX = 1.0d;
	private double scaleY = 1.0d;
	/**
	 * One sheet pixel expressed in this painter's units, cached by updateScale for unitOrScaleX
	 * and the border offsets.
	 */
	private int unitPixelsX = 1;
	private int unitPixelsY = 1;
	/**
	 * Built up by translate and added to every coordinate before conversion; translate only adds
	 * here and does not forward to the sheet.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	private int[] scratchWidths = null;
	private CharPropertyTable fontInfo;
	/**
	 * Charset for which fontInfo was fetched; it is -1 before the first lookup.
	 */
	private int fontKey = -1;
	/**
	 * Per-glyph flags from the last measureTextFlags call, or null when none were counted;
	 * IsGlypthSpaced and IsGlypthWide read it.
	 */
	private int[] glyphFlags = null;
	/**
	 * Number of glyphs with either the bit IsGlypthSpaced tests or the one IsGlypthWide tests; len
	 * - justifiedCount - 1 is the divisor used when widening.
	 */
	private int justifiedCount = 0;

	public void setSheet(SizeProvider p_sizes)
	{
		sheet = p_sizes;
		if (sheet != null)
		{
			// measurements are taken from a copy fixed at 96 dpi
			scaledSheet = sheet.duplicate();
			scaledSheet.setResolution(96.0D, 96.0D);
			// initialize and prepare copy the sheet's context, mode, graphics, settings and
			// direction into this painter.
			this.initialize(null, null, sheet.getContext(), true, sheet.getMode());
			// The painter draws on the wrapped sheet's graphics.
			this.prepare(null, sheet.getGraphics(), sheet.getSettings(), sheet.isRightToLeft(), sheet.getContext());
		}
		// Origin, zoom and settings go through the superclass setters, so the overrides in this
		// class, which also touch the sheet and call updateScale, do not run here.
		super.setOrigin(sheet.getOriginX(), sheet.getOriginY());
		super.setZoom(sheet.getZoom());
		super.setSettings(sheet.getSettings());

	}

	/**
	 * Converts with the 96 dpi copy and then scales by scaleX; a value the copy turns into 50
	 * pixels becomes 100 at 192 dpi.
	 */
	@Override
	public int convertX(int x)
	{
		return toPixelWidth(scaledSheet.convertX(x));
	}

	@Override
	public int convertY(int y)
	{
		return toPixelHeight(scaledSheet.convertY(y));
	}

	@Override
	public int convertLength(int p_col)
	{
		return toPixelWidth(scaledSheet.convertLength(p_col));
	}

	@Override
	public int convertHeight(int p_row)
	{
		return toPixelHeight(scaledSheet.convertHeight(p_row));
	}

	/**
	 * Returns a copy of the wrapped sheet, not of this painter.
	 */
	@Override
	public SizeProvider duplicate()
	{
		return sheet.duplicate();
	}

	@Override
	public void begin()
	{
		sheet.begin();
	}

	@Override
	public void end()
	{
		sheet.end();
	}

	/**
	 * All three providers get the zoom, so positions (through sheet and this painter) and metrics
	 * (through scaledSheet) stay on one scale before the cached factors are recomputed.
	 */
	@Override
	public void setZoom(int p_zoom)
	{
		super.setZoom(p_zoom);
		sheet.setZoom(p_zoom);
		scaledSheet.setZoom(p_zoom);
		this.updateScale();
	}

	@Override
	public void setOrigin(int x, int y)
	{
		super.setOrigin(x, y);
		this.updateScale();

	}

	/**
	 * getResolutionX and unscaleX read the state that setZoom or setOrigin has just set, so this
	 * runs after them.
	 */
	private void updateScale()
	{
		this.scaleX = getResolutionX() / 96.0D;
		this.scaleY = getResolutionY() / 96.0D;
		// One sheet pixel mapped back to this painter's units and rounded; at equal resolution and
		// zoom this is 1.
		this.unitPixelsX = this.round(unscaleX(1.0D));
		this.unitPixelsY = this.round(unscaleY(1.0D));
	}

	/**
	 * Line calls put the sheet in strokeStyle mode first; fill calls use enterSecondary for
	 * fillStyle, and the draw-and-fill calls call both, so the sheet ends in fillStyle.
	 */
	private void enterPrimary()
	{
		sheet.setMode(strokeStyle);
	}

	private void enterSecondary()
	{
		sheet.setMode(fillStyle);
	}

	/**
	 * Rounding happens once, after the full double conversion done by scaleXDouble.
	 */
	private int toDeviceX(int x)
	{
		return round(scaleXDouble((double) x));
	}

	private int toDeviceY(int y)
	{
		return round(scaleYDouble((double) y));
	}

	/**
	 * A coordinate of this painter plus the translate offset goes to twips with this painter's
	 * resolution and zoom, then to the sheet's device x through its own conversion.
	 */
	private double scaleXDouble(double x)
	{
		return sheet.convertXDouble(toTwipsX(this, x + (double) this.offsetX));
	}

	private double scaleYDouble(double y)
	{
		return sheet.convertYDouble(toTwipsY(this, y + (double) this.offsetY));
	}

	/**
	 * A length in pixels of the provider (at its resolution and zoom) in twips: the way back of
	 * convertLengthDouble, so that a length goes from one provider's pixels to the other's.
	 */
	private static double toTwipsX(SizeProvider p, double length)
	{
		// At resolution 96 and zoom 100, 96 pixels give 96 * 144000 / 9600 = 1440 twips.
		return length * 144000.0D / (p.getResolutionX() * p.getZoom());
	}

	private static double toTwipsY(SizeProvider p, double length)
	{
		return length * 144000.0D / (p.getResolutionY() * p.getZoom());
	}

	// a positive extent never collapses to less than one pixel
	private int spanWidth(int x, int w)
	{
		// Both ends are converted and subtracted, so shapes that share an edge meet on the same
		// device pixel; a zero or negative w is returned as computed. When the sheet is at a third
		// of this painter's scale, x 0 and w 1 map to 0 and 0.33, both round to 0, and the width
		// is raised to 1.
		int result = this.toDeviceX(x + w) - this.toDeviceX(x);
		if (w > 0 && result < 1)
		{
			result = 1;
		}

		return result;
	}

	private int spanHeight(int y, int h)
	{
		int result = this.toDeviceY(y + h) - this.toDeviceY(y);
		if (h > 0 && result < 1)
		{
			result = 1;
		}

		return result;
	}

	/**
	 * Unrounded width for the 2D arc calls, taken as a difference of converted ends like spanWidth
	 * but with no one-pixel minimum.
	 */
	private double deltaX(double x, double w)
	{
		return this.scaleXDouble(x + w) - this.scaleXDouble(x);
	}

	private double deltaY(double y, double h)
	{
		return this.scaleYDouble(y + h) - this.scaleYDouble(y);
	}

	@Override
	public void drawRect(int x, int y, int w, int h)
	{
		this.enterPrimary();
		sheet.drawRect(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h));
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2, int lineColor, int lineStyle)
	{
		this.enterPrimary();
		sheet.drawLine(this.toDeviceX(x1), this.toDeviceY(y1), this.toDeviceX(x2), this.toDeviceY(y2), lineColor, lineStyle);
	}

	@Override
	public void fillRect(int x, int y, int w, int h)
	{
		this.enterSecondary();
		sheet.fillRect(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h));
	}

	@Override
	public void drawFilledRect(int x, int y, int w, int h)
	{
		this.enterPrimary();
		this.enterSecondary();
		sheet.drawFilledRect(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h));
	}

	/**
	 * The offset adds up across calls; only a call with the opposite values brings it back.
	 */
	@Override
	public void translate(int x, int y)
	{
		offsetX += x;
		offsetY += y;
	}

	@Override
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		this.enterPrimary();
		sheet.drawArc(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h), startAngle, arcAngle);
	}

	@Override
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		this.enterSecondary();
		sheet.fillArc(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h), startAngle, arcAngle);
	}

	@Override
	public void drawFilledArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		this.enterPrimary();
		this.enterSecondary();
		sheet.drawFilledArc(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h), startAngle, arcAngle);
	}

	@Override
	public void drawOval(int x, int y, int w, int h)
	{
		this.enterPrimary();
		sheet.drawOval(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h));
	}

	@Override
	public void fillOval(int x, int y, int w, int h)
	{
		this.enterSecondary();
		sheet.fillOval(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h));
	}

	@Override
	public void drawFilledOval(int x, int y, int w, int h)
	{
		this.enterPrimary();
		this.enterSecondary();
		sheet.drawFilledOval(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h));
	}

	@Override
	public void clearRect(int x, int y, int w, int h)
	{
		// No mode is set first, so the sheet keeps the mode of the previous call.
		sheet.clearRect(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h));
	}

	/**
	 * Builds a new ClipRect from the sheet's region: each edge goes through the sheet's length
	 * conversion and then the superclass conversion, and the converted translate offset is taken
	 * off left and top; the sheet's ClipRect is left unchanged.
	 */
	private ClipRect transformRegion(ClipRect p_region)
	{
		ClipRect result = new ClipRect();
		result.left = super.convertX(sheet.convertLength(p_region.left)) - super.convertX(offsetX);
		result.top = super.convertY(sheet.convertLength(p_region.top)) - super.convertY(offsetY);
		result.width = super.convertX(sheet.convertLength(p_region.width));
		result.height = super.convertY(sheet.convertLength(p_region.height));
		return result;
	}

	@Override
	public ClipRect getRegion()
	{
		return transformRegion(sheet.getRegion());
	}

	@Override
	public void save()
	{
		sheet.save();
		// g is reloaded so that the inherited field matches the sheet's graphics after each save
		// or restore.
		g = sheet.getGraphics();
	}

	@Override
	public void restore()
	{
		sheet.restore();
		g = sheet.getGraphics();
	}

	/**
	 * Returns new arrays, so the caller's coordinates are not overwritten; every element is
	 * converted, whatever start and count are.
	 */
	private int[] mapX(int[] xs)
	{
		int[] result = new int[xs.length];
		for (int idx = 0; idx < xs.length; ++idx)
		{
			result[idx] = this.toDeviceX(xs[idx]);
		}
		return result;
	}

	private int[] mapY(int[] ys)
	{
		int[] result = new int[ys.length];
		for (int idx = 0; idx < ys.length; ++idx)
		{
			result[idx] = this.toDeviceY(ys[idx]);
		}
		return result;
	}

	@Override
	public void drawPolyline(int[] xs, int[] ys, int start, int count)
	{
		this.enterPrimary();
		sheet.drawPolyline(this.mapX(xs), this.mapY(ys), start, count);
	}

	@Override
	public void fillPolygon(int[] xs, int[] ys, int count)
	{
		this.enterSecondary();
		sheet.fillPolygon(this.mapX(xs), this.mapY(ys), count);
	}

	@Override
	public void drawFilledPolygon(int[] xs, int[] ys, int count)
	{
		this.enterPrimary();
		this.enterSecondary();
		sheet.drawFilledPolygon(this.mapX(xs), this.mapY(ys), count);
	}

	private PolyPath transformPath(PolyPath p_path)
	{
		// Copies kind and converts the point arrays into a new PolyPath; the caller's path stays
		// as it was.
		PolyPath result = new PolyPath();
		result.kind = p_path.kind;
		result.xPoints = this.mapX(p_path.xPoints);
		result.yPoints = this.mapY(p_path.yPoints);
		return result;
	}

	@Override
	public void drawPath(PolyPath p_path)
	{
		this.enterPrimary();
		sheet.drawPath(this.transformPath(p_path));
	}

	@Override
	public void fillPath(PolyPath p_path)
	{
		this.enterSecondary();
		sheet.fillPath(this.transformPath(p_path));
	}

	@Override
	public void drawFilledPath(PolyPath p_path)
	{
		this.enterPrimary();
		this.enterSecondary();
		sheet.drawFilledPath(this.transformPath(p_path));
	}

	@Override
	public void fillBetween(int x1, int y1, int x2, int y2)
	{
		this.enterSecondary();
		sheet.fillBetween(this.toDeviceX(x1), this.toDeviceY(y1), this.toDeviceX(x2), this.toDeviceY(y2));
	}

	@Override
	public void copyArea(int x, int y, int w, int h, int destX, int destY)
	{
		// The source rectangle is converted with spans, the destination only as a corner point.
		sheet.copyArea(this.toDeviceX(x), this.toDeviceY(y), this.spanWidth(x, w), this.spanHeight(y, h), this.toDeviceX(destX), this.toDeviceY(destY));
	}

	// one array is reused for the glyph widths and only grows
	private int[] scratchBuffer(int size)
	{
		// Callers read only the first len entries, so a longer array left from an earlier string
		// can be reused.
		if (scratchWidths == null || scratchWidths.length < size)
		{
			scratchWidths = new int[size];
		}
		return scratchWidths;
	}

	private CharPropertyTable getCharProperties()
	{
		// Cached per charset of the text font; a change of charset between calls loads the table
		// again.
		if (this.fontInfo == null || this.fontKey != getTextFont().charset)
		{
			this.fontKey = this.getTextFont().charset;
			this.fontInfo = CharPropertyTable.getInstanceFor(this.fontKey);
		}
		return this.fontInfo;
	}

	// fills glyphFlags for the chars; false when the text must not be justified glyph by glyph
	private boolean measureTextFlags(char[] chars, int offset, int len)
	{
		// A single glyph has no gaps to spread anything over.
		if (len <= 1)
		{
			return false;
		}
		StringSink sink = new StringSink(chars, offset, len);
		// The drawing code indexes these flags with char positions 0 to len - 1.
		this.glyphFlags = this.getCharProperties().computeFlags(null, sink);
		justifiedCount = 0;
		for (int idx = 0; idx < this.glyphFlags.length; ++idx)
		{
			// Any glyph with this bit cancels justification: the flags are dropped and false is
			// returned at once.
			if ((this.glyphFlags[idx] & 0x10000000) != 0)
			{
				this.glyphFlags = null;
				justifiedCount = 0;
				return false;
			}
			else if ((this.glyphFlags[idx] & 0x200000) != 0)
			{
				justifiedCount++;
			}
			else if ((this.glyphFlags[idx] & 0x400000) != 0)
			{
				justifiedCount++;
			}
		}
		// With no counted glyphs the flags are dropped but true is still returned, so the slack is
		// spread over all len - 1 gaps and every IsGlypth test answers false.
		if (justifiedCount == 0)
		{
			this.glyphFlags = null;
		}
		return true;
	}

	private boolean IsGlypthSpaced(int idx)
	{
		// False whenever glyphFlags is null; glyphs with this bit get width 0 and are passed over
		// when widening.
		return this.glyphFlags != null && (this.glyphFlags[idx] & 0x200000) != 0;
	}

	private boolean IsGlypthWide(int idx)
	{
		// False whenever glyphFlags is null; the drawing loops draw a glyph with this bit in one
		// call with the one or two glyphs before it.
		return this.glyphFlags != null && (this.glyphFlags[idx] & 0x400000) != 0;
	}

	@Override
	public void drawChars(char[] chars, int offset, int len, int x, int y)
	{
		int deviceX = this.toDeviceX(x);
		int deviceY = this.toDeviceY(y);
		if (len <= 1)
		{
			sheet.drawChars(chars, offset, len, deviceX, deviceY);
			return;
		}
		// The target is where the end of the string lands on the device by this painter's 96 dpi
		// based measure; shouldWidth is what the sheet itself would draw, and only a mismatch
		// splits the string.
		int deltaX = this.toDeviceX(x + measureChars(chars, offset, len)) - deviceX;
		int shouldWidth = sheet.measureChars(chars, offset, len);
		if (deltaX == shouldWidth)
		{
			sheet.drawChars(chars, offset, len, deviceX, deviceY);
			return;
		}

		int slack = deltaX - shouldWidth;
		// At least one gap besides the counted glyphs is needed; len 3 with 2 counted glyphs gives
		// 3 - 2 - 1 = 0, and the string is drawn whole.
		if (this.measureTextFlags(chars, offset, len)
				&& (len - this.justifiedCount - 1) > 0)
		{
			int[] glyphWidth = scratchBuffer(len);
			int deltaTotal = 0;
			for (int idx = 0; idx < len; ++idx)
			{
				// Starting widths come from the sheet, with 0 for glyphs IsGlypthSpaced marks, so
				// deltaTotal below becomes the pixels still to spread.
				glyphWidth[idx] = IsGlypthSpaced(idx) ? 0 : sheet.charWidth(chars[offset + idx]);
				deltaTotal += glyphWidth[idx];
			}
			deltaTotal = deltaX - deltaTotal;
			if (deltaTotal != 0)
			{
				// The integer division spreads the difference evenly over the adjustable gaps; for
				// a 10 pixel surplus over 5 characters with no flagged glyphs the divisor is 4 and
				// each non-spaced glyph before the last gets 2, leaving 10 - 4*2 = 2 for the pass
				// below.
				int deltaEach = deltaTotal / (len - this.justifiedCount - 1);
				//not enough to add to each char
				if (deltaEach != 0)
				{
					deltaTotal = 0;
					// The last glyph is left out here because its width only counts toward the
					// total; no later glyph is placed from it.
					for (int idx = 0; idx < len - 1; ++idx)
					{
						glyphWidth[idx] += IsGlypthSpaced(idx) ? 0 : deltaEach;
						deltaTotal += glyphWidth[idx];
					}
					// Recomputed from the widened widths, so this is the remainder of the integer
					// division, negative when the surplus was negative.
					deltaTotal = deltaX - (deltaTotal + glyphWidth[len - 1]);
				}
			}
			if (deltaTotal != 0)
			{
				//the delta require adding to some of the glyph
				int interval = Math.max(1, (len - this.justifiedCount - 1) / Math.abs(deltaTotal));
				// The step spaces the single-pixel changes across the string: a remainder of 2
				// over 5 chars with no flagged glyphs gives interval 4 / 2 = 2, so glyphs 0 and 2
				// change by one each; spaced glyphs are passed over without using up the
				// remainder.
				for (int idx = 0; idx < len; idx += interval)
				{
					if (!this.IsGlypthSpaced(idx))
					{
						if (deltaTotal < 0)
						{
							glyphWidth[idx]--;
							deltaTotal++;
						}
						else
						{
							glyphWidth[idx]++;
							deltaTotal--;
						}
						if (deltaTotal == 0)
						{
							break;
						}
					}
				}
				// What the forward pass could not place, because it hit spaced glyphs or stepped
				// past the end, goes one pixel at a time onto glyphs from the end backwards.
				if (deltaTotal != 0)
				{
					//still not enough?
					for (int idx = len - 1; idx >= 0; --idx)
					{
						if (!IsGlypthSpaced(idx))
						{
							if (deltaTotal < 0)
							{
								glyphWidth[idx]--;
								deltaTotal++;
							}
							else
							{
								glyphWidth[idx]++;
								deltaTotal--;
							}
							if (deltaTotal == 0)
							{
								break;
							}
						}
					}
				}
			}

			// Each run starts at the pen position built from the computed widths; the check at idx
			// + 2 comes before idx + 1, and the pen moves by the widths of the glyphs before the
			// flagged one.
			for (int idx = 0; idx < len; )
			{
				if (this.justifiedCount > 0 && idx < len - 2 && IsGlypthWide(idx + 2))
				{
					sheet.drawChars(chars, offset, 3, deviceX, deviceY);
					offset += 3;
					deviceX += glyphWidth[idx] + glyphWidth[idx + 1];
					idx += 3;
				}
				else if (this.justifiedCount > 0 && idx < len - 1 && IsGlypthWide(idx + 1))
				{
					sheet.drawChars(chars, offset, 2, deviceX, deviceY);
					offset += 2;
					deviceX += glyphWidth[idx];
					idx += 2;
				}
				else
				{
					sheet.drawChars(chars, offset, 1, deviceX, deviceY);
					offset += 1;
					deviceX += glyphWidth[idx];
					idx += 1;
				}
			}
		}
		else
		{
			//just too bad, did not do any justification, but text is still readable
			sheet.drawChars(chars, offset, len, deviceX, deviceY);
		}
	}

	@Override
	public void drawCharsRotated(char[] chars, int offset, int len, int x, int y, double angleRad)
	{
		int deviceX = this.toDeviceX(x);
		int deviceY = this.toDeviceY(y);
		// Only exact quarter turns (plus or minus Math.PI / 2) are justified; other angles and
		// single chars go straight to the sheet with converted coordinates.
		if (len <= 1 || 1.5707963267948966D != Math.abs(angleRad))
		{
			sheet.drawCharsRotated(chars, offset, len, deviceX, deviceY, angleRad);
			return;
		}

		// The orientation code given to both measures depends only on the sign of the angle.
		byte ori = (byte) ((angleRad >= 0) ? 3 : 2);
		// The length along the text is found with the same end-minus-start device conversion as
		// drawChars, using x.
		int deltaY = this.toDeviceX(x + measureCharsWithFlags(chars, offset, len, ori)) - deviceX;
		int shouldY = sheet.measureCharsWithFlags(chars, offset, len, ori);

		if (deltaY == shouldY)
		{
			sheet.drawCharsRotated(chars, offset, len, deviceX, deviceY, angleRad);
			return;
		}

		int slack = deltaY - shouldY;
		if (this.measureTextFlags(chars, offset, len)
				&& (len - this.justifiedCount - 1) > 0)
		{
			int[] glyphWidth = scratchBuffer(len);
			int deltaTotal = 0;
			for (int idx = 0; idx < len; ++idx)
			{
				glyphWidth[idx] = IsGlypthSpaced(idx) ? 0 : sheet.charWidth(chars[offset + idx]);
				deltaTotal += glyphWidth[idx];
			}
			deltaTotal = deltaY - deltaTotal;
			if (deltaTotal != 0)
			{
				int deltaEach = deltaTotal / (len - this.justifiedCount - 1);
				//not enough to add to each char
				if (deltaEach != 0)
				{
					deltaTotal = 0;
					for (int idx = 0; idx < len - 1; ++idx)
					{
						glyphWidth[idx] += IsGlypthSpaced(idx) ? 0 : deltaEach;
						deltaTotal += glyphWidth[idx];
					}
					deltaTotal = deltaY - (deltaTotal + glyphWidth[len - 1]);
				}
			}
			if (deltaTotal != 0)
			{
				//the delta require adding to some of the glyph
				int interval = Math.max(1, (len - this.justifiedCount - 1) / Math.abs(deltaTotal));
				for (int idx = 0; idx < len; idx += interval)
				{
					if (!this.IsGlypthSpaced(idx))
					{
						if (deltaTotal < 0)
						{
							glyphWidth[idx]--;
							deltaTotal++;
						}
						else
						{
							glyphWidth[idx]++;
							deltaTotal--;
						}
						if (deltaTotal == 0)
						{
							break;
						}
					}
				}
				if (deltaTotal != 0)
				{
					//still not enough?
					for (int idx = len - 1; idx >= 0; --idx)
					{
						if (!IsGlypthSpaced(idx))
						{
							if (deltaTotal < 0)
							{
								glyphWidth[idx]--;
								deltaTotal++;
							}
							else
							{
								glyphWidth[idx]++;
								deltaTotal--;
							}
							if (deltaTotal == 0)
							{
								break;
							}
						}
					}
				}
			}

			// For ori 2, which comes from a negative angle, positions step up the device y axis;
			// otherwise they step down.
			byte updown = (byte) ((ori == 2) ? -1 : 1);
			for (int idx = 0; idx < len; )
			{
				if (this.justifiedCount > 0 && idx < len - 2 && IsGlypthWide(idx + 2))
				{
					sheet.drawCharsRotated(chars, offset, 3, deviceX, deviceY, angleRad);
					offset += 3;
					deviceY += updown * (glyphWidth[idx] + glyphWidth[idx + 1]);
					idx += 3;
				}
				else if (this.justifiedCount > 0 && idx < len - 1 && IsGlypthWide(idx + 1))
				{
					sheet.drawCharsRotated(chars, offset, 2, deviceX, deviceY, angleRad);
					offset += 2;
					deviceY += updown * glyphWidth[idx];
					idx += 2;
				}
				else
				{
					sheet.drawCharsRotated(chars, offset, 1, deviceX, deviceY, angleRad);
					offset += 1;
					deviceY += updown * glyphWidth[idx];
					idx += 1;
				}
			}
		}
		else
		{
			//just too bad, did not do any justification, but text is still readable
			sheet.drawCharsRotated(chars, offset, len, deviceX, deviceY, angleRad);
		}
	}

	@Override
	public int getMaxCharWidth()
	{
		assert (sheet != null);
		return toPixelWidth(scaledSheet.getMaxCharWidth());

	}

	@Override
	public int stringWidth(String text)
	{
		// Like the other metric getters, this asks the 96 dpi copy and scales; a 7 pixel width at
		// scaleX 2.0 gives 14.
		return toPixelWidth(scaledSheet.stringWidth(text));
	}

	@Override
	public int measureChars(char[] chars, int offset, int len)
	{
		return toPixelWidth(scaledSheet.measureChars(chars, offset, len));
	}

	@Override
	public int charWidth(char chars)
	{
		return toPixelWidth(scaledSheet.charWidth(chars));
	}

	@Override
	public int getAscent()
	{
		return toPixelHeight(scaledSheet.getAscent());
	}

	@Override
	public int getDescent()
	{
		return toPixelHeight(scaledSheet.getDescent());
	}

	@Override
	public int getLeading()
	{
		return toPixelHeight(scaledSheet.getLeading());
	}

	@Override
	public int getLineHeight()
	{
		return toPixelHeight(scaledSheet.getLineHeight());
	}

	@Override
	public void setFormat(CellFormat p_fmt)
	{
		// The format goes to all three providers so that metrics from scaledSheet describe the
		// font the sheet draws with.
		super.setFormat(p_fmt);
		sheet.setFormat(p_fmt);
		scaledSheet.setFormat(p_fmt);
	}

	@Override
	public void applyFormat(CellFormat fmt, int unicode, int p_alignment)
	{
		return;
	}

	private int toPixelWidth(int width)
	{
		return this.round(this.scaleX * (double) width);
	}

	private int toPixelHeight(int height)
	{
		return this.round(this.scaleY * (double) height);
	}

	@Override
	public int measureCharsWithFlags(char[] chars, int offset, int len, int ori)
	{
		return toPixelWidth(scaledSheet.measureCharsWithFlags(chars, offset, len, ori));
	}

	@Override
	public void dispose()
	{
		// sheet is only dropped, while scaledSheet, the copy made in setSheet, is disposed and
		// cleared; the null check makes a second dispose skip it.
		super.dispose();
		sheet = null;
		if (scaledSheet != null)
		{
			scaledSheet.dispose();
			scaledSheet = null;
		}
	}

	@Override
	public boolean isPrinter()
	{
		// This and the queries down to mapShort do not depend on the scale and pass straight to
		// the sheet.
		return sheet.isPrinter();
	}

	@Override
	public boolean isPrinting()
	{
		return sheet.isPrinting();
	}

	@Override
	public boolean isPreview()
	{
		return sheet.isPreview();
	}

	@Override
	public SelectionRange getSelection()
	{
		return sheet.getSelection();
	}

	@Override
	public SelectionRange transformSelection(SelectionRange selection)
	{
		return sheet.transformSelection(selection);
	}

	@Override
	public float mapBorderWidth(float p_border)
	{
		return sheet.mapBorderWidth(p_border);
	}

	@Override
	public short getShort()
	{
		return sheet.getShort();
	}

	@Override	
	public short mapShort(short p_border)
	{
		return sheet.mapShort(p_border);
	}

	@Override
	public void drawArc2D(double x, double y, double w, double h, double startAngle, double arcAngle)
	{
		this.enterPrimary();
		// The double versions keep fractional device positions and sizes, with no rounding and no
		// one-pixel minimum.
		sheet.drawArc2D(this.scaleXDouble(x), this.scaleYDouble(y), this.deltaX(x, w), this.deltaY(y, h), startAngle, arcAngle);
	}

	@Override
	public void fillArc2D(double x, double y, double w, double h, double startAngle, double arcAngle)
	{
		this.enterSecondary();
		sheet.fillArc2D(this.scaleXDouble(x), this.scaleYDouble(y), this.deltaX(x, w), this.deltaY(y, h), startAngle, arcAngle);
	}

	@Override
	public void drawFilledArc2D(double x, double y, double w, double h, double startAngle, double arcAngle)
	{
		this.enterPrimary();
		this.enterSecondary();
		sheet.drawFilledArc2D(this.scaleXDouble(x), this.scaleYDouble(y), this.deltaX(x, w), this.deltaY(y, h), startAngle, arcAngle);
	}

	@Override
	public void drawShape(ShapeGeometry p_geo, ShapeMetrics p_smr)
	{

	}

	@Override
	public void drawOutline(ShapeOutline p_geo, ShapeMetrics p_smr)
	{
	}

	@Override
	public void fillOutline(ShapeOutline p_geo, ShapeMetrics p_smr)
	{
	}

	@Override
	public void drawView(ViewInfo p_view, int color, int typeIndex)
	{
		assert false;
	}

	// even border widths need no half-pixel shift
	@Override
	public int getHorizontalBorderOffset(LineBorder2 p_hbdr)
	{
		// The width is converted by the sheet, so parity is in sheet pixels: 2 gives 0, while 3 or
		// 0 give unitPixelsX, one sheet pixel in this painter's units.
		int pixels = toPixelColumn(p_hbdr.getWidth());
		return (pixels > 0 && (pixels % 2) == 0) ? 0 : this.unitPixelsX;
	}

	@Override
	public int getVerticalBorderOffset(LineBorder2 p_vbdr)
	{
		int pixels = toPixelRow(p_vbdr.getWidth());
		return (pixels > 0 && (pixels % 2) == 0) ? 0 : this.unitPixelsY;
	}

	@Override
	public int getAscentOffset(int vcenter, boolean half)
	{
		// centerOffset works on the 96 dpi ascent, and its result is scaled like the other
		// metrics.
		return toPixelHeight(centerOffset(scaledSheet.getAscent(), vcenter, half));

	}

	@Override
	public int getDescentOffset(int hcenter, boolean half)
	{
		return toPixelHeight(centerOffset(scaledSheet.getDescent(), hcenter, half));
	}

	private int toLocalX(int x)
	{
		// Going to the device and back through unitOrScaleX snaps x to a whole sheet pixel before
		// the translate offset is removed.
		return this.unitOrScaleX(this.toDeviceX(x)) - this.offsetX;
	}

	private int toLocalY(int y)
	{
		return this.unitOrScaleY(this.toDeviceY(y)) - this.offsetY;
	}

	public int offsetColumn(int col, int width, boolean half, int n)
	{
		// The span is halved in sheet pixels: for 5, integer division gives 2, while half applies
		// round to 2.5; the half goes back through unitOrScaleX and is added (n 1) to or
		// subtracted (n -1) from the snapped column.
		int offset = this.spanWidth(col, width);
		offset = half ? round((double) offset / 2.0) : offset / 2;
		return this.toLocalX(col) + n * this.unitOrScaleX(offset);
	}

	public int offsetRow(int row, int height, boolean half, int n)
	{
		int offset = this.spanHeight(row, height);
		offset = half ? round((double) offset / 2.0) : offset / 2;
		return this.toLocalY(row) + n * this.unitOrScaleY(offset);
	}

	@Override
	public int offsetColumnAfter(int hcenter, int width, boolean half)
	{
		return offsetColumn(hcenter, width, half, 1);
	}

	@Override
	public int offsetRowAfter(int row, int height, boolean half)
	{
		return offsetRow(row, height, half, 1);
	}

	@Override
	public int offsetColumnBefore(int hcenter, int width, boolean half)
	{
		return offsetColumn(hcenter, width, half, -1);
	}

	@Override
	public int offsetRowBefore(int vcenter, int height, boolean half)
	{
		return offsetRow(vcenter, height, half, -1);
	}

	@Override
	public int toPixelColumn(int name)
	{
		// Converts with the sheet directly, without the translate offset or the 96 dpi copy.
		return sheet.convertX(name);
	}

	@Override
	public int toPixelRow(int name)
	{
		return sheet.convertY(name);
	}

	@Override
	public double scaleDoubleX(double length)
	{
		// Like scaleXDouble but without the translate offset, so it converts lengths rather than
		// positions.
		return sheet.convertXDouble(toTwipsX(this, length));
	}

	@Override
	public int scaleToPixels(int length)
	{
		return round(scaleDoubleX((double) length));
	}

	@Override
	public double unscaleX(double length)
	{
		// The reverse direction: sheet pixels to twips with the sheet's resolution and zoom, then
		// into this painter's units; with the sheet at twice this painter's scale, 2 pixels map
		// back to 1.
		return super.convertXDouble(toTwipsX(sheet, length));
	}

	@Override
	public int unitOrScaleX(int length)
	{
		// A length of 1 uses the value cached by updateScale instead of converting again.
		return length != 1 ? round(unscaleX((double) length)) : this.unitPixelsX;
	}

	@Override
	public double unscaleY(double length)
	{
		return super.convertYDouble(toTwipsY(sheet, length));
	}

	@Override
	public int unitOrScaleY(int length)
	{
		return length != 1 ? round(unscaleY((double) length)) : this.unitPixelsY;
	}


	/**
	 * The transform from the coordinates of this painter to the device pixels of the wrapped
	 * provider.
	 */
	private java.awt.geom.AffineTransform toDevice()
	{
		// The mapping is linear, so two samples define it: the image of 0 gives the translation
		// and the change over 1000 units the scale, e.g. 0 to 10 and 1000 to 2010 give scale 2 and
		// offset 10.
		double x0 = scaleXDouble(0.0D), y0 = scaleYDouble(0.0D);
		double sx = scaleXDouble(1000.0D) - x0, sy = scaleYDouble(1000.0D) - y0;
		return new java.awt.geom.AffineTransform(sx / 1000.0D, 0, 0, sy / 1000.0D, x0, y0);
	}

	@Override
	public void draw(java.awt.Shape shape)
	{
		this.enterPrimary();
		if (sheet.getGraphics() != null)
		{
			java.awt.Graphics2D g2 = sheet.getGraphics();
			g2.setColor(toColor(this.color));
			// The sheet's stroke is swapped for one of the style's width and put back after
			// drawing, so later sheet calls keep their stroke.
			java.awt.Stroke stroke = g2.getStroke();
			g2.setStroke(new java.awt.BasicStroke(lineWidth()));
			g2.draw(toDevice().createTransformedShape(shape));
			g2.setStroke(stroke);
		}
	}

	/** the width of the line the shape's style holds (in twips), in device pixels; at least one */
	private float lineWidth()
	{
		// A style that is not a ShapeStyle counts as width 0, which the minimum raises to 1;
		// subtracting the converted 0 removes the sheet's origin from the width.
		int twips = this.style instanceof ShapeStyle ? ((ShapeStyle) this.style).getWidth() : 0;
		return (float) Math.max(1.0D, sheet.convertXDouble(twips) - sheet.convertXDouble(0));
	}

	@Override
	public void fill(java.awt.Shape shape)
	{
		this.enterSecondary();
		if (sheet.getGraphics() != null)
		{
			java.awt.Graphics2D g2 = sheet.getGraphics();
			g2.setColor(toColor(this.color));
			g2.fill(toDevice().createTransformedShape(shape));
		}
	}

	/** the colour shapes are drawn and filled with (setColor) */
	private int color;

	@Override
	public void setColor(int color)
	{
		// Stored for draw and fill, and forwarded so the superclass and the sheet use the same
		// colour.
		this.color = color;
		super.setColor(color);
		sheet.setColor(color);
	}

	@Override
	public void drawGraphic(Graphic graphic, com.mirafen.textlayout.Rect clip)
	{
		// Does nothing without a graphic or sheet graphics; otherwise the graphic paints itself
		// into the converted clip.
		if (graphic == null || sheet.getGraphics() == null)
			return;
		graphic.paint(sheet.getGraphics(), this.toDeviceX(clip.left), this.toDeviceY(clip.top),
				this.spanWidth(clip.left, clip.getWidth()), this.spanHeight(clip.top, clip.getHeight()));
	}

	@Override
	public void drawText(TextItem text, com.mirafen.textlayout.Rect clip)
	{
		if (text == null || text.text == null)
			return;
		// Without a format the sheet keeps its current font.
		if (text.format != null)
			sheet.setFont(text.format);
		// Each corner is converted separately, so unlike the shape calls the box has no one-pixel
		// minimum.
		com.mirafen.textlayout.Rect box = new com.mirafen.textlayout.Rect(this.toDeviceX(clip.left), this.toDeviceY(clip.top),
				this.toDeviceX(clip.right), this.toDeviceY(clip.bottom));
		sheet.drawText(text.text, box, text.flags, null);
	}

	@Override
	public void drawTextCell(TextItem text, com.mirafen.textlayout.Rect clip)
	{
		drawText(text, clip);
	}
}
