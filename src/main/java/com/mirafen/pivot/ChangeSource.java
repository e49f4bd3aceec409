package com.mirafen.pivot;

/**
 * An object of a pivot sheet a change can be recorded for: an item of a span, or a data field.
 */
public interface ChangeSource {
	/**
	 * The object that identifies the source in a record of changes.
	 */
	Object getIdentity();
}
