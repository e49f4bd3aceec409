package com.mirafen.collation;

import com.mirafen.biff.Allocator;

import java.util.HashMap;
import java.util.Map;

/**
 * A value made of parts, each named by the allocator that hands out its ids: assignId gives a
 * part a new id and marks it defined (set in this value), so two values compare equal only when
 * their parts are the same. isDefined / setDefined read and set the mark; hasChanges tells whether
 * any part is defined.
 */
public abstract class IdentifiedValue extends AbstractArray implements AttributeHolder {
	private final Map<Allocator, Integer> ids = new HashMap<Allocator, Integer>();
	private final Map<Allocator, Boolean> defined = new HashMap<Allocator, Boolean>();
	private final Object owner;
	private boolean dirty;

	protected IdentifiedValue(Object owner) {
		this.owner = owner;
	}

	protected IdentifiedValue(IdentifiedValue source, CopyInfo info) {
		super(source, info);
		this.owner = null;
	}

	/**
	 * Refuses allocators that may not give ids to this value.
	 */
	public void checkAllocator(Allocator allocator) throws BadArgumentException {
	}

	/**
	 * Gives the part named by allocator a new id; defined marks the part set.
	 */
	public void assignId(Allocator allocator, boolean defined) {
		ids.put(allocator, Integer.valueOf(allocator.next()));
		this.defined.put(allocator, Boolean.valueOf(defined));
		dirty = true;
	}

	public boolean isDefined(Allocator allocator) {
		Boolean value = defined.get(allocator);
		return value != null && value.booleanValue();
	}

	public void setDefined(Allocator allocator, boolean value) {
		defined.put(allocator, Boolean.valueOf(value));
	}

	/** the parts are named by their allocators; other keys are never defined */
	public boolean isSet(AttributeGroup.Key key) {
		return key instanceof Allocator && isDefined((Allocator) key);
	}

	public void setDefined(AttributeGroup.Key key, boolean value) {
		if (key instanceof Allocator)
			setDefined((Allocator) key, value);
	}

	/** true if any part is defined */
	public boolean hasChanges() {
		return defined.containsValue(Boolean.TRUE);
	}

	/**
	 * Drops the ids, so the value counts as a new one.
	 */
	public void resetIdentity() {
		ids.clear();
	}

	/** marks every part undefined */
	public void reset() {
		defined.clear();
		dirty = false;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public void clear() {
		super.clear();
		ids.clear();
		defined.clear();
		dirty = false;
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info) {
		IdentifiedValue other = (IdentifiedValue) source;
		ids.clear();
		ids.putAll(other.ids);
		defined.clear();
		defined.putAll(other.defined);
		dirty = other.dirty;
		super.copy(source, info);
	}

	/**
	 * 0 when the parts have the same ids, 1 otherwise.
	 */
	public int compare(CopyableValue value, CopyInfo info) {
		return value instanceof IdentifiedValue && ids.equals(((IdentifiedValue) value).ids) ? 0 : 1;
	}
}
