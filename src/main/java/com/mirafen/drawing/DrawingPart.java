package com.mirafen.drawing;

/**
 * A part of a document that holds drawing objects (a spreadsheet of drawing objects).
 */
public interface DrawingPart
{
}
