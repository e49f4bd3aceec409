package com.mirafen.collation;

/**
 * Base of the values whose empty copy is made by createInstance (by default the copy constructor
 * X(X source, CopyInfo info)) and filled by copyState.
 */
public class AbstractValue extends AbstractArray {

	public AbstractValue() {
	}

	/**
	 * An empty value of the same class for the copy described by info.
	 */
	public CellArray createInstance(CopyInfo info) {
		return super.createCopy(info);
	}

	@Override
	protected CellArray createCopy(CopyInfo info) {
		return createInstance(info);
	}

	@Override
	public void copyState(CopyableValue source, CopyInfo info) {
		super.copyState(source, info);
	}
}
