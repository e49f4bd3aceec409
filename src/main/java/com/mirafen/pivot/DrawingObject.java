/*
 * Represents one drawing formula built over a base FormulaChain. It carries a kind, a variant, a
 * depth, an optional target chain with an attached PivotItem, and its bounds. The constructors
 * take the worksheet, cell rules and bounds from the base chain. resolveFormat picks the shown
 * format from the drawing's own format, the sheet defaults and the base chain's format, and
 * DrawingObjectList uses it to find an item by format. Variant, depth and attach limit each other:
 * an attach zeroes depth, a negative depth drops the attach, and only variants 1 to 3 can attach a
 * cell.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.collation.Bounds;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Indexed;
import com.mirafen.collation.ListenerList;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.Record;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.UnsupportedActionException;

import java.util.EventListener;
import java.util.EventObject;

public class DrawingObject extends SheetFormula implements ChangeSource, Indexed {
	/**
	 * Position that reloadBounds uses to read this drawing's bounds from the sheet data; set
	 * through setIndex.
	 */
	private int index;
	
	private final DrawingObjectEventSource events =
					new DrawingObjectEventSource();

	private short kind;

	/**
	 * Any non-zero value activates the sheet's data field in applyDecor; values 1, 2 and 3 also
	 * let a target cell be attached (isDrawable).
	 */
	private int variant;

	/**
	 * Negative values mean no attached item; see setDepth and getDepthSize.
	 */
	private int depth;

	private final FormulaChain baseRange;

	private final RangeSelection grid;

	private FormulaChain target;

	private PivotItem attach;

	private Bounds bounds;

	public static interface DrawingObjectListener extends EventListener {
		public void onChange(DrawingObject drawing);
	}
	
	private static abstract class DrawingObjectEvent extends EventObject {
		public DrawingObject getDrawing() {
			return (DrawingObject) getSource();
		}

		protected abstract void fireTo(DrawingObjectListener listener);

		DrawingObjectEvent(DrawingObject drawing) {
			super(drawing);
		}
	}

	/**
	 * One event instance is reused for every fire, since its only content is this drawing as
	 * source.
	 */
	private final DrawingObjectEvent eventFire = new DrawingObjectEvent(this) {
		@Override
		protected void fireTo(DrawingObjectListener listener) {
			listener.onChange(this.getDrawing());
		}
	};
	
	/**
	 * Casts both listener and event, so only DrawingObjectListener registrations and
	 * DrawingObjectEvent fires work with this list.
	 */
	private static class DrawingObjectEventSource extends ListenerList {

		@Override
		protected void dispatch(EventListener listener, EventObject event) {
			((DrawingObjectEvent)event).fireTo((DrawingObjectListener)listener);
		}

		DrawingObjectEventSource() {
			super(DrawingObjectListener.class);
		}
	}

	public static class DrawingObjectList extends NestedArray {
		private DrawingObject[] items;

		@Override
		protected CellArray newItem(CopyInfo info) {
			return new DrawingObjectList();
		}

		@Override
		protected void setItems(Object[] list) {
			super.setItems(list);

			// The cast throws ClassCastException unless the array's runtime type is
			// DrawingObject[] or a subtype, which keeps itemAt free of casts.
			items = (DrawingObject[]) list;
		}

		protected DrawingObject itemAt(int index) {
			return items[index];
		}

		/**
		 * Searches from the last item down with the collation of the first child it checks, and
		 * returns the first position whose content format compares equal; an empty list or no
		 * match gives -1.
		 */
		protected int indexOfItem(StringSink sink) {
			int pos = getItemCount();
			CollationSource collation = null;
			while (--pos >= 0) {
				DrawingObject child = itemAt(pos);

				if (collation == null) {
					collation = child.getBase().getWorksheet().getCollation();
				}

				StringSink format = child.resolveFormat(true);

				if (format.compare(collation, 
								sink, true) == 0) {
					return pos;
				}
			}
			return -1;
		}

		public DrawingObjectList() {
			super(DrawingObject.class);
		}
	}
	
	protected DrawingObject(FormulaChain source) {
		// Kind 1 when the source needs a recalc, otherwise 0, with variant 0 and no name; the new
		// drawing is marked generated.
		this(source, source.needsRecalc() ? (short)1
						: (short)0, 0, null);
		
		setGenerated(true);
	}

	protected DrawingObject(FormulaChain baseRange, short kind, int variant,
					StringSink name) {
		super(baseRange.getWorksheet(), name);

		this.baseRange = (baseRange);
		grid = baseRange.getWorksheet().cellRules();
		this.kind = (kind);
		this.variant = (variant);

		// A filtered base range gets bounds computed for that range; any other base uses the
		// worksheet's default bounds.
		bounds = baseRange.isFiltered() ? getWorksheet()
						.getBoundsFor(baseRange) : getWorksheet().getDefaultBounds();
	}

	@Override
	public CellArray cloneFor(CopyInfo info) {
		return new DrawingObject((FormulaChain)baseRange.copy(info));
	}

	@Override
	public void copyState(CopyableValue value, CopyInfo info) {
		DrawingObject other = (DrawingObject)value;
		
		events.copy(other.events, info);
		kind = other.kind;
		variant = (other.variant);
		depth = other.depth;

		super.copyState(value, info);

		// Null references stay null; non-null target, attach and bounds are copied through the
		// same CopyInfo.
		target = (other.target != null 
						? (FormulaChain)other.target.copy(info) : null);
		
		attach = (other.attach != null 
						? (PivotItem)other.attach.getCopy(info) : null);

		bounds = (other.bounds != null 
						? other.bounds.copy(info) : null);
	}

	protected StringSink resolveFormat(boolean content) {
		StringSink resolvedFormat = super.getFormat();
		
		// With content requested, or raw options, the drawing's own format is used, falling back
		// to the cell rules' default for this base and kind. Otherwise a missing own format takes
		// the base chain's format.
		if (content || getWorksheet().getOptions().isRaw()) {
			if (resolvedFormat == null) {
				resolvedFormat = getWorksheet().cellRules()
						.defaultFormat(getBase(), getKind(), resolvedFormat);
			}
		} else {
			StringSink baseFormat = baseRange.getFormat();

			if (resolvedFormat == null) {
				resolvedFormat = baseFormat;
			} else {
				StringSink final_format = new StringSink(Record
						.qualify(getWorksheet().getPrefix((short) 0),
								baseFormat.toString()));

				// An own format equal to the base one falls back to the base format
				if (resolvedFormat.compare(getSheetCollation(), 
								final_format, true) == 0) {
					resolvedFormat = baseFormat;
				}
			}
		}
		return resolvedFormat;
	}

	@Override
	public StringSink getFormat() {
		return resolveFormat(false);
	}

	protected short getKind() {
		return kind;
	}

	protected void setKind(short kind) throws EditException {
		// While the sheet's protection has any locks, kind 2 and kinds 7 and above are refused and
		// the kind stays as it was; e.g. kind 8 under one lock throws, kind 3 passes.
		if (baseRange.getWorksheet().getProtection().getLockCount() > 0
				&& (kind == 2 || kind >= 7)) {
			throw new EditException(EditException.INVALID_KIND);
		}
		this.kind = kind;
	}

	protected int getVariant() {
		return variant;
	}

	public void setVariant(int variant) {
		this.variant = variant;
	}

	protected FormulaChain getTarget() {
		return target;
	}

	protected void setTarget(FormulaChain target) {
		this.target = (target);
	}

	protected int getDepth() {
		return depth;
	}

	protected void setDepth(int depth) {
		this.depth = (depth);

		// A negative depth stands for no attached item, so any attachment is dropped with it.
		if (depth < 0) {
			attach = null;
		}
	}

	protected PivotItem getAttach() {
		return attach;
	}

	protected void setAttach(PivotItem attach) {
		this.attach = (attach);

		// Attaching an item forces depth 0, so depth is never negative while attach is set.
		if (attach != null) {
			depth = 0;
		}
	}

	@Override
	protected void onRefresh() {
		reloadBounds();
	}

	protected final void setIndex(int index) {
		this.index = index;
	}
	
	private void reloadBounds() {
		// Reads bounds at the index from setIndex, so setIndex must have run before a refresh.
		bounds = getSheetData().getBoundsAt(index);
	}
	
	@Override
	protected final Bounds getBounds() {
		return bounds;
	}
	
	protected final void setBounds(Bounds rect) {
		bounds = (rect);
	}

	protected FormulaChain getBase() {
		return baseRange;
	}

	@Override
	public boolean isReusable() {
		return true;
	}

	@Override
	protected boolean isLocked() {
		return true;
	}

	@Override
	protected boolean isFilled() {
		return false;
	}

	@Override
	protected boolean isSelectable() {
		return false;
	}

	@Override
	protected boolean isRotated() {
		return false;
	}

	@Override
	protected boolean isVisibleInGrid() {
		return true;
	}

	@Override
	protected int indexOfTarget(ChangeSource test) {
		return -1;
	}

	/**
	 * A field shown as values relative to others (a show-values-as variant) puts the values field
	 * of the sheet into effect, so every data range is taken together.
	 */
	@Override
	protected void applyDecor(Worksheet sheet) {
		if (variant != 0) {
			sheet.getDataField().activate();
		}
	}

	// Forgets the target when it is no longer one of the sheet's formulas
	protected void dropStale() {
		// The match is by identity, not equality. When the target is gone the variant also returns
		// to 0, together with target and attach.
		if (target != null) {
			for (int i = 0; i < getWorksheet().getFormulaCount(); ++i) {
				if (target == getWorksheet().getFormula(i)) {
					return;
				}
			}

			target = null;
			attach = null;
			variant = 0;
		}
	}

	public boolean isTextOnly() {
		return false;
	}

	public boolean requireEdit() {
		throw new UnsupportedActionException();
	}

	@Override
	void pin() {
	}

	@Override
	void unpin() {
	}

	@Override
	boolean canPin() {
		return false;
	}

	public ListenerList getEvents() {
		return events;
	}

	protected void registerListeners() throws CellException {
		// Fires onChange to every registered listener through the shared event.
		events.fire(eventFire);
	}

	public void setKindSafe(int value) {
		// A kind refused by setKind is ignored, leaving the previous kind in place.
		try {
			setKind((short) value);
		} catch (EditException err) {
		}
	}

	public void setVariantFrom(int value) {
		setVariant(value);
	}

	public void setTargetIndex(int depotIndex) {
		setTarget(getWorksheet().getFormula(depotIndex));
	}
	
	public void setDepthOrTarget(int index) {
		// Negative values set depth and drop any attach; a non-negative value is a cell index into
		// the target, used only for variants 1 to 3 and needing a non-null target then.
		if(index < 0) {
			setDepth(index);
		}
		else {
			if(isDrawable()) {
				setDepth(0);
				setAttach(getTarget().getCell(index));
			}
		}
	}
	
	boolean isDrawable() {
		int curVariant = getVariant();
		
		return (curVariant == 1 || curVariant == 2 || curVariant == 3);
	}
		
	public int getKindValue() {
		return getKind();
	}

	public int getVariantValue() {
		return getVariant();
	}

	public int getTargetSize() {
		FormulaChain chain = getTarget();
		
		// The target chain's index, or 0 when no target is set.
		return chain != null? chain.getIndex() : 0;
	}
	
	public int getDepthSize() {
		int depth = this.getDepth();
		
		// For a non-negative depth on variant 1 to 3 an attached item must exist, and its index is
		// returned; otherwise the raw depth is, e.g. depth -1 returns -1.
		if(depth >= 0 && isDrawable()) {
			if(getAttach() == null) {
				throw new AssertionError();
			}		
		}
		
		return depth >= 0 && isDrawable() 
			? this.getAttach().getIndex() : depth;
	}

	@Override
	public int getSize() {
		return getBase().getIndex();
	}

	@Override
	public String describe() {
		// Goes through getFormat's non-content path, so without an own format it shows the base
		// chain's format.
		return getFormat().toString();
	}
}
