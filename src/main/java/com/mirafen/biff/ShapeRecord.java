package com.mirafen.biff;

import com.mirafen.drawing.Anchor;
import com.mirafen.drawing.ImportedShape;
import com.mirafen.drawing.PropertyTable;
import com.mirafen.drawing.Sheet;

/**
 * A template of an auto shape (a shape picked from the shapes the program offers): its kind and
 * the properties new shapes of it start with. createShape makes one on a drawing layer.
 */
public class ShapeRecord
{
	private final short kind;
	private final PropertyTable properties = new PropertyTable();

	public ShapeRecord(short kind)
	{
		this.kind = kind;
	}

	/**
	 * A new shape of this template at the anchor (not yet added to the layer).
	 */
	public ImportedShape createShape(Sheet sheet, Anchor anchor)
	{
		ImportedShape shape = new ImportedShape(sheet, anchor, kind);
		shape.mergeFrom(properties);
		return shape;
	}
}
