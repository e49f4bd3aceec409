package com.mirafen.collation;

/**
 * An item of a parsed formula: createInstance makes the empty copy that copyValues fills.
 */
public abstract class ItemBase extends AbstractArray {
	public ItemBase() {
	}

	public abstract CellArray createInstance(CopyInfo info);

	@Override
	protected CellArray createCopy(CopyInfo info) {
		return createInstance(info);
	}

	/**
	 * Copies the values of the source item.
	 */
	public void copyValues(CopyableValue source, CopyInfo info) {
		super.copyState(source, info);
	}

	@Override
	protected void copyState(CopyableValue source, CopyInfo info) {
		copyValues(source, info);
	}
}
