/*
 * Converts a 0xRRGGBB colour to hue, saturation and luminance and back, so a theme colour can be
 * tinted by changing only its luminance; toRgb feeds each channel's hue position through channel.
 */
package com.mirafen.format.color;

/**
 * A colour as hue, saturation and luminance (each 0 to 1).
 */
public class HslColor
{
	public final double hue;
	public final double saturation;
	public final double luminance;

	/** the colour of a 0xRRGGBB value */
	public HslColor(int rgb)
	{
		double r = (rgb >> 16 & 0xff) / 255.0;
		double g = (rgb >> 8 & 0xff) / 255.0;
		double b = (rgb & 0xff) / 255.0;
		double max = Math.max(r, Math.max(g, b));
		double min = Math.min(r, Math.min(g, b));
		double l = (max + min) / 2;
		double h = 0;
		double s = 0;
		if (max != min)
		{
			double d = max - min;
			// The colour spread is divided by max+min at or below half luminance and by 2-max-min
			// above it; pure red gives l 0.5 and s 1.
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
			// Adding 6 when g < b keeps the hue non-negative before it is scaled from sixths to
			// 0..1.
			if (max == r)
				h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g)
				h = (b - r) / d + 2;
			else
				h = (r - g) / d + 4;
			h /= 6;
		}
		hue = h;
		saturation = s;
		luminance = l;
	}

	public HslColor(double hue, double saturation, double luminance)
	{
		this.hue = hue;
		this.saturation = saturation;
		// Only luminance is clamped, so a tint can never push it past black or white.
		this.luminance = Math.max(0, Math.min(1, luminance));
	}

	/** the 0xRRGGBB value of the colour */
	public int toRgb()
	{
		double r;
		double g;
		double b;
		if (saturation == 0)
			r = g = b = luminance;
		else
		{
			double q = luminance < 0.5 ? luminance * (1 + saturation) : luminance + saturation - luminance * saturation;
			double p = 2 * luminance - q;
			r = channel(p, q, hue + 1.0 / 3);
			g = channel(p, q, hue);
			b = channel(p, q, hue - 1.0 / 3);
		}
		return (int) Math.round(r * 255) << 16 | (int) Math.round(g * 255) << 8 | (int) Math.round(b * 255);
	}

	private static double channel(double p, double q, double t)
	{
		// hue ± 1/3 can fall outside 0..1, so t wraps around first.
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < 1.0 / 6)
			return p + (q - p) * 6 * t;
		if (t < 0.5)
			return q;
		if (t < 2.0 / 3)
			return p + (q - p) * (2.0 / 3 - t) * 6;
		return p;
	}
}
