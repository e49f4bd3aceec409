package com.mirafen.textlayout;

/**
 * How a text is laid into a box: its font, its rotation (0 none, 1 to 3 the turned forms) and its
 * horizontal and vertical alignment.
 */
public class TextParams {
	private CellFormat format;
	private int rotation;
	private int horizontalAlignment;
	private int verticalAlignment;

	public TextParams() {
	}

	/**
	 * The font of the text, or null for the current one.
	 */
	public CellFormat getFormat() {
		return format;
	}

	public void setFormat(CellFormat format) {
		this.format = format;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int alignment) {
		horizontalAlignment = alignment;
	}

	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(int alignment) {
		verticalAlignment = alignment;
	}
}
