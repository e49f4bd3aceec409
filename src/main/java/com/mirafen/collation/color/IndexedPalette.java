package com.mirafen.collation.color;

/**
 * The colors of an indexed image, as ARGB values in index order.
 */
public class IndexedPalette {

	private int[] colors = new int[16];

	private int count;

	public IndexedPalette() {
	}

	/** adds color as the next index */
	public void addColor(int argb) {
		if (count == colors.length) {
			int[] grown = new int[colors.length * 2];
			System.arraycopy(colors, 0, grown, 0, count);
			colors = grown;
		}
		colors[count++] = argb;
	}
}
