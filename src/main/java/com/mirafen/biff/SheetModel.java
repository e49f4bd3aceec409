package com.mirafen.biff;

import com.mirafen.drawing.ShapeContainer;

/**
 * The drawing layer of a sheet as its controls and a chart sheet's reader see it: the sheet, the
 * drawing (escher) record read from the file and the shapes made from it; redrawFlag holds
 * repainting back while a control changes its linked cells.
 */
public class SheetModel
{
	private final Sheet2 sheet;
	private DrawingRecord drawing;
	private final ShapeContainer shapes;

	/** repainting is held back while set */
	public boolean redrawFlag;

	public SheetModel(Sheet2 sheet, ShapeContainer shapes)
	{
		this.sheet = sheet;
		this.shapes = shapes;
	}

	public Sheet2 getSheet()
	{
		return sheet;
	}

	/** the drawing record read for the sheet, or null */
	public DrawingRecord getDrawing()
	{
		return drawing;
	}

	/**
	 * Takes over the drawing record the reader read.
	 */
	public void setDrawing(DrawingRecord drawing, RecordReader reader)
	{
		this.drawing = drawing;
	}

	/** the shapes of the drawing layer */
	public ShapeContainer getShapes()
	{
		return shapes;
	}
}
