package com.mirafen.collation;

/**
 * A copyable branch of a model: the copy of a branch is made by createBranch and filled by
 * copyBranch, which subclasses implement for the objects the branch stands for.
 */
public abstract class BranchBase extends AbstractArray {
	protected BranchBase() {
	}

	protected BranchBase(BranchBase source, CopyInfo info) {
		super(source, info);
	}

	/**
	 * An empty branch for the copy described by info.
	 */
	public abstract CellArray createBranch(CopyInfo info);

	/**
	 * Fills this branch from the source branch.
	 */
	public abstract void copyBranch(CopyableValue source, CopyInfo info);

	@Override
	public CellArray newInstance(CopyInfo info) {
		return createBranch(info);
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info) {
		copyBranch(source, info);
		super.copy(source, info);
	}
}
