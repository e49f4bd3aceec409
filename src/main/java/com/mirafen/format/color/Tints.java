package com.mirafen.format.color;

/**
 * The tint of a theme colour: a positive tint lightens it towards white, a negative one darkens
 * it towards black (the luminance moves by that share).
 */
public class Tints
{
	private Tints()
	{
	}

	public static HslColor apply(HslColor color, double tint)
	{
		double l = color.luminance;
		if (tint < 0)
			l = l * (1 + tint);
		else if (tint > 0)
			l = l * (1 - tint) + tint;
		return new HslColor(color.hue, color.saturation, l);
	}
}
