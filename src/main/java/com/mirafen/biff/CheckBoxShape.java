/*
 * Makes a drawing object read from a file into a check box control of OBJ kind 11, whose copies
 * stay check boxes.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.drawing.ShapeKinds;

/**
 * A check box control read from a workbook file.
 */
public class CheckBoxShape extends ControlShape
{
	public CheckBoxShape(Sheet2 sheet, ShapeKinds.GenericShape shape)
	{
		super(sheet, shape);
		// Kind 11 is not 0, 18 or 20, so getModel gives this control a plain ControlModel.
		controlType = 11;
	}

	protected CheckBoxShape(CheckBoxShape source, CopyInfo info)
	{
		super(source, info);
	}

	@Override
	protected CellArray createCopy(CopyInfo info)
	{
		return new CheckBoxShape(this, info);
	}
}
