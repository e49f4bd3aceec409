package com.mirafen.pivot;

import com.mirafen.biff.Range;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollateInfo;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

import java.util.ArrayList;

/**
 * A filter of a pivot area condition: it names a field of the pivot sheet (or of its cache) and
 * decides which cells of the sheet and which lines of an axis the condition covers.
 */
public abstract class PivotFilter extends Token implements CellArray {
	/**
	 * The terms of a report filter of a cache.
	 */
	public static class Conditions {
		private final ArrayList<FilterTerm> terms = new ArrayList<FilterTerm>();

		public int size() {
			return terms.size();
		}

		public FilterTerm get(int i) {
			return terms.get(i);
		}

		public void add(FilterTerm term) {
			terms.add(term);
		}
	}

	private final Conditions conditions = new Conditions();

	protected PivotFilter() {
	}

	// ---------------------------------------------------------------------------------------------
	// What the subclass decides
	// ---------------------------------------------------------------------------------------------

	/**
	 * Puts the filter's selection into its field; true when it did.
	 */
	abstract boolean apply(Worksheet context);

	/**
	 * True when the cell at the line positions (x on the rows, y on the columns; -1 for none)
	 * passes the filter.
	 */
	abstract boolean matches(Worksheet sheet, int x, int y);

	/**
	 * True when the items of the line pass the filter up to the selected level.
	 */
	abstract boolean matchesSpan(SpillRange data, CellSpan.ItemList items, int selectedItem);

	abstract boolean isSameAs(PivotFilter other);

	/**
	 * True when the filter's field is gone.
	 */
	abstract boolean isOrphaned();

	/**
	 * Finds the filter's field and items again after the fields changed.
	 */
	abstract void relink();

	/**
	 * The field the filter is about.
	 */
	abstract FilterTarget getTarget();

	protected boolean isItemFilter() {
		return false;
	}

	protected int getFlags() {
		return 0;
	}

	// ---------------------------------------------------------------------------------------------
	// What the condition asks
	// ---------------------------------------------------------------------------------------------

	boolean accepts(Worksheet sheet, int row, int col) {
		return matches(sheet, row, col);
	}

	boolean acceptsAt(SpillRange spill, CellSpan.ItemList list, int index) {
		return matchesSpan(spill, list, index);
	}

	boolean matches(PivotFilter other) {
		return isSameAs(other);
	}

	void rebind() {
		relink();
	}

	/**
	 * True when the filter restricts its field: it has flags or is not orphaned and selects.
	 */
	boolean isActive() {
		return !isOrphaned() && (hasFlag() || !isEmpty());
	}

	boolean hasFlag() {
		return getFlags() != 0;
	}

	/**
	 * The field of the sheet the filter is about, or null.
	 */
	public PivotField getField() {
		FilterTarget t = getTarget();
		return t instanceof PivotField ? (PivotField) t : null;
	}

	/**
	 * True while the filter's field still belongs to the sheet.
	 */
	boolean validateSheet(Worksheet sheet) {
		FilterTarget t = getTarget();
		if (t instanceof BaseField) {
			return ((BaseField) t).getWorksheet() == sheet && !t.isDeleted();
		}
		return t == null || !t.isDeleted();
	}

	public Conditions getConditions() {
		return conditions;
	}

	// ---------------------------------------------------------------------------------------------
	// Token
	// ---------------------------------------------------------------------------------------------

	@Override
	FilterRange getFilterRange() {
		FilterTarget t = getTarget();
		if (t instanceof BaseField && ((BaseField) t).getHandler() instanceof ArrayBase) {
			return new FilterRange(new Range(((ArrayBase) ((BaseField) t).getHandler()).getRegion()));
		}
		return null;
	}

	@Override
	boolean applyToPivot(Worksheet pivot) {
		return apply(pivot);
	}

	@Override
	boolean applyToRange(Worksheet worksheet, int formatType, int arg) {
		return false;
	}

	@Override
	boolean applyToRecord(SpillRange tuples, CellSpan.ItemList detail, int flags) {
		return matchesSpan(tuples, detail, flags);
	}

	@Override
	boolean covers(Token other) {
		return other instanceof PivotFilter && isSameAs((PivotFilter) other);
	}

	/**
	 * True when the filter selects nothing.
	 */
	@Override
	public boolean isEmpty() {
		return !hasFlag();
	}

	@Override
	void reset() {
	}

	@Override
	protected boolean isEnabled() {
		return !isOrphaned();
	}

	// ---------------------------------------------------------------------------------------------
	// Copy
	// ---------------------------------------------------------------------------------------------

	@Override
	public abstract CellArray newInstance(CopyInfo info);

	/**
	 * Copies the state of the other filter into this one.
	 */
	@Override
	public void copy(CopyableValue source, CopyInfo info) {
		if (info != null && source != null && info.getCopy(source) == null) {
			info.register(source, this);
		}
	}

	public void copy(PivotFilter source, CopyInfo info) {
		copy((CopyableValue) source, info);
	}

	@Override
	public CopyableValue clone(CopyInfo info) {
		if (info != null) {
			Object made = info.getCopy(this);
			if (made != null) {
				return (CopyableValue) made;
			}
		}
		CellArray copy = newInstance(info);
		if (info != null) {
			info.register(this, copy);
		}
		copy.copy(this, info);
		return copy;
	}

	/**
	 * The copy of this filter in the copy context.
	 */
	public CopyableValue getCopy(CopyInfo info) {
		return clone(info);
	}

	@Override
	public int compare(CopyableValue other) {
		return isSameAs((PivotFilter) other) ? 0 : 1;
	}

	@Override
	public int compare(CopyableValue other, CollateInfo info) {
		return compare(other);
	}

	@Override
	public boolean equals(CopyableValue other) {
		return other instanceof PivotFilter && isSameAs((PivotFilter) other);
	}

	@Override
	public boolean equals(CopyableValue other, CopyInfo info) {
		return equals(other);
	}

	@Override
	public void dispose() {
	}
}
