package com.mirafen.drawing;

/**
 * The colors of a gradient: one color to dark or light, two colors, or a preset.
 */
public enum GradientStyle {
	OneColor,
	TwoColor,
	Preset
}
