/*
 * The four kinds of gradient that a Gradient can hold as its type.
 */
package com.mirafen.drawing;

public enum GradientType {
	Liniar,
	Circle,
	Rect,
	Shape
}
