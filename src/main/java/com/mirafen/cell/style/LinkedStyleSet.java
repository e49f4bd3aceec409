/*
 * Builds the list of cell conditions for the linked variant of a pivot table's style set. The
 * constructor passes true for both base class flags and then registers one condition per add
 * method. Each condition takes its style from the single local theme helper or from base class
 * references, whose edges some methods set to thick, dashed, dotted or inner lines. Several
 * enabled conditions have disabled, hidden counterparts with the same factory and format.
 */
package com.mirafen.cell.style;

import com.mirafen.pivot.CellCondition;
import com.mirafen.cell.pivot.CellFormat;
import com.mirafen.cell.pivot.PivotTable;
import com.mirafen.cell.pivot.StyleRef;
import com.mirafen.cell.pivot.StyleSetBase;

public class LinkedStyleSet extends StyleSetBase {
	public LinkedStyleSet (PivotTable pivotTable) {
		// Unlike the other two style sets, the second flag passed to StyleSetBase is true.
		super (pivotTable, true, true, Scope.DEFAULT);
		// addGridStyle is registered first although declared second. addLinkedHeaderStyle and
		// addLinkedTitleStyle are declared last but registered sixth and seventh.
		addGridStyle ();
		addLinkedStyle ();
		addLinkedBoldStyle ();
		addLinkedItalicStyle ();
		addLinkedUnderlineStyle ();
		addLinkedHeaderStyle ();
		addLinkedTitleStyle ();
		addSpacedStyle ();
		addLinkedLevelStyle ();
		addTitleStyle ();
		addCaptionStyle ();
		addFramedStyle ();
		addLinkedTotalStyle ();
		addGroupedStyle ();
		addMergedStyle ();
		addLinkedPercentStyle ();
		addLinkedNumberStyle ();
		addLinkedPercentWrapStyle ();
		addLinkedDateStyle ();
		addLinkedTextStyle ();
		addLinkedCurrencyStyle ();
		addLinkedLockedStyle ();
		addLinkedSubtotalStyle ();
	}
	/**
	 * Fixes region LABEL, field SUBTOTAL and mode PLAIN. It styles the selection, both level, span
	 * and level-only conditions, and the spaced, title and caption conditions.
	 */
	private StyleRef themeFontRef(Slot slot) {
		return altModeRef(Region.LABEL, Field.SUBTOTAL, Mode.PLAIN, slot);
	}
	private void addLinkedStyle () {
		CellCondition condition = CellCondition.createSelection(getTable(), false);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addGridStyle () {
		// Fresh reference with left and right edges on the TOP side. BodyStyleSet's first
		// condition sets right and bottom on the BOTTOM side instead. This set has no disabled,
		// hidden range condition.
		StyleRef styleRef = new StyleRef (getTable());
		applyLeft(styleRef, Side.TOP, Edge.NONE);
		applyRight(styleRef, Side.TOP, Edge.NONE);
		CellCondition condition = CellCondition.createRange(getTable());
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addLinkedBoldStyle () {
		CellCondition condition = CellCondition.createLevel(getTable(), (short)1, 15);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addLinkedItalicStyle () {
		CellCondition condition = CellCondition.createLevel(getTable(), (short)2, 15);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addLinkedUnderlineStyle () {
		CellCondition condition = CellCondition.createSpan(getTable(), false);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addLinkedLevelStyle () {
		CellCondition condition = CellCondition.createLevelOnly(getTable(), (short)2);
		condition.setEnabled(true);
		condition.setStyle(themeFontRef(Slot.LABEL));
		addCondition (condition);
	}
	private void addFramedStyle () {
		// Sets all four edges to THICK on the TOP side. It is the only disabled condition in the
		// document that is not also set hidden.
		StyleRef styleRef = altModeRef(Region.LABEL, Field.ITEM, Mode.PLAIN, Slot.LABEL);
		applyLeft(styleRef, Side.TOP, Edge.THICK);
		applyRight(styleRef, Side.TOP, Edge.THICK);
		applyTop(styleRef, Side.TOP, Edge.THICK);
		applyBottom(styleRef, Side.TOP, Edge.THICK);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setStartsOpen(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addLinkedTotalStyle () {
		StyleRef styleRef = altModeRef(Region.LABEL, Field.ITEM, Mode.PLAIN, Slot.VALUE);
		// First createFull argument is true, so, as everywhere here, end row and column are set to
		// 0; it also starts open.
		CellCondition condition = CellCondition.createFull(getTable(), true, true, false);
		condition.setEnabled(true);
		condition.setStartsOpen(true);
		condition.setStyle(styleRef);
		condition.setEndRow(0);
		condition.setEndCol(0);
		addCondition (condition);
	}
	private void addSpacedStyle () {
		// Enabled open-ended condition with the BASE theme slot; unlike the other two style sets,
		// no disabled, hidden open-ended counterpart follows it.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setEndsOpen(true);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addTitleStyle () {
		// Format (2, 15, 15, 8191) versus (2, 15, 15, 8190) in addLinkedTitleStyle, which is
		// disabled, hidden and uses the TITLE field reference.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeFontRef(Slot.BASE));
		condition.setFormat(new CellFormat((short) 2, 15, 15, 8191));
		addCondition (condition);
	}
	private void addCaptionStyle () {
		// Shares format (2, 8, 15, 1) with addLinkedHeaderStyle, which is disabled, hidden and
		// uses plainRef.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeFontRef(Slot.VALUE));
		condition.setFormat(new CellFormat((short) 2, 8, 15, 1));
		addCondition (condition);
	}
	private void addGroupedStyle () {
		// Matches DefaultStyleSet's shaded pair: addMergedStyle has the same shadeRef and format
		// (1, 15, 15, 24575) and adds only the locked flag.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(shadeRef());
		condition.setFormat(new CellFormat((short) 1, 15, 15, 24575));
		addCondition (condition);
	}
	private void addMergedStyle () {
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(shadeRef());
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 15, 15, 24575));
		addCondition (condition);
	}
	private void addLinkedPercentStyle () {
		// addLinkedCurrencyStyle keeps this mode FORMAT reference family, lock and format (1, 1,
		// 15, 1), but uses Slot.BASE and is disabled and hidden.
		StyleRef styleRef = altModeRef(Region.DATA, Field.DETAIL, Mode.FORMAT, Slot.VALUE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 1, 15, 1));
		addCondition (condition);
	}
	private void addLinkedNumberStyle () {
		// Dashed top edge on the BOTTOM side over stripeRef. addLinkedLockedStyle has the same
		// lock and format (1, 2, 15, 1) but is disabled, hidden and uses the ITALIC mode
		// reference.
		StyleRef styleRef = stripeRef();
		applyTop(styleRef, Side.BOTTOM, Edge.DASHED);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 1));
		addCondition (condition);
	}
	private void addLinkedPercentWrapStyle () {
		// Dotted top edge on the TOP side, true first createFull argument and end position 0.
		// addLinkedSubtotalStyle shares the lock and format (1, 4, 15, 1) with Slot.BASE, disabled
		// and hidden.
		StyleRef styleRef = altModeRef(Region.DATA, Field.ITEM, Mode.PLAIN, Slot.VALUE);
		applyTop(styleRef, Side.TOP, Edge.DOTTED);
		CellCondition condition = CellCondition.createFull(getTable(), true, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setEndRow(0);
		condition.setEndCol(0);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 1));
		addCondition (condition);
	}
	private void addLinkedDateStyle () {
		// Inner right edge on the FULL side. addLinkedTextStyle uses the same format (1, 8, 15, 1)
		// with an inner bottom edge and Slot.BASE, disabled and hidden.
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.ITEM, Mode.PLAIN, Slot.VALUE);
		applyRight(styleRef, Side.FULL, Edge.INNER);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 8, 15, 1));
		addCondition (condition);
	}
	private void addLinkedTextStyle () {
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.ITEM, Mode.PLAIN, Slot.BASE);
		applyBottom(styleRef, Side.FULL, Edge.INNER);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 8, 15, 1));
		addCondition (condition);
	}
	private void addLinkedCurrencyStyle () {
		StyleRef styleRef = altModeRef(Region.DATA, Field.DETAIL, Mode.FORMAT, Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 1, 15, 1));
		addCondition (condition);
	}
	private void addLinkedLockedStyle () {
		StyleRef styleRef = altModeRef(Region.DATA, Field.DETAIL, Mode.ITALIC, Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 1));
		addCondition (condition);
	}
	private void addLinkedSubtotalStyle () {
		StyleRef styleRef = altModeRef(Region.DATA, Field.ITEM, Mode.PLAIN, Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 1));
		addCondition (condition);
	}
	private void addLinkedHeaderStyle () {
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(plainRef());
		condition.setFormat(new CellFormat((short) 2, 8, 15, 1));
		addCondition (condition);
	}
	private void addLinkedTitleStyle () {
		StyleRef styleRef = fieldRef(null, Slot.TITLE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 2, 15, 15, 8190));
		addCondition (condition);
	}
}
