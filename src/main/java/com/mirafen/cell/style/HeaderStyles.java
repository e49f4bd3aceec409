/*
 * Builds a header-area set of cell conditions the same way as the other StyleBase subclasses. Each
 * private builder gets a FormatRef, or passes baseRef() straight to setTarget, and may adjust it
 * with the apply helpers. It then wraps the ref in one CellCondition from a factory bound to
 * owner(), sets flags and sometimes a FormatEntry, and registers it. The constructor passes
 * Mode.DEFAULT to the base, whereas BodyStyles and NumberStyles use the single-argument super
 * call. Registration follows the constructor's call order, so addOutlinedCell, declared early, is
 * registered last.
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
public class HeaderStyles extends StyleBase {

    public HeaderStyles(PivotContext pivot) {
        super(pivot, Mode.DEFAULT);

        addBackgroundFill();
        addBottomBorder();
        addCenterAlignedBold();
        addCenterAlignedPlain();
        addBoldItalicLabel();
        addIndentedLabel();
        addWrappedText();
        addRightAlignedText();
        addFilledHeader();
        addLeftAlignedHeader();
        addTopAlignedCell();
        addNumberCell();
        addLockedCell();
        addProtectedCell();
        addBorderedCell();
        addUnlockedCell();
        addOutlinedCell();

    }

    private void addBackgroundFill() {
        FormatRef source = plainRef();

        applyRight(source, Edge.ALL, Fill.SOLID);

        // Level 1 here pairs with addBottomBorder's level 2; each uses a different ref and edge
        // set.
        CellCondition cond = CellCondition.createLevel(owner(), (short) 1, 15);
        cond.setTarget(source);
        register(cond);
    }

    private void addBottomBorder() {
        FormatRef source = wrapRef();

        applyTop(source, Edge.ALL, Fill.SOLID);
        applyBottom(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createLevel(owner(), (short) 2, 15);
        cond.setTarget(source);
        register(cond);
    }

    private void addCenterAlignedBold() {
        FormatRef source = refOf(Source.CELL, Field.FORMAT, Scope.FULL, Align.LEFT);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setStartsOpen(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addCenterAlignedPlain() {
        FormatRef source = refOf(Source.CELL, Field.FORMAT, Scope.FULL, Align.LEFT);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        // Identical to addCenterAlignedBold except that it is disabled; unlike most disabled
        // conditions, it is not marked hidden.
        cond.setEnabled(false);
        cond.setStartsOpen(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addBoldItalicLabel() {
        // Ends open like addIndentedLabel, but uses createFull(false, ...) and a two-argument
        // source ref, so no start position is set.
        FormatRef source = refOfSource(Source.CELL, Align.CENTER);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setEndsOpen(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addIndentedLabel() {
        FormatRef source = refOf(Source.CELL, Field.FORMAT, Scope.FULL, Align.CENTER);

        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setEndsOpen(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        register(cond);
    }

    private void addWrappedText() {
        // No local ref and no apply calls: baseRef() goes straight to setTarget, as in
        // addUnlockedCell.
        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setEndsOpen(true);
        cond.setTarget(baseRef());
        register(cond);
    }

    private void addOutlinedCell() {
        FormatRef source = wrapRef();

        applyTop(source, Edge.ALL, Fill.SOLID);
        applyBottom(source, Edge.ALL, Fill.SOLID);
        applyRight(source, Edge.ALL, Fill.SOLID);
        applyOuter(source, Edge.ALL, Fill.SOLID);

        // Same four ALL/SOLID edges and createSpan(false) as BodyStyles.addSeparatorRow, but built
        // on wrapRef.
        CellCondition cond = CellCondition.createSpan(owner(), false);
        cond.setEnabled(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addTopAlignedCell() {
        FormatRef source = refOf(Source.ROW, Field.FORMAT, Scope.FULL, Align.CENTER);

        applyBottom(source, Edge.TOP, Fill.SOLID);

        // The only createLevelOnly call. It takes just the level, 2, without the 15 that
        // createLevel receives elsewhere.
        CellCondition cond = CellCondition.createLevelOnly(owner(), (short) 2);
        cond.setEnabled(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addNumberCell() {
        FormatRef source = refOf(Source.ROW, Field.FORMAT, Scope.FULL, Align.CENTER);

        applyBottom(source, Edge.TOP, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        // Same ref and bottom edge as addTopAlignedCell, but built with createFull and given the
        // format (2, 0, 15, 1).
        cond.setFormat(new FormatEntry((short) 2, 0, 15, 1));
        register(cond);
    }

    private void addLockedCell() {
        FormatRef source = refOf(Source.CELL, Field.FORMAT, Scope.FULL, Align.LEFT);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 1, 15, 1));
        register(cond);
    }

    private void addProtectedCell() {
        FormatRef source = refOf(Source.CELL, Field.FORMAT, Scope.FULL, Align.LEFT);

        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        // Shares ref arguments with addLockedCell, but adds createFull(true), a 0,0 start, and
        // 8190 in place of 1 as the format's last argument.
        cond.setFormat(new FormatEntry((short) 2, 1, 15, 8190));
        register(cond);
    }

    private void addBorderedCell() {
        FormatRef source = refOfSource(Source.ROW, Align.CENTER);

        applyBottom(source, Edge.TOP, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        // 8191 as the last argument, one more than the 8190 used elsewhere in this class.
        cond.setFormat(new FormatEntry((short) 2, 8, 15, 8191));
        register(cond);
    }

    private void addUnlockedCell() {
        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(baseRef());
        cond.setFormat(new FormatEntry((short) 2, 8, 15, 1));
        register(cond);
    }

    private void addRightAlignedText() {
        // addRightAlignedText, addFilledHeader and addLeftAlignedHeader share their ref arguments
        // and the format (1, 1, 15, 8190). They differ in which single apply helper runs (outer,
        // top or bottom), in the factory flags, and in enabled state.
        FormatRef source = refOf(Source.CELL, Field.FORMULA, Scope.BORDER, Align.LEFT);

        applyOuter(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setHidden(false);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 8190));
        register(cond);
    }

    private void addFilledHeader() {
        FormatRef source = refOf(Source.CELL, Field.FORMULA, Scope.BORDER, Align.LEFT);

        applyTop(source, Edge.ALL, Fill.SOLID);

        // The only createFull(true, true, false) call; it sets the digits row and column to 0
        // instead of a start position.
        CellCondition cond = CellCondition.createFull(owner(), true, true, false);
        cond.setEnabled(true);
        cond.setHidden(false);
        cond.setTarget(source);
        cond.setDigitsRow(0);
        cond.setDigitsCol(0);
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 8190));
        register(cond);
    }

    private void addLeftAlignedHeader() {
        FormatRef source = refOf(Source.CELL, Field.FORMULA, Scope.BORDER, Align.LEFT);

        applyBottom(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 8190));
        register(cond);
    }

}
