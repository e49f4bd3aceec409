package com.mirafen.collation;

import com.mirafen.pivot.Cell;
import com.mirafen.pivot.DataItem;

/**
 * A link to an object that can be set, replaced and released. A release handler is told when the
 * linked object goes; an observer link registers a pivot field with the cache field it shows.
 */
public class ObjectLink extends Link {
	private final DataItem.ReleaseHandler handler;
	private final Cell.Observer observer;
	private Cell observed;
	private Object target;

	public ObjectLink(DataItem.ReleaseHandler handler) {
		this.handler = handler;
		this.observer = null;
	}

	/**
	 * Registers the observer with the cache field until the link is disposed.
	 */
	public ObjectLink(Cell.Observer observer, Cell observed) {
		this.handler = null;
		this.observer = observer;
		this.observed = observed;
		this.target = observed;
		if (observed != null) {
			observed.addObserver(observer);
		}
	}

	public Object get() {
		return target;
	}

	public boolean isSet() {
		return target != null;
	}

	/**
	 * Links the object; the object linked before is released first.
	 */
	public void set(Object object) {
		if (object == target) {
			return;
		}
		Object old = target;
		target = object;
		if (old instanceof DataItem && handler != null && object == null) {
			handler.released((DataItem) old);
		}
	}

	/**
	 * Takes over the linked object of the other link, resolved to its copy.
	 */
	public void copy(ObjectLink other, CopyInfo info) {
		Object t = other.target;
		target = info != null ? info.resolve(t) : t;
	}

	@Override
	public void dispose() {
		if (observed != null) {
			observed.removeObserver(observer);
			observed = null;
		}
		set(null);
	}
}
