package com.mirafen.pivot;

/**
 * Selects the items of an axis the item stepper points at: one span, or every span that shows the
 * same item.
 */
public class SpillHost {
	private final SheetContext context;
	private boolean autoSpill;

	SpillHost(SheetContext context) {
		this.context = context;
	}

	/**
	 * True when a click on a label of the row axis selects every span showing the item.
	 */
	public boolean isAutoSpill() {
		return autoSpill;
	}

	/**
	 * Selects the part of the span at the index the offset points at.
	 */
	public void applyAt(SpillRange spill, int index, int offset) {
		RangeFormulaEditor editor = context.getSelectionPanel();
		if (editor != null) {
			editor.assignSpan(spill, index, offset);
		}
	}

	/**
	 * Adds the part of the span at the index to the selection, or takes it out when it is in.
	 */
	public void applyBulk(SpillRange spill, int index, int offset) {
		RangeFormulaEditor editor = context.getSelectionPanel();
		if (editor == null) {
			return;
		}
		if (editor.getConditionCount() == 0) {
			editor.assignSpan(spill, index, offset);
		} else {
			editor.clearSpanPart(spill, index, offset);
		}
	}
}
