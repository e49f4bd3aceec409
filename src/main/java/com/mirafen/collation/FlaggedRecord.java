package com.mirafen.collation;

import java.util.BitSet;

import com.mirafen.core.FormatOwner;

/**
 * A format record whose values each count only once they are defined: a record collected from
 * several cells leaves a value undefined where the cells disagree, and applying the record
 * changes only the defined values. Each value is named by a Keyed.IdSource; a subclass says
 * which kinds of key it takes (checkKind).
 */
public abstract class FlaggedRecord extends AbstractArray implements Copyable, AttributeHolder {

	/**
	 * The object the record belongs to.
	 */
	protected FormatOwner owner;

	private final BitSet defined = new BitSet();
	private boolean dirty;

	protected FlaggedRecord(FormatOwner owner) {
		this.owner = owner;
		initDefaults();
	}

	protected FlaggedRecord(FlaggedRecord source, CopyInfo info) {
		super(source, info);
		this.owner = source.owner;
	}

	/**
	 * Throws when key is no key of this record.
	 */
	public abstract void checkKind(Keyed.IdSource key) throws BadArgumentException;

	/**
	 * Gives the record its starting state: nothing defined.
	 */
	public void initDefaults() {
		defined.clear();
		dirty = false;
	}

	public boolean isDefined(Keyed.IdSource key) {
		return defined.get(key.getId());
	}

	/**
	 * Marks the value of key defined or undefined; a key of another kind is refused.
	 */
	public void setDefined(Keyed.IdSource key, boolean value) {
		try {
			checkKind(key);
		}
		catch (BadArgumentException e) {
			throw new UncheckedCellException(e);
		}
		if (defined.get(key.getId()) != value) {
			defined.set(key.getId(), value);
			dirty = true;
		}
	}

	/**
	 * Whether the value of key is defined; a key that names no value of this record never is.
	 */
	public boolean isSet(AttributeGroup.Key key) {
		if (!(key instanceof Keyed.IdSource))
			return false;
		try {
			checkKind((Keyed.IdSource) key);
		}
		catch (BadArgumentException e) {
			return false;
		}
		return isDefined((Keyed.IdSource) key);
	}

	public void setDefined(AttributeGroup.Key key, boolean value) {
		if (key instanceof Keyed.IdSource)
			setDefined((Keyed.IdSource) key, value);
	}

	/**
	 * Whether any value is defined.
	 */
	public boolean hasChanges() {
		return !defined.isEmpty();
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Undefines every value and starts over from the defaults.
	 */
	public void reset() {
		initDefaults();
	}

	@Override
	public void clear() {
		defined.clear();
		super.clear();
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info) {
		FlaggedRecord other = (FlaggedRecord) source;
		defined.clear();
		defined.or(other.defined);
		dirty = other.dirty;
		super.copy(source, info);
	}

	/**
	 * 0 when both records define the same values, else 1.
	 */
	@Override
	public int compare(CopyableValue value, CopyInfo info) {
		return defined.equals(((FlaggedRecord) value).defined) ? 0 : 1;
	}

	@Override
	public String toString() {
		return getClass().getName() + defined;
	}
}
