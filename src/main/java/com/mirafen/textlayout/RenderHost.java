package com.mirafen.textlayout;

import com.mirafen.collation.ImageBits;

/**
 * What a component gives the parts that render on it beyond painting: the cursors and cursor
 * images made from image bits, and the text layout and metrics of its platform.
 */
public interface RenderHost
{
	short registerCursor(ImageBits image, int kind);

	ImageHandle createCursorImage(ImageBits image, int kind, int rgb);

	TextLayoutBase createTextLayout();

	TextMetrics createTextMetrics();
}
