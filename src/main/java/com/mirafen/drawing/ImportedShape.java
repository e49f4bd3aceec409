package com.mirafen.drawing;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;

/**
 * An auto shape made from a template (biff.ShapeRecord).
 */
public class ImportedShape extends TextShape
{
	public ImportedShape(Sheet sheet, Anchor anchor, short kind)
	{
		super(sheet, anchor, kind);
	}

	protected ImportedShape(ImportedShape source, CopyInfo info)
	{
		super(source, info);
	}

	@Override
	protected CellArray createCopy(CopyInfo info)
	{
		return new ImportedShape(this, info);
	}

	/**
	 * Gives the properties the template left open the values of a new shape of its kind.
	 */
	public void setDefaultFlags()
	{
		if (!hasKey(FormatWriter.FILL_COLOR) && !hasKey((short) 0x1c0))
			applyStyle();
	}
}
