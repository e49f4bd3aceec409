/*
 * Hash table that interns FormulaCell objects, chaining them through their next field, so that
 * equal formulas share one instance. Capacity follows the count between a low and a high water
 * mark. A mark-and-sweep cycle runs reset, then intern for each formula still in use, then
 * rebuild, which drops the cells left stale and may shrink the table.
 */
package com.mirafen.formula;

public class NodeTable {
	FormulaCell[] buckets;
	int count;
	int lowWater;
	int highWater;
	int capacity = 16;

	NodeTable() {
		this.buckets = new FormulaCell[this.capacity];
		this.lowWater = lowWaterFor(this.capacity);
		this.highWater = highWaterFor(this.capacity);
	}

	static final int lowWaterFor(int cap) {
		// For capacity 16 the marks are 0 and 14, so the default table never shrinks. For capacity
		// 25 they are 6 and 22.
		return cap * 60 / 100 - 9;
	}

	static final int highWaterFor(int cap) {
		return cap * 90 / 100;
	}

	void purgeStale() {
		int i = this.capacity;

		while (i-- > 0) {
			FormulaCell prev = null;
			FormulaCell cur = this.buckets[i];

			while (cur != null) {
				if (cur.isStale()) {
					this.count--;

					// Fix up bucket
					if (prev != null) {
						prev.next = cur.next;
					} else {
						this.buckets[i] = cur.next;
					}

				} else {
					prev = cur;
				}

				cur = cur.next;
			}
		}

		if (this.count < this.lowWater) {
			this.resize();
		}
	}

	FormulaCell intern(FormulaCell f) {
		// Masking off the sign bit keeps the bucket index non-negative when a hash code is
		// negative.
		int idx = (f.hashCode() & 0x7fffffff) % this.capacity;
		FormulaCell head = this.buckets[idx];
		FormulaCell cur = head;

		while (cur != null) {
			if (cur.sameAs(f)) {
				cur.markUsed();
				return cur;
			}
			cur = cur.next;
		}

		f.markUsed();
		// A new cell is pushed onto the head of its bucket chain.
		this.buckets[idx] = f;
		f.next = head;

		this.count++;
		// Growth is checked only on a collision, and resize grows only when count exceeds
		// highWater. With capacity 16, a count of 14 leaves the table as it is, while 15 gives
		// 1500 / 60 = 25, already odd after | 1.
		if (this.count >= this.highWater && head != null) {
			this.resize();
		}

		return f;
	}

	int size() {
		return this.count;
	}

	/**
	 * Starts a mark-and-sweep pass: every formula counts as stale until it is interned again.
	 */
	void reset() {
		for (int i = this.buckets.length; i-- > 0; )
			for (FormulaCell cur = this.buckets[i]; cur != null; cur = cur.next)
				cur.clearUsed();
	}

	/**
	 * Ends the pass: the formulas not interned since reset are dropped.
	 */
	void rebuild() {
		this.purgeStale();
	}

	/**
	 * Empties the table; the formulas themselves are left as they are.
	 */
	void clear() {
		this.buckets = new FormulaCell[this.capacity = 16];
		this.count = 0;
		this.lowWater = lowWaterFor(this.capacity);
		this.highWater = highWaterFor(this.capacity);
	}
	
	void resize() {
		int capacityNew = this.capacity;

		if (this.count < this.lowWater) {
			// Shrinking aims at 90% load and growing at 60% load, with at least 16 buckets. If the
			// result equals the current capacity, nothing is rehashed.
			capacityNew = (this.count * 100 / 90) | 1;
		} else if (this.count > this.highWater) {
			capacityNew = (this.count * 100 / 60) | 1;
		}

		if (capacityNew < 16) {
			capacityNew = 16;
		}

		if (capacityNew != this.capacity) {
			FormulaCell[] bucketNew = new FormulaCell[capacityNew];

			int i = this.capacity;
			while (i-- > 0) {
				FormulaCell cur = this.buckets[i];

				while (cur != null) {
					FormulaCell next = cur.next;

					int idx = (cur.hashCode() & 0x7fffffff) % capacityNew;
					cur.next = bucketNew[idx];
					bucketNew[idx] = cur;

					cur = next;
				}

			}

			this.buckets = bucketNew;
			this.capacity = capacityNew;

			this.lowWater = lowWaterFor(this.capacity);
			this.highWater = highWaterFor(this.capacity);
		}
	}

	boolean remove(FormulaCell f) {
		int idx = (f.hashCode() & 0x7fffffff) % this.capacity;
		FormulaCell prev = null;
		FormulaCell cur = this.buckets[idx];

		while (cur != null) {
			// Matches by identity, not by sameAs.
			if (cur == f) {
				this.count--;

				// Fix up bucket
				if (prev != null) {
					prev.next = f.next;
				} else {
					this.buckets[idx] = f.next;
				}

				return true;
			}
			prev = cur;
			cur = cur.next;
		}
		return false;
	}

	void disposeAll() {
		int i = this.buckets.length;

		while (i-- > 0) {
			FormulaCell cur = this.buckets[i];

			while (cur != null) {
				cur.dispose();
				cur = cur.next;
			}

		}
	}

	int assignIndices() {
		int idx = 0;
		int capacityNew = this.capacity;
		for (int i = 0; i < capacityNew; i++) {
			FormulaCell cur = this.buckets[i];

			while (cur != null) {
				// Stale cells get no index, so indices run from 0 without gaps in bucket order,
				// and the returned value is the number of cells numbered.
				if (!cur.isStale()) {
					cur.assignIndex(idx++);
				}

				cur = cur.next;
			}
		}

		return idx;
	}

	protected void refreshAll() {
		int i = this.buckets.length;
		while (i-- > 0) {
			FormulaCell cur = this.buckets[i];

			while (cur != null) {
				cur.updateDirty();
				cur = cur.next;
			}
		}
	}
}
