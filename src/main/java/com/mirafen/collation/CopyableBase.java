package com.mirafen.collation;

/**
 * Base of copyable objects that make their copies themselves (createCopy) and fill them with
 * copyFrom.
 */
public abstract class CopyableBase extends AbstractArray {
    public CopyableBase() {
    }

    protected CopyableBase(CopyableBase source, CopyInfo info) {
        super(source, info);
    }

    @Override
    protected abstract CellArray createCopy(CopyInfo info);

    @Override
    protected void copyFrom(CopyableValue source, CopyInfo info) {
        super.copyFrom(source, info);
    }
}
