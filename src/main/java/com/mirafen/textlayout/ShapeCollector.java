package com.mirafen.textlayout;

/**
 * Collects the shapes a chart draws, with the element each belongs to, e.g. for the hit
 * regions of a chart image.
 */
public interface ShapeCollector
{
	void addShape(Object owner, java.awt.Shape shape, boolean selected);
}
