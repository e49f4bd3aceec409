package com.mirafen.textlayout;

import java.util.ArrayList;
import java.util.List;

import com.mirafen.cursors.SheetComponent;

/**
 * The color table of a document. Indexes 8 to 63 are the document colors that workbook records
 * refer to (they start as the default BIFF palette); 0 to 7 and 64 and up are fixed and interface
 * colors that the component fills in from the system. Values are packed 0xRRGGBB. Components that
 * cache colors listen for changes.
 */
public class ColorPalette
{
	private static final int SIZE = 86;

	/** The first and last index of the document colors. */
	public static final int FIRST_DOCUMENT = 8;
	public static final int LAST_DOCUMENT = 63;

	private static final int[] DEFAULT_COLORS = {
			0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
			0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
			0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
			0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
			0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
			0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
			0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333 };

	private final int[] colors = new int[SIZE];
	private final List<SheetComponent> listeners = new ArrayList<SheetComponent>();

	public ColorPalette()
	{
		reset();
	}

	/**
	 * Puts the default document colors back; the fixed colors start as black, white, red, green
	 * and blue.
	 */
	public void reset()
	{
		System.arraycopy(DEFAULT_COLORS, 0, colors, FIRST_DOCUMENT, DEFAULT_COLORS.length);
		colors[0] = 0x000000;
		colors[1] = 0xFFFFFF;
		colors[4] = 0x000000;
		colors[5] = 0xFFFFFF;
		colors[6] = 0xFF0000;
		colors[7] = 0x00FF00;
		colors[64] = 0x0000FF;
		fireChanged(0, SIZE - 1);
	}

	/**
	 * The default document colors (indexes 8 to 63) as 0xRRGGBB ints (a copy).
	 */
	public static int[] getDefaultColors()
	{
		return DEFAULT_COLORS.clone();
	}

	/**
	 * The number of palette entries.
	 */
	public static int getSize()
	{
		return SIZE;
	}

	public static int red(int rgb)
	{
		return (rgb >> 16) & 0xFF;
	}

	public static int green(int rgb)
	{
		return (rgb >> 8) & 0xFF;
	}

	public static int blue(int rgb)
	{
		return rgb & 0xFF;
	}

	public static int pack(int red, int green, int blue)
	{
		return ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
	}

	public static int rgb(int red, int green, int blue)
	{
		return pack(red, green, blue);
	}

	/**
	 * A color code holds a palette index: with flag 0x08000000 (a drawing's palette reference)
	 * in its low 16 bits, otherwise as it is.
	 */
	public static int indexOf(int code)
	{
		return (code & 0x08000000) != 0 ? code & 0xFFFF : code;
	}

	public int getColor(int index)
	{
		return colors[index];
	}

	/**
	 * The color at index, or fallback when the index is outside the palette.
	 */
	public int getColor(int index, int fallback)
	{
		return index >= 0 && index < SIZE ? colors[index] : fallback;
	}

	public int getColorValue(int index)
	{
		return colors[index];
	}

	public int getRgb(int index)
	{
		return colors[index];
	}

	/**
	 * Changes one entry; listeners hear of it when the value really changes.
	 */
	public void setColor(int index, int rgb)
	{
		rgb &= 0xFFFFFF;
		if (colors[index] != rgb)
		{
			colors[index] = rgb;
			fireChanged(index, index);
		}
	}

	/**
	 * The first document color equal to rgb (alpha ignored), else the first other entry equal to
	 * it, else fallback.
	 */
	public int getColorIndex(int rgb, int fallback)
	{
		rgb &= 0xFFFFFF;
		for (int i = FIRST_DOCUMENT; i <= LAST_DOCUMENT; i++)
			if (colors[i] == rgb)
				return i;
		for (int i = 0; i < SIZE; i++)
			if (colors[i] == rgb)
				return i;
		return fallback;
	}

	/**
	 * The index from start up to the last document color whose color lies closest to rgb.
	 */
	public int findNearest(int rgb, int start)
	{
		int best = start;
		long bestDistance = Long.MAX_VALUE;
		for (int i = start; i <= LAST_DOCUMENT; i++)
		{
			int c = colors[i];
			long dr = red(c) - red(rgb);
			long dg = green(c) - green(rgb);
			long db = blue(c) - blue(rgb);
			long d = dr * dr + dg * dg + db * db;
			if (d < bestDistance)
			{
				bestDistance = d;
				best = i;
				if (d == 0)
					break;
			}
		}
		return best;
	}

	/**
	 * The document color closest to rgb.
	 */
	public int findNearest(int rgb)
	{
		return findNearest(rgb, FIRST_DOCUMENT);
	}

	public void addListener(SheetComponent listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(SheetComponent listener)
	{
		listeners.remove(listener);
	}

	private void fireChanged(int first, int last)
	{
		if (listeners.isEmpty())
			return;
		PaletteChangeEvent event = new PaletteChangeEvent(this, first, last);
		for (SheetComponent listener : new ArrayList<SheetComponent>(listeners))
			listener.onPaletteChanged(event);
	}
}
