package com.mirafen.collation;

import java.util.WeakHashMap;

/**
 * Keeps one value per CollationSource: get makes it with create the first time a source asks for
 * it and hands out the same value afterwards. Values go away with their source.
 */
public abstract class ValueFactory {

	private final WeakHashMap values = new WeakHashMap();

	public ValueFactory() {
	}

	/**
	 * Makes the value for source; called once per source.
	 */
	protected abstract Object create(CollationSource source);

	public synchronized Object get(CollationSource source) {
		Object value = values.get(source);
		if (value == null && !values.containsKey(source)) {
			value = create(source);
			values.put(source, value);
		}
		return value;
	}
}
