package com.mirafen.collation;

/**
 * Holds a state object that is made on first use: peek creates it through createWorkState and
 * then keeps returning the same object until clear.
 */
public abstract class StateHolder {
	private Object state;

	/**
	 * Makes the state; called by the first peek after construction or clear.
	 */
	protected abstract Object createWorkState();

	/**
	 * The object the state belongs to; null when the holder names none.
	 */
	protected Object getOwnerKey() {
		return null;
	}

	/**
	 * The state, made now when there is none yet.
	 */
	public Object peek() {
		if (state == null)
			state = createWorkState();
		return state;
	}

	/**
	 * Whether the state has been made.
	 */
	public boolean isSet() {
		return state != null;
	}
}
