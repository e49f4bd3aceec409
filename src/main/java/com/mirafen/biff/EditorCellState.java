package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.FormatRuns;

/**
 * Edit state of one cell: the format, cached value runs, bound range, index and the dirty and
 * locked flags.
 */
public class EditorCellState extends AbstractArray {

	protected EditorCellState(EditorCellState b, CopyInfo c) {
		super(b,c);
		init();
	}

	private void init() {
 		formatState = new com.mirafen.collation.Cell();
	}

	public EditorCellState() {
		init();
		clear();
	}

	/**
	 * Re-creates formatState if it is null, because clear can run before init has set it.
	 */
	@Override
	public void clear() {
		if ( formatState == null ) {
			formatState = new com.mirafen.collation.Cell();
		}
		formatState.clear();
		valueCache = null;
		rangeRef = null;
		indexes[0] = -1;
		locked = false;
		dirty = false;
	}

	@Override
	public CellArray newInstance(CopyInfo c) {
		return new EditorCellState();
	}

	/**
	 * Copies the format and range through one CopyContext, and copies the value cache as well.
	 */
	@Override
	public void copy(CopyableValue clone, CopyInfo orign) {
		EditorCellState o = (EditorCellState)clone;
		CopyContext context = CopyContext.create(orign,null);
		formatState.copy(o.formatState,context);
		valueCache = CellReferenceUtil.copyOf(o.valueCache,orign);
		rangeRef = o.hasRangeRef() ? o.rangeRef.copyFor(context) : null;
		dirty = o.dirty;
		locked = o.locked;
		indexes[0] = o.indexes[0];
	}

	/**
	 * The format state is emptied after it is applied, so each change is applied once.
	 */
	public void applyTo(Cell cell) {
		cell.applyState(this);
		formatState.clear();
	}

	public com.mirafen.collation.Cell getFormatState() {
		return formatState;
	}

	public short getIndex() {
		return indexes[0];
	}

	public CellRef getRangeRef() {
		return rangeRef;
	}

	/**
	 * Binding a different range resets all other state first; binding the same range again keeps
	 * it.
	 */
	public void setRangeRef(CellRef ref) {
		if ( ref != rangeRef ) {
			clear();
			rangeRef = ref;
		}
	}

	public boolean hasRangeRef() {
		return rangeRef != null;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isLocked() {
		return locked;
	}

	public short[] indexes = {-1};
	public boolean dirty, locked;

	public com.mirafen.collation.Cell formatState;
	public FormatRuns valueCache;
	public CellRef rangeRef;

	static final boolean assertionsDisabled =
		!EditorCellState.class.desiredAssertionStatus();
}
