package com.mirafen.textlayout;

/**
 * How a text is laid into a box: its font, its rotation (0 none, 1 to 3 the turned forms) and its
 * horizontal and vertical alignment.
 */
public class TextParams {
	private int rotation;

	public TextParams() {
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
}
