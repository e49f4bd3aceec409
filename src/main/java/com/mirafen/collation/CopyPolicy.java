package com.mirafen.collation;

/**
 * How the fields of a sheet are taken over when the sheet is copied. The fields fall into groups
 * (plain fields, edit state, styles, the workbook link, the sheet index) and each group follows
 * a Rule: take the source's value (copying what can be copied), share the source's object, or
 * keep the target's own.
 */
public class CopyPolicy {

	/**
	 * How one group of fields is taken over: merge gives the target's new value from the
	 * source's and the target's; mergeInto fills a target list from a source list.
	 */
	public static abstract class Rule {

		public abstract Object merge(Object source, Object target, CopyInfo info);

		public abstract void mergeInto(CellArray source, CellArray target, CopyInfo info);

		/**
		 * Whether plain values are taken from the source.
		 */
		protected abstract boolean takesSource();

		public int merge(int source, int target, CopyInfo info) {
			return takesSource() ? source : target;
		}

		public short merge(short source, short target, CopyInfo info) {
			return takesSource() ? source : target;
		}

		public boolean merge(boolean source, boolean target, CopyInfo info) {
			return takesSource() ? source : target;
		}
	}

	/**
	 * The source's values are taken; an object is copied into the target's own object of the same
	 * class, else copied anew through info; values that cannot be copied are shared.
	 */
	public static final Rule COPY = new Rule() {
		protected boolean takesSource() {
			return true;
		}

		public Object merge(Object source, Object target, CopyInfo info) {
			if (source == null)
				return null;
			if (target instanceof CellArray && source instanceof CopyableValue && target != source
				&& target.getClass() == source.getClass()) {
				((CellArray) target).copy((CopyableValue) source, info);
				return target;
			}
			if (source instanceof CopyableValue)
				return ((CopyableValue) source).clone(info);
			return source;
		}

		public void mergeInto(CellArray source, CellArray target, CopyInfo info) {
			if (source != null && target != null && source != target)
				target.copy(source, info);
		}
	};

	/**
	 * The source's objects are shared (or their copies, when info has made them); lists are
	 * filled from the source's.
	 */
	public static final Rule SHARE = new Rule() {
		protected boolean takesSource() {
			return true;
		}

		public Object merge(Object source, Object target, CopyInfo info) {
			return info != null ? info.resolve(source) : source;
		}

		public void mergeInto(CellArray source, CellArray target, CopyInfo info) {
			COPY.mergeInto(source, target, info);
		}
	};

	/**
	 * The target keeps what it has.
	 */
	public static final Rule KEEP = new Rule() {
		protected boolean takesSource() {
			return false;
		}

		public Object merge(Object source, Object target, CopyInfo info) {
			return target;
		}

		public void mergeInto(CellArray source, CellArray target, CopyInfo info) {
		}
	};

	/**
	 * A whole copy of a sheet: fields and state copied, styles shared, the target's own workbook
	 * kept, the cells included.
	 */
	public static final CopyPolicy DEFAULT = new CopyPolicy(true);

	/**
	 * The same, without the cells: the caller copies them itself.
	 */
	public static final CopyPolicy BASE = new CopyPolicy(false);

	private final boolean cells;

	protected CopyPolicy(boolean cells) {
		this.cells = cells;
	}

	public Rule fieldRule() {
		return COPY;
	}

	public Rule stateRule() {
		return COPY;
	}

	public Rule styleRule() {
		return SHARE;
	}

	public Rule workbookRule() {
		return KEEP;
	}

	public Rule indexRule(CopyInfo info) {
		return COPY;
	}

	public boolean includesCells() {
		return cells;
	}
}
