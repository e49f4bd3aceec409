package com.mirafen.collation;

/**
 * The process-wide cache of a slot table class: one instance per variant and backend, the most
 * recent ones kept. Callers lock the pool while they look up and put.
 */
public class CachePool extends Cache {

	public CachePool(int capacity) {
		super(capacity);
	}

	/**
	 * The instance made for variant and backend, or null.
	 */
	public CollationBase get(int variant, int backend) {
		return find(variant, backend);
	}

	/**
	 * Keeps entry as the most recent one.
	 */
	public void put(CollationBase entry) {
		add(entry);
	}
}
