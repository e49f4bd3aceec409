package com.mirafen.collation;

/**
 * The owner of copyable elements (OwnedElement): copying an element copies its reference to the
 * owner through these calls, so elements copied together with their owner refer to the owner's
 * copy, and elements copied alone keep the owner they had unless a copy was registered.
 */
public interface ElementOwner extends Copyable {

	/** the copy of this owner under info (made now when there is none yet) */
	public Copyable copyFor(CopyInfo info);

	/** registers copy as the copy of this owner under info */
	public void addCopy(Copyable copy, CopyInfo info);
}
