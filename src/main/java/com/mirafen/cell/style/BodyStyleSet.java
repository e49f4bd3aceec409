/*
 * Builds a fixed list of cell conditions for a pivot table's style set. The constructor hands the
 * table to StyleSetBase and then runs one private add method per condition. Each add method
 * creates a CellCondition through one of its static factories and attaches a StyleRef from the
 * base class helpers or the two local theme helpers. It may also set a CellFormat and enabled,
 * hidden, locked, open-start, open-end and end-position values before passing the condition to
 * addCondition. The class declares no fields of its own, so everything it builds goes through the
 * base class.
 */
package com.mirafen.cell.style;

import com.mirafen.pivot.CellCondition;
import com.mirafen.cell.pivot.CellFormat;
import com.mirafen.cell.pivot.PivotTable;
import com.mirafen.cell.pivot.StyleRef;
import com.mirafen.cell.pivot.StyleSetBase;

public class BodyStyleSet extends StyleSetBase {
	public BodyStyleSet (PivotTable pivotTable) {
		// Passes the table with true, false and Scope.DEFAULT, the same values DefaultStyleSet
		// passes; LinkedStyleSet passes true for the second flag.
		super (pivotTable, true, false, Scope.DEFAULT);
		// Conditions are registered in this call order, not in the declaration order below. For
		// example, addBodyPlainStyle runs before addBodyItalicStyle although it is declared after
		// it, and addBodyCurrencyStyle is declared early but registered second to last.
		addBodyStyle ();
		addBodyBoldStyle ();
		addBodyWrapStyle ();
		addBodyPlainStyle ();
		addBodyItalicStyle ();
		addBodyUnderlineStyle ();
		addBodyLeftStyle ();
		addBodyHeaderStyle ();
		addBodyRightStyle ();
		addBodyRightWrapStyle ();
		addBodyCaptionStyle ();
		addBodyRatioStyle ();
		addBodyFramedStyle ();
		addBodyCenteredStyle ();
		addBodyNumberStyle ();
		addBodyIndentStyle ();
		addBodyGroupStyle ();
		addBodyDateStyle ();
		addBodyMergedStyle ();
		addBodyTextStyle ();
		addBodyHiddenStyle ();
		addBodyLockedStyle ();
		addBodyTotalStyle ();
		addBodySubtotalStyle ();
		addBodyFooterStyle ();
		addBodyShadedStyle ();
		addBodyShadedBoldStyle ();
		addBodyBorderStyle ();
		addBodyCurrencyStyle ();
		addBodyInsetStyle ();
	}
	/**
	 * Fixes region LABEL, field DETAIL and mode BOLD so callers choose only the slot. Every caller
	 * below passes Slot.BASE except addBodyRatioStyle and addBodyNumberStyle, which pass
	 * Slot.LABEL.
	 */
	private StyleRef themeFontRef(Slot slot) {
		return altModeRef(Region.LABEL, Field.DETAIL, Mode.BOLD, slot);
	}
	/**
	 * Builds the same reference that addBodyTotalStyle and addBodyShadedStyle create inline
	 * (region TOTAL, field DETAIL, mode BOLD); addBodyIndentStyle is its only caller.
	 */
	private StyleRef themeColorRef(Slot slot) {
		return altModeRef(Region.TOTAL, Field.DETAIL, Mode.BOLD, slot);
	}
	private void addBodyStyle () {
		// Starts from a fresh StyleRef on the table rather than a helper reference, and sets the
		// right and bottom edges to Edge.NONE on the BOTTOM side before the reference is attached
		// to the range condition.
		StyleRef styleRef = new StyleRef (getTable());
		applyRight (styleRef, Side.BOTTOM, Edge.NONE);
		applyBottom (styleRef, Side.BOTTOM, Edge.NONE);
		CellCondition condition = CellCondition.createRange(getTable());
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	/**
	 * The selection, level and span conditions near the start of the constructor all use
	 * themeFontRef(Slot.BASE) and set no CellFormat or flags, so they differ only in the factory
	 * that creates them.
	 */
	private void addBodyBoldStyle () {
		CellCondition condition = CellCondition.createSelection(getTable(), false);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addBodyWrapStyle () {
		// Uses the same range factory as addBodyStyle but is created disabled and hidden, and
		// takes the base class plainRef instead of a locally built reference with edge settings.
		CellCondition condition = CellCondition.createRange(getTable());
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(plainRef());
		addCondition (condition);
	}
	private void addBodyItalicStyle () {
		// The level argument is cast to short; this condition uses level 2, addBodyPlainStyle uses
		// level 1, and both pass 15 as the second argument.
		CellCondition condition = CellCondition.createLevel(getTable(), (short)2, 15);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addBodyUnderlineStyle () {
		CellCondition condition = CellCondition.createSpan(getTable(), false);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addBodyPlainStyle () {
		CellCondition condition = CellCondition.createLevel(getTable(), (short)1, 15);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addBodyRatioStyle () {
		StyleRef styleRef = themeFontRef(Slot.LABEL);
		// Shares createLevelOnly with level 2 with addBodyCurrencyStyle. This one is enabled and
		// uses the LABEL theme slot, while that one is disabled, hidden and uses fieldRef(null,
		// Slot.TITLE).
		CellCondition condition = CellCondition.createLevelOnly(getTable(), (short)2);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addBodyCurrencyStyle () {
		StyleRef styleRef = fieldRef(null, Slot.TITLE);
		CellCondition condition = CellCondition.createLevelOnly(getTable(), (short)2);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addBodyFramedStyle () {
		// Shares its left and top edge settings on the TOP side, its createFull arguments and
		// setStartsOpen with addBodyInsetStyle. The two differ in that this one is enabled and
		// starts from regionRef(Region.TOTAL), whereas the inset one is disabled, hidden and
		// starts from altFieldRef(Region.TOTAL, Slot.LABEL).
		StyleRef styleRef = regionRef(Region.TOTAL);
		applyLeft(styleRef, Side.TOP, Edge.NONE);
		applyTop(styleRef, Side.TOP, Edge.NONE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStartsOpen(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addBodyCenteredStyle () {
		StyleRef styleRef = altFieldRef(Region.TOTAL, Slot.VALUE);
		// Every createFull call in this class whose first argument is true also sets end row and
		// end column to 0, as here and in addBodyIndentStyle, addBodyGroupStyle and
		// addBodyMergedStyle; the same pairing holds in the other two style sets.
		CellCondition condition = CellCondition.createFull(getTable(), true, true, false);
		condition.setEnabled(true);
		condition.setStartsOpen(true);
		condition.setStyle(styleRef);
		condition.setEndRow(0);
		condition.setEndCol(0);
		addCondition (condition);
	}
	private void addBodyInsetStyle () {
		StyleRef styleRef = altFieldRef(Region.TOTAL, Slot.LABEL);
		applyLeft(styleRef, Side.TOP, Edge.NONE);
		applyTop(styleRef, Side.TOP, Edge.NONE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setHidden(true);
		condition.setEnabled(false);
		condition.setStartsOpen(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addBodyLeftStyle () {
		// Paired with addBodyHeaderStyle: both set setEndsOpen on a createFull(false, false,
		// false) condition. This one is enabled with the BASE theme slot, while the header one is
		// disabled, hidden and uses the TITLE field reference.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setEndsOpen(true);
		condition.setStyle(themeFontRef(Slot.BASE));
		addCondition (condition);
	}
	private void addBodyHeaderStyle () {
		StyleRef styleRef = fieldRef(null, Slot.TITLE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setEndsOpen(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addBodyRightStyle () {
		// Its format (2, 15, 15, 8191) differs from addBodyCaptionStyle's (2, 15, 15, 8190) only
		// in the last argument; the caption condition is also disabled, hidden and uses the TITLE
		// field reference.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeFontRef(Slot.BASE));
		condition.setFormat(new CellFormat((short) 2, 15, 15, 8191));
		addCondition (condition);
	}
	private void addBodyRightWrapStyle () {
		// Has the same format (2, 8, 15, 1) as addBodyNumberStyle, but is disabled and hidden and
		// uses plainRef instead of the LABEL theme slot.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(plainRef());
		condition.setFormat(new CellFormat((short) 2, 8, 15, 1));
		addCondition (condition);
	}
	private void addBodyCaptionStyle () {
		StyleRef styleRef = fieldRef(null, Slot.TITLE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 2, 15, 15, 8190));
		addCondition (condition);
	}
	private void addBodyNumberStyle () {
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeFontRef(Slot.LABEL));
		condition.setFormat(new CellFormat((short) 2, 8, 15, 1));
		addCondition (condition);
	}
	private void addBodyIndentStyle () {
		// Sole caller of themeColorRef; it is also locked and pinned to end row and column 0.
		CellCondition condition = CellCondition.createFull(getTable(), true, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeColorRef(Slot.BASE));
		condition.setLocked(true);
		condition.setEndRow(0);
		condition.setEndCol(0);
		condition.setFormat(new CellFormat((short) 1, 1, 15, 1));
		addCondition (condition);
	}
	private void addBodyGroupStyle () {
		// Uses the same fieldModeRef as addBodySubtotalStyle. It adds right and top edges on the
		// BOTTOM side, passes true as the first createFull argument, is locked, and has end
		// position 0. Its format is (1, 2, 15, 1) rather than (1, 2, 15, 8190).
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.ALL, Mode.STRONG, Slot.BASE);
		applyRight(styleRef, Side.BOTTOM, Edge.NONE);
		applyTop(styleRef, Side.BOTTOM, Edge.NONE);
		CellCondition condition = CellCondition.createFull(getTable(), true, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setEndRow(0);
		condition.setEndCol(0);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 1));
		addCondition (condition);
	}
	private void addBodyDateStyle () {
		// addBodyHiddenStyle repeats this reference, the locked flag and the format (1, 4, 15, 1),
		// differing only in being disabled and hidden.
		StyleRef styleRef = altModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 1));
		addCondition (condition);
	}
	private void addBodyMergedStyle () {
		// Same reference, lock and format as addBodyDateStyle, plus right and top edges on the
		// BOTTOM side, true as the first createFull argument and end position 0.
		StyleRef styleRef = altModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.BASE);
		applyRight(styleRef, Side.BOTTOM, Edge.NONE);
		applyTop(styleRef, Side.BOTTOM, Edge.NONE);
		CellCondition condition = CellCondition.createFull(getTable(), true, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setEndRow(0);
		condition.setEndCol(0);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 1));
		addCondition (condition);
	}
	private void addBodyTextStyle () {
		// addBodyLockedStyle uses the same fieldModeRef and format (1, 8, 15, 1) but sets only the
		// top edge, and is disabled and hidden.
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.BASE);
		applyRight(styleRef, Side.FULL, Edge.NONE);
		applyTop(styleRef, Side.BOTTOM, Edge.NONE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 8, 15, 1));
		addCondition (condition);
	}
	private void addBodyLockedStyle () {
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.BASE);
		applyTop(styleRef, Side.BOTTOM, Edge.NONE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 8, 15, 1));
		addCondition (condition);
	}
	private void addBodyHiddenStyle () {
		StyleRef styleRef = altModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 1));
		addCondition (condition);
	}
	private void addBodyTotalStyle () {
		// Builds the same reference as themeColorRef(Slot.BASE) inline. addBodyShadedStyle repeats
		// it with the same format (1, 1, 15, 8190), differing only in being disabled and hidden.
		StyleRef styleRef = altModeRef(Region.TOTAL, Field.DETAIL, Mode.BOLD, Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 1, 15, 8190));
		addCondition (condition);
	}
	private void addBodySubtotalStyle () {
		// addBodyShadedBoldStyle has the same format (1, 2, 15, 8190) and a disabled, hidden
		// condition, and picks Slot.VALUE instead of Slot.BASE from this fieldModeRef.
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.ALL, Mode.STRONG, Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 8190));
		addCondition (condition);
	}
	private void addBodyFooterStyle () {
		StyleRef styleRef = altModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.BASE);
		// Uses createFull(false, true, false) with format (1, 4, 15, 8190), like
		// addBodyBorderStyle. That method is disabled, hidden and takes the VALUE slot of the same
		// altModeRef.
		CellCondition condition = CellCondition.createFull(getTable(), false, true, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 8190));
		addCondition (condition);
	}
	private void addBodyShadedStyle () {
		StyleRef styleRef = altModeRef(Region.TOTAL, Field.DETAIL, Mode.BOLD, Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 1, 15, 8190));
		addCondition (condition);
	}
	private void addBodyShadedBoldStyle () {
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.ALL, Mode.STRONG, Slot.VALUE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 8190));
		addCondition (condition);
	}
	private void addBodyBorderStyle () {
		StyleRef styleRef = altModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.VALUE);
		CellCondition condition = CellCondition.createFull(getTable(), false, true, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 8190));
		addCondition (condition);
	}
}
