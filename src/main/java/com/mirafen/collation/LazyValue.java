package com.mirafen.collation;

/**
 * A value made on first use by create and kept until clear.
 */
public abstract class LazyValue {
	private Object value;

	protected abstract Object create();

	/** the value, made now when there is none */
	public Object get() {
		if (value == null)
			value = create();
		return value;
	}

	/** whether the value has been made */
	public boolean exists() {
		return value != null;
	}

	/** drops the value; the next get makes a new one */
	public void clear() {
		value = null;
	}
}
