package com.mirafen.textlayout;


/**
 * What a component gives the parts that render on it beyond painting: the cursors and cursor
 * images made from image bits, and the text layout and metrics of its platform.
 */
public interface RenderHost
{
}
