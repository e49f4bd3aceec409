package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;

/**
 * Copy information bound to the drawing layer of the sheet being copied, so the copies of its
 * objects know the layer they come from.
 */
class SheetCopyInfo extends CopyInfo
{
	private final com.mirafen.drawing.Sheet drawing;

	private SheetCopyInfo(CopyInfo base, com.mirafen.drawing.Sheet drawing)
	{
		super(base);
		this.drawing = drawing;
	}

	/**
	 * The copy information of base (its table of copies and options), bound to the drawing
	 * layer.
	 */
	static CopyInfo forSheet(CopyInfo base, com.mirafen.drawing.Sheet drawing)
	{
		return new SheetCopyInfo(base, drawing);
	}
}
