package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;
import com.mirafen.drawing.Anchor;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.drawing.Sheet;

/**
 * A drawing object that shows data of the sheet (form controls, embedded charts): it has rows of
 * data, each with a rendering kept for painting, an optional text, and is told when the data
 * changes. objectKind is the object type of the file records.
 */
public abstract class ObjectContext extends FormattedCell
{
	/** the object type of the file records (the OBJ record's ot) */
	public short objectKind = 30;

	protected ObjectContext(Sheet sheet, Anchor anchor, short style)
	{
		super(sheet, anchor, style);
	}

	protected ObjectContext(Sheet sheet, int index, ShapeContainer parent, short style, boolean visible)
	{
		super(sheet, index, parent, style, visible);
	}

	protected ObjectContext(ObjectContext source, CopyInfo info)
	{
		super(source, info);
		this.objectKind = source.objectKind;
	}

	/** number of rows of data the object shows */
	public int getRowCount()
	{
		return 0;
	}

	/**
	 * The rendering kept for the row at index; releasing it makes the object read its data again.
	 */
	public Renderer getRangeAt(int index)
	{
		return new Renderer()
		{
			public void release()
			{
				onDirty();
			}
		};
	}

	/** the summary kept for the row at index, null when the object keeps none */
	public Stat getStatAt(int index)
	{
		return null;
	}

	/** the text of the object as the sheet shows it, null for objects without text */
	public Text getTextRecord()
	{
		return null;
	}

	/** the data changed: the views of the object show it again */
	public void onDirty()
	{
		notifyRefs();
	}
}
