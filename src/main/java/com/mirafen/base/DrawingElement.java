package com.mirafen.base;

import com.mirafen.collation.CopyInfo;
import com.mirafen.textlayout.ColorPalette;

/**
 * An element a drawing layer refers to and copies with it (the workbook the layer belongs to).
 */
public interface DrawingElement
{
	/** the document palette the colours of the drawing objects refer to */
	public ColorPalette getPalette();

	/** true if a copy of this element was made under info */
	public boolean isCopied(CopyInfo info);

	/** the copy of this element made under info */
	public Object getCopy(CopyInfo info);

	/** releases the element */
	public void dispose();
}
