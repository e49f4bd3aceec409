package com.mirafen.drawing;

/**
 * An anchor a drawing object of the sheet is created with (the drawing tools and the file
 * readers hand one to the new object).
 */
public interface Bounds extends Anchor
{
}
