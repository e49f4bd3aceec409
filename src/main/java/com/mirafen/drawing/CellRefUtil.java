package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.ColorPalette;

/**
 * Helpers of the drawing layer: the copy of references while objects are copied, and the colours
 * of the property tables of the objects.
 */
public final class CellRefUtil
{
	/**
	 * Flag of a colour in a property table that holds an index of the document palette instead of
	 * a 0x00BBGGRR colour.
	 */
	public static final int PALETTE_INDEX = 0x08000000;

	private CellRefUtil()
	{
	}

	/**
	 * The copy of an object that is copied with its owner: the copy made for info (made now when
	 * there is none yet); null stays null.
	 */
	public static Object copyOf(CopyableValue value, CopyInfo info)
	{
		return value == null ? null : value.clone(info);
	}

	/**
	 * The object an owned value is copied into: its copy when one was made under info, else the
	 * object itself (shared by the copy).
	 */
	public static Object copyValue(CellArray value, CopyInfo info)
	{
		if (value == null || info == null)
			return value;
		return info.resolve(value);
	}

	/**
	 * A reference to the workbook of the drawing layer: the copy of the workbook when it is copied
	 * with the objects, else the same workbook.
	 */
	public static Object copyReference(Workbook2 workbook, CopyInfo info)
	{
		if (workbook == null || info == null)
			return workbook;
		return info.resolve(workbook);
	}

	/**
	 * Like copyReference, for a copy that takes the state of another object.
	 */
	public static Object mapReference(Workbook2 workbook, CopyInfo info)
	{
		return copyReference(workbook, info);
	}

	/**
	 * Resolves any object to its copy under info, or itself.
	 */
	public static Object resolveCopy(Object value, CopyInfo info)
	{
		if (value == null || info == null)
			return value;
		return info.resolve(value);
	}

	/**
	 * A copy of a value the object owns alone (its note, anchor, picture): a new copy, or null.
	 */
	public static Object copyTo(CopyableValue value, CopyInfo info)
	{
		return value == null ? null : value.clone(info);
	}

	/**
	 * A copy context that copies objects of one drawing layer into another: references to the
	 * source layer and its workbook become references to the target.
	 */
	public static CopyInfo createCopyInfo(Sheet from, Sheet to)
	{
		CopyInfo info = new CopyInfo();
		if (from != null && to != null && from != to)
		{
			info.register(from, to);
			if (from.workbook != null && to.workbook != null && from.workbook != to.workbook)
				info.register(from.workbook, to.workbook);
		}
		return info;
	}

	/**
	 * Copies the objects of one drawing layer into another (the target keeps its own objects).
	 */
	public static void copyCellsInto(CopyInfo info, Sheet from, Sheet to)
	{
		if (from == null || to == null || from == to)
			return;
		CopyInfo copy = new CopyInfo(info);
		copy.register(from, to);
		copy.register(from.getCells(), to.getCells());
		for (int i = 0; i < from.getRecordCount(); i++)
		{
			FormattedCell cell = (FormattedCell) from.getRecord(i).clone(copy);
			to.addRecord(cell);
		}
	}

	/**
	 * The colour value of a property table for a palette index.
	 */
	public static int encodeIndex(ColorPalette palette, int index)
	{
		return PALETTE_INDEX | (index & 0xFFFF);
	}

	/**
	 * The palette index of a colour of a property table: the index it holds, or the entry of the
	 * palette nearest to its colour; fallback when the palette has no entry for it.
	 */
	public static int remapIndex(ColorPalette palette, int value, int fallback)
	{
		if ((value & PALETTE_INDEX) != 0)
			return value & 0xFFFF;
		if (palette == null)
			return fallback;
		return palette.getColorIndex(swapRedBlue(value & 0xFFFFFF), fallback);
	}

	/**
	 * The 0xRRGGBB colour of a colour value of a property table.
	 */
	public static int toRgb(ColorPalette palette, int value)
	{
		if ((value & PALETTE_INDEX) != 0)
			return palette != null ? palette.getRgb(value & 0xFFFF) : 0;
		return swapRedBlue(value & 0xFFFFFF);
	}

	/**
	 * Swaps the red and blue bytes: 0x00BBGGRR to 0x00RRGGBB and back.
	 */
	public static int swapRedBlue(int value)
	{
		return (value & 0xFF00FF00) | ((value & 0xFF) << 16) | ((value >> 16) & 0xFF);
	}

	/**
	 * The kind of the objects of a style.
	 */
	public static ShapeType toShapeType(short style) throws CellException
	{
		switch (style)
		{
			case 1:
				return ShapeTypes.SHAPE;
			case 2:
				return ShapeTypes.CONTROL;
			case 3:
				return ShapeTypes.PICTURE;
			case 4:
				return ShapeTypes.SPECIAL;
		}
		throw new CellException((short) 1);
	}
}
