package com.mirafen.collation;

/**
 * The table a model copy goes through: pools that copy the objects and values of the source into
 * the target, remembering in the CopyInfo which object became which, so that an object reached
 * twice is copied once.
 */
public class CopyTable {
	/**
	 * Copies objects and values for one copy.
	 */
	public class Pool {
		/** false for the pool of shared parts: they are only mapped, not filled */
		private final boolean fills;

		Pool(boolean fills) {
			this.fills = fills;
		}

		/**
		 * Fills the target object from the source object (the value pool; the pool of shared
		 * parts only records the pair) and records the pair. Nothing happens
		 * when either is null, when they are the same object or when the source was copied
		 * already.
		 */
		public void copyRef(Object source, Object target, CopyInfo info) {
			if (source == null || target == null || source == target)
				return;
			if (info != null && info.getCopy(source) != null)
				return;
			if (info != null)
				info.register(source, target);
			// A shared part of the model (its change stamp, host, collation) keeps its own state:
			// the copy only learns which part stands for the source's.
			if (!fills)
				return;
			if (target instanceof CellArray && source instanceof CopyableValue) {
				((CellArray) target).copy((CopyableValue) source, info);
				changed = true;
			}
		}

		/**
		 * The value the target takes for the source value: a copyable target of the source's
		 * class is filled in place and returned, another copyable source is cloned, and any other
		 * value is taken as it is.
		 */
		public Object copyValue(Object source, Object target, CopyInfo info) {
			if (source instanceof CopyableValue) {
				if (target != null && target != source && target.getClass() == source.getClass()
						&& target instanceof CellArray) {
					Object copy = info != null ? info.getCopy(source) : null;
					if (copy != null) {
						changed |= copy != target;
						return copy;
					}
					copyRef(source, target, info);
					return target;
				}
				changed = true;
				return ((CopyableValue) source).clone(info);
			}
			if (source != target)
				changed = true;
			return source;
		}

		public boolean copyValue(boolean source, boolean target, CopyInfo info) {
			changed |= source != target;
			return source;
		}

		public int copyValue(int source, int target, CopyInfo info) {
			changed |= source != target;
			return source;
		}

		public double copyValue(double source, double target, CopyInfo info) {
			changed |= source != target;
			return source;
		}
	}

	private final Pool objects = new Pool(false);
	private final Pool values = new Pool(true);
	private boolean done;
	private boolean changed;

	/**
	 * The pool of the objects the model refers to (shared parts).
	 */
	public Pool objects() {
		return objects;
	}

	/**
	 * The pool of the model's own values.
	 */
	public Pool values() {
		return values;
	}

	/**
	 * The pool for objects copied under the given context: the value pool.
	 */
	public Pool forContext(CopyInfo info) {
		return values;
	}

	/**
	 * Whether the copy through this table has been finished.
	 */
	public boolean isDone() {
		return done;
	}

	public void finish() {
		done = true;
	}

	/**
	 * Whether the copy changed anything in the target.
	 */
	public boolean changed() {
		return changed;
	}
}
