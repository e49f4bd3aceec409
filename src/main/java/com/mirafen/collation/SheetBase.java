package com.mirafen.collation;

/**
 * Base of the sheet models: the worksheet and the pivot table sheet.
 *
 * A sheet is copied like any other AbstractArray, in two steps. The empty copy comes from
 * createInstance (by default the copy constructor X(X source, CopyInfo info)), and copyFrom fills
 * it from the source. Disposing a sheet releases the fields the subclass names in disposeFields.
 */
public abstract class SheetBase extends AbstractArray {
	protected SheetBase() {
	}

	protected SheetBase(SheetBase source, CopyInfo info) {
		super(source, info);
	}

	/**
	 * An empty sheet of the same class for the copy described by info.
	 */
	public CellArray createInstance(CopyInfo info) {
		return super.createCopy(info);
	}

	@Override
	protected CellArray createCopy(CopyInfo info) {
		return createInstance(info);
	}

	/**
	 * Fills this sheet from source with the default policy.
	 */
	@Override
	public void copyFrom(CopyableValue source, CopyInfo info) {
		copy((Copyable) source, info, CopyPolicy.DEFAULT);
	}

	/**
	 * Fills this sheet from source as policy says; a subclass takes over its fields and calls
	 * this for the state of the base.
	 */
	protected void copy(Copyable source, CopyInfo info, CopyPolicy policy) {
		super.copyFrom(source, info);
	}

	/**
	 * Fills this sheet from source without its cells, which the caller copies itself.
	 */
	public void copyBaseFrom(Copyable source, CopyInfo info) {
		copy(source, info, CopyPolicy.BASE);
	}

	/**
	 * Releases the sheet: first the fields of the subclass, then the value itself.
	 */
	@Override
	public void dispose() {
		disposeFields();
		super.dispose();
	}

	/**
	 * Releases what the subclass holds; called once by dispose.
	 */
	protected void disposeFields() {
	}

	/**
	 * Gives back the spare room of the sheet's storage. The base keeps no storage of its own;
	 * each subclass trims its lists and calls this first.
	 */
	public void shrink() {
	}
}
