package com.mirafen.drawing;

/**
 * The four variants of a gradient's shading; getVariant is 0 to 3.
 */
public enum ShadingVariant {
	ShadingVariants_1,
	ShadingVariants_2,
	ShadingVariants_3,
	ShadingVariants_4;

	public int getVariant() {
		return ordinal();
	}
}
