package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The text document of a drawing object of a sheet (its note): plain text kept with the workbook,
 * which is marked changed when the text is written through.
 */
class SheetNote extends AbstractArray implements DrawingDocument
{
	private Workbook workbook;
	private String text = "";
	private boolean pending;

	SheetNote(Workbook workbook)
	{
		this.workbook = workbook;
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new SheetNote(workbook);
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info)
	{
		SheetNote other = (SheetNote) source;
		text = other.text;
		pending = other.pending;
		super.copy(source, info);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text != null ? text : "";
		pending = true;
	}

	public void flush()
	{
		if (pending)
		{
			pending = false;
			if (workbook != null)
				workbook.setModified(true);
		}
	}
}
