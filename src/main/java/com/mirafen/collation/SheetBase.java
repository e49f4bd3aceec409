package com.mirafen.collation;

/**
 * Base of the sheet models: the worksheet and the pivot table sheet.
 *
 * A sheet is copied like any other AbstractArray, in two steps. The empty copy comes from
 * createInstance (by default the copy constructor X(X source, CopyInfo info)), and copyFrom fills
 * it from the source. Disposing a sheet releases the fields the subclass names in disposeFields.
 */
public abstract class SheetBase extends AbstractArray
{
	protected SheetBase()
	{
	}

	protected SheetBase(SheetBase source, CopyInfo info)
	{
		super(source, info);
	}

	/**
	 * An empty sheet of the same class for the copy described by info.
	 */
	public CellArray createInstance(CopyInfo info)
	{
		return super.createCopy(info);
	}

	@Override
	protected CellArray createCopy(CopyInfo info)
	{
		return createInstance(info);
	}

	@Override
	public void copyFrom(CopyableValue source, CopyInfo info)
	{
		super.copyFrom(source, info);
	}

	/**
	 * Releases the sheet: first the fields of the subclass, then the value itself.
	 */
	@Override
	public void dispose()
	{
		disposeFields();
		super.dispose();
	}

	/**
	 * Releases what the subclass holds; called once by dispose.
	 */
	protected void disposeFields()
	{
	}

	/**
	 * Gives back the spare room of the sheet's storage. The base keeps no storage of its own;
	 * each subclass trims its lists and calls this first.
	 */
	public void shrink()
	{
	}
}
