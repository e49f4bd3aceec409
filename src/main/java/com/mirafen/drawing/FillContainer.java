package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The holder of the format states of a dialog that edits drawing objects (the pages of the Format
 * Object dialog keep their state in objects made with the holder). readFromShape takes the state
 * of the first selected object, writeToShape compares it with each further one, so values where
 * the objects differ become undefined, and applyToShape applies the edited state to an object.
 * The environment of a drawing layer gives its holder (SheetAccess.findBlock).
 */
public class FillContainer extends AbstractArray implements com.mirafen.core.FormatOwner
{
	private final Workbook2 workbook;

	/** number of objects read since the last apply */
	private int readCount;

	public FillContainer(Workbook2 workbook)
	{
		this.workbook = workbook;
	}

	protected FillContainer(FillContainer source, CopyInfo info)
	{
		super(source, info);
		this.workbook = (Workbook2) CellRefUtil.copyReference(source.workbook, info);
	}

	/**
	 * The drawing context of the workbook the edited objects belong to.
	 */
	public Workbook2 getWorkbook()
	{
		return workbook;
	}

	@Override
	protected final CellArray createCopy(CopyInfo info)
	{
		return createInstance(info);
	}

	/**
	 * The empty copy of this holder.
	 */
	protected CellArray createInstance(CopyInfo info)
	{
		return new FillContainer(this, info);
	}

	@Override
	protected final void copyFrom(CopyableValue source, CopyInfo info)
	{
		copyValue(source, info);
	}

	/**
	 * Takes the state of another holder.
	 */
	protected void copyValue(CopyableValue source, CopyInfo info)
	{
		readCount = ((FillContainer) source).readCount;
		super.copyFrom(source, info);
	}

	/**
	 * Applies the state to an object; its views show the change.
	 */
	public void applyToShape(FormattedCell shape)
	{
		readCount = 0;
		shape.notifyRefs();
	}

	/**
	 * Takes the state of the first object.
	 */
	public void readFromShape(FormattedCell shape) throws CellException
	{
		readCount = 1;
	}

	/**
	 * Compares the state with a further object.
	 */
	public void writeToShape(FormattedCell shape) throws CellException
	{
		readCount++;
	}
}
