package com.mirafen.collation;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

/**
 * The listeners of one kind an object fires events to.
 */
public abstract class ListenerList {
	private final Class type;
	private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

	protected ListenerList(Class type) {
		this.type = type;
	}

	/**
	 * Gives the event to each listener, in the order they were added.
	 */
	public void fire(EventObject event) {
		for (EventListener l : new ArrayList<EventListener>(listeners)) {
			dispatch(l, event);
		}
	}

	/**
	 * Takes over the listeners of the other list.
	 */
	public void copy(ListenerList other, CopyInfo info) {
		listeners.clear();
		listeners.addAll(other.listeners);
	}

	protected abstract void dispatch(EventListener listener, EventObject event);
}
