/*
 * Wraps a ColorIndex with a theme index and a tint, which toString reports. The static
 * getThemeColor maps an index onto a fixed palette.
 */
package com.mirafen.textlayout;

public class ThemeColor extends ColorIndex
{
	@Override
	public String toString()
	{
		return "ThemeColor(m_nThemeIndex=" + bak_themeIndex_bak + ",m_nTint=" + bak_tint_bak +
			   ")";

	}

	/**
	 * Create a theme color.
	 */
	public ThemeColor(ColorIndex cmbFColor, int themeIndex, double nTint)
	{
		super(cmbFColor);
		bak_themeIndex_bak = themeIndex;
		bak_tint_bak = nTint;
	}

	/**
	 * The index into the theme colors.
	 */
	private int bak_themeIndex_bak;
	/**
	 * The tint (or shade) applied to the theme color.
	 */
	private double bak_tint_bak;

	public static java.awt.Color getThemeColor(int index)
	{
		// The twelve-entry array is rebuilt on each call; index 4 gives 0x4f81bd, 12 or more gives
		// SystemColor.window, and a negative index throws ArrayIndexOutOfBoundsException.
		java.awt.Color[] colors = {
				java.awt.SystemColor.window, java.awt.SystemColor.windowText,

				new java.awt.Color(0xeeece1),

				new java.awt.Color(0x1f497d),
				new java.awt.Color(0x4f81bd),
				new java.awt.Color(0xC0504D),
				new java.awt.Color(0x9bbb59),
				new java.awt.Color(0x8064a2),
				new java.awt.Color(0x4bacc6),
				new java.awt.Color(0xf79646),

				new java.awt.Color(0x0000ff),
				new java.awt.Color(0x800080)
		};
		if (index < colors.length)
		{
			return colors[index];
		}
		else
		{
			return java.awt.SystemColor.window;
		}
	}

}
