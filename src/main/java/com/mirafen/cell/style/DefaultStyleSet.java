/*
 * Builds the default list of cell conditions for a pivot table's style set; the constructor calls
 * one private add method per condition. Each add method creates a CellCondition from a static
 * factory and picks a StyleRef from three local theme helpers or the base class helpers. It may
 * adjust the reference's edges, then sets format and flags and passes the condition to
 * addCondition. Many enabled conditions have a disabled, hidden counterpart with the same factory
 * and format but a different style. The class declares no fields.
 */
package com.mirafen.cell.style;

import com.mirafen.pivot.CellCondition;
import com.mirafen.cell.pivot.CellFormat;
import com.mirafen.cell.pivot.PivotTable;
import com.mirafen.cell.pivot.StyleRef;
import com.mirafen.cell.pivot.StyleSetBase;

public class DefaultStyleSet extends StyleSetBase {
	public DefaultStyleSet (PivotTable pivotTable) {
		// Same base class arguments as BodyStyleSet.
		super (pivotTable, true, false, Scope.DEFAULT);
		// Registration follows this call order rather than the declaration order; for example
		// addFooterStyle, declared second among the level-only conditions, is registered last.
		addPlainStyle ();
		addWrappedStyle ();
		addBoldStyle ();
		addItalicStyle ();
		addUnderlineStyle ();
		addCenteredStyle ();
		addCenteredHeaderStyle ();
		addRightAlignStyle ();
		addRightAlignWrapStyle ();
		addCenteredFooterStyle ();
		addHeaderStyle ();
		addBorderedStyle ();
		addInsetStyle ();
		addLeftAlignStyle ();
		addShadedStyle ();
		addShadedBoldStyle ();
		addIndentedStyle ();
		addNumberStyle ();
		addNumberBorderStyle ();
		addDateStyle ();
		addTextStyle ();
		addCurrencyStyle ();
		addCurrencyWrapStyle ();
		addHiddenTextStyle ();
		addPercentStyle ();
		addRatioStyle ();
		addLockedStyle ();
		addHiddenStyle ();
		addTotalStyle ();
		addSubtotalStyle ();
		addFooterStyle ();
	}
	/**
	 * Fixes region DATA, field GRAND and mode PLAIN. It is used by addDateStyle,
	 * addCurrencyWrapStyle, addLockedStyle and addSubtotalStyle.
	 */
	private StyleRef themeFontRef(Slot slot) {
		return altModeRef(Region.DATA, Field.GRAND, Mode.PLAIN, slot);
	}
	/**
	 * Fixes region DATA, field DETAIL and mode BOLD. It styles the selection, both level
	 * conditions, the span condition and the enabled level-only condition, as well as the
	 * bordered, inset, centered, right-align and left-align conditions.
	 */
	private StyleRef themeColorRef(Slot slot) {
		return altModeRef(Region.DATA, Field.DETAIL, Mode.BOLD, slot);
	}
	/**
	 * Fixes region DATA, field ALL and mode STRONG. It is used by addIndentedStyle,
	 * addPercentStyle and addHiddenStyle.
	 */
	private StyleRef themeBorderRef(Slot slot) {
		return altModeRef(Region.DATA, Field.ALL, Mode.STRONG, slot);
	}
	private void addPlainStyle () {
		CellCondition condition = CellCondition.createSelection(getTable(), false);
		condition.setStyle(themeColorRef(Slot.BASE));
		addCondition (condition);
	}
	private void addWrappedStyle () {
		// Configured exactly like addBodyWrapStyle in BodyStyleSet: a disabled, hidden range
		// condition with plainRef.
		CellCondition condition = CellCondition.createRange(getTable());
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(plainRef());
		addCondition (condition);
	}
	private void addBoldStyle () {
		CellCondition condition = CellCondition.createLevel(getTable(), (short)1, 15);
		condition.setStyle(themeColorRef(Slot.BASE));
		addCondition (condition);
	}
	private void addItalicStyle () {
		CellCondition condition = CellCondition.createLevel(getTable(), (short)2, 15);
		condition.setStyle(themeColorRef(Slot.BASE));
		addCondition (condition);
	}
	private void addUnderlineStyle () {
		CellCondition condition = CellCondition.createSpan(getTable(), false);
		condition.setStyle(themeColorRef(Slot.BASE));
		addCondition (condition);
	}
	private void addHeaderStyle () {
		// Enabled level-only condition at level 2 with the LABEL slot. addFooterStyle is its
		// disabled, hidden counterpart and matches addBodyCurrencyStyle.
		StyleRef styleRef = themeColorRef(Slot.LABEL);
		CellCondition condition = CellCondition.createLevelOnly(getTable(), (short)2);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addFooterStyle () {
		StyleRef styleRef = fieldRef(null, Slot.TITLE);
		CellCondition condition = CellCondition.createLevelOnly(getTable(), (short)2);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addBorderedStyle () {
		// Both this and addInsetStyle use createFull(false, true, false) with setStartsOpen. The
		// inset one is disabled, hidden and uses Slot.BASE instead of Slot.VALUE.
		StyleRef styleRef = themeColorRef(Slot.VALUE);
		CellCondition condition = CellCondition.createFull(getTable(), false, true, false);
		condition.setEnabled(true);
		condition.setStartsOpen(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addInsetStyle () {
		StyleRef styleRef = themeColorRef(Slot.BASE);
		CellCondition condition = CellCondition.createFull(getTable(), false, true, false);
		condition.setHidden(true);
		condition.setEnabled(false);
		condition.setStartsOpen(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addCenteredStyle () {
		// Enabled open-ended condition; addCenteredHeaderStyle is the disabled, hidden counterpart
		// with the TITLE field reference, matching addBodyHeaderStyle.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setEndsOpen(true);
		condition.setStyle(themeColorRef(Slot.BASE));
		addCondition (condition);
	}
	private void addCenteredHeaderStyle () {
		StyleRef styleRef = fieldRef(null, Slot.TITLE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setEndsOpen(true);
		condition.setStyle(styleRef);
		addCondition (condition);
	}
	private void addRightAlignStyle () {
		// Format (2, 15, 15, 8191) here versus (2, 15, 15, 8190) in addCenteredFooterStyle, which
		// is disabled, hidden and matches addBodyCaptionStyle.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeColorRef(Slot.BASE));
		condition.setFormat(new CellFormat((short) 2, 15, 15, 8191));
		addCondition (condition);
	}
	private void addRightAlignWrapStyle () {
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(plainRef());
		condition.setFormat(new CellFormat((short) 2, 8, 15, 1));
		addCondition (condition);
	}
	private void addCenteredFooterStyle () {
		StyleRef styleRef = fieldRef(null, Slot.TITLE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 2, 15, 15, 8190));
		addCondition (condition);
	}
	private void addLeftAlignStyle () {
		// Shares format (2, 8, 15, 1) with addRightAlignWrapStyle, which is disabled, hidden and
		// uses plainRef.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeColorRef(Slot.LABEL));
		condition.setFormat(new CellFormat((short) 2, 8, 15, 1));
		addCondition (condition);
	}
	private void addShadedStyle () {
		// Together with addShadedBoldStyle, the only shadeRef users here. Both have format (1, 15,
		// 15, 24575) and differ only in the locked flag, which the bold variant sets before
		// setEnabled.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(shadeRef());
		condition.setFormat(new CellFormat((short) 1, 15, 15, 24575));
		addCondition (condition);
	}
	private void addShadedBoldStyle () {
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setLocked(true);
		condition.setEnabled(true);
		condition.setStyle(shadeRef());
		condition.setFormat(new CellFormat((short) 1, 15, 15, 24575));
		addCondition (condition);
	}
	private void addIndentedStyle () {
		// Locked, pinned to end position 0 because the first createFull argument is true, and
		// styled from the VALUE slot of themeBorderRef.
		CellCondition condition = CellCondition.createFull(getTable(), true, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeBorderRef(Slot.VALUE));
		condition.setLocked(true);
		condition.setEndRow(0);
		condition.setEndCol(0);
		condition.setFormat(new CellFormat((short) 1, 1, 15, 1));
		addCondition (condition);
	}
	private void addNumberStyle () {
		// addNumberBorderStyle starts from the same altFieldRef and format (1, 2, 15, 1). It adds
		// a top edge on the BOTTOM side, passes true as the first createFull argument and pins end
		// row and column to 0.
		StyleRef styleRef = altFieldRef(Region.DATA, Slot.VALUE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 1));
		addCondition (condition);
	}
	private void addNumberBorderStyle () {
		StyleRef styleRef = altFieldRef(Region.DATA, Slot.VALUE);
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
	private void addDateStyle () {
		// addCurrencyWrapStyle keeps this lock and format (1, 4, 15, 1) but is disabled, hidden
		// and uses Slot.BASE.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeFontRef(Slot.VALUE));
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 1));
		addCondition (condition);
	}
	private void addTextStyle () {
		// addHiddenTextStyle is identical apart from being disabled and hidden.
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.VALUE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 8, 15, 1));
		addCondition (condition);
	}
	private void addHiddenTextStyle () {
		StyleRef styleRef = fieldModeRef(Region.DATA, Field.VALUE, Mode.PLAIN, Slot.VALUE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 8, 15, 1));
		addCondition (condition);
	}
	private void addCurrencyStyle () {
		// The only use of currencyRef in the document; it shares the lock and format (1, 2, 15, 1)
		// of addNumberStyle but is disabled and hidden.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(currencyRef());
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 1));
		addCondition (condition);
	}
	private void addCurrencyWrapStyle () {
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(themeFontRef(Slot.BASE));
		condition.setLocked(true);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 1));
		addCondition (condition);
	}
	private void addPercentStyle () {
		// addHiddenStyle has the same format (1, 1, 15, 8190) from themeBorderRef, but with
		// Slot.BASE, disabled and hidden.
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(themeBorderRef(Slot.VALUE));
		condition.setFormat(new CellFormat((short) 1, 1, 15, 8190));
		addCondition (condition);
	}
	private void addRatioStyle () {
		// addTotalStyle repeats the left edge on the BOTTOM side and the format (1, 2, 15, 8190),
		// but is disabled and hidden and starts from stripeRef.
		StyleRef styleRef = altFieldRef(Region.DATA, Slot.VALUE);
		applyLeft(styleRef, Side.BOTTOM, Edge.NONE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 8190));
		addCondition (condition);
	}
	private void addLockedStyle () {
		// addSubtotalStyle uses the same thick left edge on the FULL side, createFull(false, true,
		// false) and format (1, 4, 15, 8190), but is disabled and hidden and uses Slot.BASE.
		StyleRef styleRef = themeFontRef(Slot.VALUE);
		applyLeft(styleRef, Side.FULL, Edge.THICK);
		CellCondition condition = CellCondition.createFull(getTable(), false, true, false);
		condition.setEnabled(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 8190));
		addCondition (condition);
	}
	private void addHiddenStyle () {
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(themeBorderRef(Slot.BASE));
		condition.setFormat(new CellFormat((short) 1, 1, 15, 8190));
		addCondition (condition);
	}
	private void addTotalStyle () {
		StyleRef styleRef = stripeRef();
		applyLeft(styleRef, Side.BOTTOM, Edge.NONE);
		CellCondition condition = CellCondition.createFull(getTable(), false, false, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 2, 15, 8190));
		addCondition (condition);
	}
	private void addSubtotalStyle () {
		StyleRef styleRef = themeFontRef(Slot.BASE);
		applyLeft(styleRef, Side.FULL, Edge.THICK);
		CellCondition condition = CellCondition.createFull(getTable(), false, true, false);
		condition.setEnabled(false);
		condition.setHidden(true);
		condition.setStyle(styleRef);
		condition.setFormat(new CellFormat((short) 1, 4, 15, 8190));
		addCondition (condition);
	}
}
