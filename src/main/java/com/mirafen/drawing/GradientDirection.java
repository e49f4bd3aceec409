package com.mirafen.drawing;

/**
 * The directions of a gradient's shading.
 */
public enum GradientDirection {
	Horizontal,
	Vertical,
	Diagonl_Up,
	Diagonl_Down,
	From_Corner,
	From_Center
}
