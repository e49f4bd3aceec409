package com.mirafen.collation;

/**
 * Small cache of shared resource objects of one class, one per variant and backend. It keeps the
 * most recently added entries up to its capacity; older ones are dropped. Callers lock the cache
 * while they look up and add.
 */
public class Cache {

	private final CollationBase[] entries;
	private int count;

	public Cache(int capacity) {
		entries = new CollationBase[Math.max(1, capacity)];
	}

	/**
	 * The entry made for variant and backend, or null.
	 */
	public CollationBase find(int variant, int backend) {
		for (int i = 0; i < count; i++) {
			CollationBase entry = entries[i];
			if (entry.getVariant() == variant && entry.getBackEndId() == backend)
				return entry;
		}
		return null;
	}

	/**
	 * Adds entry as the most recent one, dropping the oldest when the cache is full.
	 */
	public void add(CollationBase entry) {
		if (count == entries.length)
			count--;
		System.arraycopy(entries, 0, entries, 1, count);
		entries[0] = entry;
		count++;
	}
}
