/*
 * Builds a body-area set of cell conditions with no fields of its own. Each private builder gets a
 * FormatRef from an inherited StyleBase helper and may pass it through the inherited apply helpers
 * with an Edge and a Fill. It then creates one CellCondition from a factory bound to owner(), sets
 * flags and sometimes a FormatEntry, and hands the condition to register. Conditions are
 * registered in the constructor's call order, which differs from the order the builders are
 * declared.
 */
package com.mirafen.cell.style;

import com.mirafen.pivot.CellCondition;
import com.mirafen.model.pivot.FormatEntry;
import com.mirafen.model.pivot.FormatRef;
import com.mirafen.model.pivot.PivotContext;
import com.mirafen.model.pivot.StyleBase;

/**
 * Registers a fixed set of cell conditions with the owning context.
 */
public class BodyStyles extends StyleBase {

    /**
     * Each private builder is called exactly once from here, so every condition has been
     * registered by the time construction returns; Java runs super(pivot) before any of them.
     */
    public BodyStyles(PivotContext pivot) {
        super(pivot);

        addDateHeader();
        addTitleRow();
        // addFooterRow is registered before addSeparatorRow although it is declared after it: the
        // call order here, not the declaration order, decides the registration order.
        addFooterRow();
        addSeparatorRow();
        addBorderedGroup();
        addSummaryRow();
        addSubtotalRow();
        addCenteredHeader();
        addLabelCell();
        addCurrencyRow();
        addCommentRow();
        addHyperlinkRow();
        addItalicRow();
        addUnderlineRow();
        addIndentedRow();
        addHighlightRow();
        addStripedRow();
        addOutlineRow();
        addDigitRow();
        addPercentRow();
        addDoubleBorderRow();
        addCompactRow();
        addLockedRow();
        addUnlockedRow();
        addFrozenRow();
        addPrintRow();
        addAltRow();
        addTotalRow();
        addColumnHeader();
        addGroupedRow();
        // addRedNegative is registered last even though it is declared near the top of the class.
        addRedNegative();
    }

    private void addDateHeader() {
        // The only createSelection builder in this class. Like the createLevel builders, it sets
        // no enabled, hidden or format value itself.
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        applyBottom(source, Edge.TOP, Fill.SOLID);

        CellCondition cond = CellCondition.createSelection(owner(), false);
        cond.setTarget(source);
        register(cond);
    }

    private void addTitleRow() {
        // Uses the four-argument primaryRefOf with Field.FORMULA and Scope.ALIGNMENT instead of
        // one of the two-argument source helpers.
        FormatRef source = primaryRefOf(Source.CELL, Field.FORMULA, Scope.ALIGNMENT, Align.JUSTIFY);

        applyRight(source, Edge.TOP, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setHidden(false);
        cond.setTarget(source);
        // 16384 as the last argument appears nowhere else in this class;
        // NumberStyles.addZeroNumber uses the same entry.
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 16384));
        register(cond);
    }

    private void addSeparatorRow() {
        // Gets the same COLUMN/CENTER ref and the same three ALL/SOLID edges as addFooterRow, plus
        // an applyOuter call, but registers through createSpan rather than createLevel.
        FormatRef source = refOfSource(Source.COLUMN, Align.CENTER);

        applyBottom(source, Edge.ALL, Fill.SOLID);
        applyTop(source, Edge.ALL, Fill.SOLID);
        applyRight(source, Edge.ALL, Fill.SOLID);
        applyOuter(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createSpan(owner(), false);
        cond.setEnabled(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addFooterRow() {
        FormatRef source = refOfSource(Source.COLUMN, Align.CENTER);

        applyBottom(source, Edge.ALL, Fill.SOLID);
        applyRight(source, Edge.ALL, Fill.SOLID);
        applyTop(source, Edge.ALL, Fill.SOLID);

        // Level 2 with 15 as the second argument; addBorderedGroup uses the same factory at level
        // 1 and applies no edges at all.
        CellCondition cond = CellCondition.createLevel(owner(), (short) 2, 15);
        cond.setTarget(source);
        register(cond);
    }

    private void addBorderedGroup() {
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        CellCondition cond = CellCondition.createLevel(owner(), (short) 1, 15);
        cond.setTarget(source);
        register(cond);
    }

    private void addRedNegative() {
        FormatRef source = refOfSource(Source.ROW, Align.CENTER);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        // Differs from addCompactRow only in the FormatEntry's second argument: 0 here, 8 there.
        cond.setFormat(new FormatEntry((short) 2, 0, 15, 1));
        register(cond);
    }

    private void addColumnHeader() {
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        applyBottom(source, Edge.TOP, Fill.SOLID);

        // Wherever createFull gets true as its first argument in this class, the builder also sets
        // the start row and column to 0,0; builders that pass false leave them unset.
        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setEndsOpen(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        register(cond);
    }

    private void addGroupedRow() {
        FormatRef source = primaryRefOfSource(Source.CELL, Align.JUSTIFY);

        applyBottom(source, Edge.TOP, Fill.SOLID);
        applyRight(source, Edge.TOP, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        // Every disabled condition in this class is also marked hidden, as it is here.
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setEndsOpen(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addCenteredHeader() {
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        // The only Fill.PATTERN in this class; every other apply call uses Fill.SOLID.
        applyBottom(source, Edge.LEFT, Fill.PATTERN);

        CellCondition cond = CellCondition.createSpan(owner(), true);
        cond.setEnabled(true);
        cond.setTarget(source);
        // The only negative start coordinates in this class. They are paired with
        // createSpan(true), whereas every other start that is set is 0.
        cond.setStartRow(-1);
        cond.setStartCol(-1);
        register(cond);
    }

    private void addLabelCell() {
        // sourceRef takes only a Source, RANGE here, and no edges are applied before the ref
        // becomes the target.
        FormatRef source = sourceRef(Source.RANGE);

        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 1));
        register(cond);
    }

    private void addCurrencyRow() {
        FormatRef source = secondaryRefOfSource(Source.CELL, Align.CENTER);

        applyLeft(source, Edge.INNER, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        // Disabled and hidden with format (1, 8, 15, 1), the same entry that addIndentedRow
        // registers enabled.
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 8, 15, 1));
        register(cond);
    }

    private void addCommentRow() {
        FormatRef source = wrapRef();

        applyBottom(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        // addCommentRow and addHyperlinkRow build identical conditions except for the
        // FormatEntry's second argument: 2 here, 4 there.
        cond.setFormat(new FormatEntry((short) 1, 2, 15, 1));
        register(cond);
    }

    private void addHyperlinkRow() {
        FormatRef source = wrapRef();

        applyBottom(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 4, 15, 1));
        register(cond);
    }

    private void addItalicRow() {
        FormatRef source = wrapRef();

        // Applies Edge.TOP where addUnderlineRow applies Edge.ALL. The two also differ in the
        // format's second argument, 2 versus 4, the same split as the comment/hyperlink pair.
        applyBottom(source, Edge.TOP, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        cond.setFormat(new FormatEntry((short) 1, 2, 15, 1));
        register(cond);
    }

    private void addUnderlineRow() {
        FormatRef source = wrapRef();

        applyBottom(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        cond.setFormat(new FormatEntry((short) 1, 4, 15, 1));
        register(cond);
    }

    private void addIndentedRow() {
        // dateRef is used only by this builder in this class.
        FormatRef source = dateRef();

        applyBottom(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 8, 15, 1));
        register(cond);
    }

    private void addHighlightRow() {
        FormatRef source = wrapRef();

        // The five apply calls here are the most in this class: the four ALL/SOLID edges of
        // addSeparatorRow plus an INNER left edge.
        applyTop(source, Edge.ALL, Fill.SOLID);
        applyBottom(source, Edge.ALL, Fill.SOLID);
        applyRight(source, Edge.ALL, Fill.SOLID);
        applyOuter(source, Edge.ALL, Fill.SOLID);
        applyLeft(source, Edge.INNER, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setHidden(false);
        cond.setTarget(source);
        // Same FormatEntry as addDigitRow, which registers it disabled and hidden.
        cond.setFormat(new FormatEntry((short) 1, 15, 15, 8190));
        register(cond);
    }

    private void addStripedRow() {
        // Enabled and built on plainRef with a TOP bottom edge. addOutlineRow is disabled, uses
        // refOfSource and an ALL bottom edge, and ends with the same (1, 1, 15, 8190).
        FormatRef source = plainRef();

        applyBottom(source, Edge.TOP, Fill.SOLID);
        applyLeft(source, Edge.INNER, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setHidden(false);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 8190));
        register(cond);
    }

    private void addDigitRow() {
        FormatRef source = primaryRefOfSource(Source.CELL, Align.CENTER);

        applyBottom(source, Edge.ALL, Fill.SOLID);
        // applyInner is called only here in this class.
        applyInner(source, Edge.INNER, Fill.SOLID);
        applyLeft(source, Edge.INNER, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 15, 15, 8190));
        register(cond);
    }

    private void addOutlineRow() {
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        applyBottom(source, Edge.ALL, Fill.SOLID);
        applyLeft(source, Edge.INNER, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 8190));
        register(cond);
    }

    private void addSummaryRow() {
        FormatRef source = plainRef();

        applyTop(source, Edge.INNER, Fill.SOLID);
        applyLeft(source, Edge.INNER, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setHidden(false);
        // addSummaryRow and addSubtotalRow share their edges and the open start. This one is
        // enabled on plainRef; the subtotal one is disabled and hidden on a CELL/CENTER ref.
        cond.setStartsOpen(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addSubtotalRow() {
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        applyTop(source, Edge.INNER, Fill.SOLID);
        applyLeft(source, Edge.INNER, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setStartsOpen(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addPercentRow() {
        // Same four refOf arguments as addFrozenRow, which goes through secondaryRefOf, and the
        // same format (2, 1, 13, 1). Its third argument, 13, differs from the 15 used everywhere
        // else; this builder is enabled, addFrozenRow is disabled and hidden.
        FormatRef source = refOf(Source.CELL, Field.NUMBER, Scope.PROTECTION, Align.CENTER);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 1, 13, 1));
        register(cond);
    }

    private void addDoubleBorderRow() {
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        // The entry (2, 15, 15, 1) is shared with addPrintRow, which is disabled and hidden and
        // applies two edges first.
        cond.setFormat(new FormatEntry((short) 2, 15, 15, 1));
        register(cond);
    }

    private void addLockedRow() {
        FormatRef source = wrapRef();

        applyBottom(source, Edge.LEFT, Fill.SOLID);
        applyOuter(source, Edge.LEFT, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        // addLockedRow and addTotalRow apply the same LEFT edges and format (2, 2, 15, 1); only
        // enabled versus disabled-and-hidden differs between them.
        cond.setFormat(new FormatEntry((short) 2, 2, 15, 1));
        register(cond);
    }

    private void addCompactRow() {
        // ROW source, shared only with addRedNegative; the two differ in the format's second
        // argument, 8 here and 0 there.
        FormatRef source = refOfSource(Source.ROW, Align.CENTER);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 8, 15, 1));
        register(cond);
    }

    private void addUnlockedRow() {
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        // Enabled counterpart of the format (2, 15, 15, 8190) that addAltRow registers disabled,
        // here with createFull(true) and a 0,0 start.
        cond.setFormat(new FormatEntry((short) 2, 15, 15, 8190));
        register(cond);
    }

    private void addAltRow() {
        // Align.RIGHT appears only in this builder in this class.
        FormatRef source = primaryRefOfSource(Source.CELL, Align.RIGHT);

        applyBottom(source, Edge.ALL, Fill.SOLID);
        applyRight(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 15, 15, 8190));
        register(cond);
    }

    private void addPrintRow() {
        FormatRef source = wrapRef();

        // Combines a TOP bottom edge with an ALL right edge; addItalicRow uses the same bottom
        // edge on wrapRef without the right one.
        applyBottom(source, Edge.TOP, Fill.SOLID);
        applyRight(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 15, 15, 1));
        register(cond);
    }

    private void addTotalRow() {
        FormatRef source = wrapRef();

        applyBottom(source, Edge.LEFT, Fill.SOLID);
        applyOuter(source, Edge.LEFT, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 2, 15, 1));
        register(cond);
    }

    private void addFrozenRow() {
        // The four-argument secondaryRefOf matches the ref arguments of addPercentRow but
        // additionally applies a LEFT bottom edge.
        FormatRef source = secondaryRefOf(Source.CELL, Field.NUMBER, Scope.PROTECTION, Align.CENTER);

        applyBottom(source, Edge.LEFT, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 1, 13, 1));
        register(cond);
    }

}
