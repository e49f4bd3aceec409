package com.mirafen.collation;

/**
 * A copyable element that belongs to an owner (ElementOwner). copy(info) makes a copy of the
 * element alone; copyElement is the hook that makes it, and newCopy makes the empty copy. When the
 * owner itself is copied, copyOwned lets the element take the state of the element of the copied
 * owner. copyFields copies the state of the element.
 */
public abstract class OwnedElement extends AbstractArray implements CopyableElement, ElementOwner {
	protected OwnedElement() {
	}

	protected OwnedElement(OwnedElement source, CopyInfo info) {
		super(source, info);
	}

	/**
	 * A copy of this element (the one already made under info, if any).
	 */
	public CopyableElement copy(CopyInfo info) {
		if (info != null && info.hasCopy(this))
			return (CopyableElement) info.getCopy(this);
		return copyElement(info);
	}

	/**
	 * The copy of this element under info: the one already made, else a new one.
	 */
	public CopyableElement getCopy(CopyInfo info) {
		return copy(info);
	}

	/**
	 * Makes a copy of this element.
	 */
	protected CopyableElement copyElement(CopyInfo info) {
		return (CopyableElement) clone(info);
	}

	@Override
	protected final CellArray createCopy(CopyInfo info) {
		return newCopy(info);
	}

	/**
	 * The empty copy of this element.
	 */
	protected CellArray newCopy(CopyInfo info) {
		return super.createCopy(info);
	}

	@Override
	protected final void copyState(CopyableValue source, CopyInfo info) {
		copyFields(source, info);
	}

	/**
	 * Copies the state of source into this element.
	 */
	protected void copyFields(CopyableValue source, CopyInfo info) {
		super.copyState(source, info);
	}

	public void addCopy(Copyable copy, CopyInfo info) {
		info.register(this, copy);
	}

	/**
	 * Takes the state of another element (this element was made to stand for it). With linked
	 * set, what the other element refers to is taken over as well.
	 */
	protected void copyOwned(ElementOwner other, CopyInfo info, boolean linked) {
		if (other == this)
			return;
		if (info != null && !info.hasCopy(other))
			info.register(other, this);
		copyFields((CopyableValue) other, info);
	}
}
