package com.mirafen.drawing;

/**
 * The kinds of fill of a drawing object.
 */
public enum FillType {
	Solid,
	Gradient,
	Texture,
	Pattern,
	Picture
}
