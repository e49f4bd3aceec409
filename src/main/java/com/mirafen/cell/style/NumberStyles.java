/*
 * Builds a number-area set of cell conditions. Four private helpers fix the Field and Scope passed
 * to the inherited refOf, so builders only choose a Source and an Align. Each builder then adjusts
 * its ref, wraps it in one CellCondition, sets flags and sometimes a FormatEntry, and registers
 * it. Registration follows the constructor's call order, so addPlainCell, declared mid-class, is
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
public class NumberStyles extends StyleBase {

    public NumberStyles(PivotContext pivot) {
        super(pivot);

        addTextFormat();
        addWrapFormat();
        addHeaderFill();
        addSubtotalFill();
        addFontStyledCell();
        addBorderedTotal();
        addIndentedTotal();
        addSpacedTotal();
        addBoldTotal();
        addBoldIndentTotal();
        addMinusCurrency();
        addPercentCell();
        addDateCell();
        addCurrencyCell();
        addDurationCell();
        addTimeCell();
        addNegativeNumber();
        addZeroNumber();
        addDecimalNumber();
        addPlainCell();
    }

    /**
     * Fixes CELL, FORMULA and FONT, leaving only the alignment open; used only by
     * addDecimalNumber.
     */
    private FormatRef createBaseFont(Align align) {
        return refOf(Source.CELL, Field.FORMULA, Scope.FONT, align);
    }

    /**
     * Fixes RANGE, NUMBER and Scope.FILL; used only by addNegativeNumber.
     */
    private FormatRef createSecondaryFont(Align align) {
        return refOf(Source.RANGE, Field.NUMBER, Scope.FILL, align);
    }

    /**
     * Field.STYLE with Scope.FONT. addFontStyledCell passes Source.CELL and addDateCell passes
     * Source.RANGE, both with LEFT alignment.
     */
    private FormatRef createStyledFont(Source source, Align align) {
        return refOf(source, Field.STYLE, Scope.FONT, align);
    }

    /**
     * Field.FONT with Scope.FONT. Every caller passes Source.CELL, with RIGHT or LEFT alignment.
     */
    private FormatRef createWeightedFont(Source source, Align align) {
        return refOf(source, Field.FONT, Scope.FONT, align);
    }

    private void addTextFormat() {
        // numberRef is passed straight to setTarget here and in addCurrencyCell; addMinusCurrency
        // holds it in a local first.
        CellCondition cond = CellCondition.createSelection(owner(), false);
        cond.setTarget(numberRef());
        register(cond);
    }

    private void addWrapFormat() {
        FormatRef source = textRef();

        // The only createRange call. Here setTarget comes before setHidden and setEnabled, whereas
        // the other builders set their flags first.
        CellCondition cond = CellCondition.createRange(owner());
        cond.setTarget(source);
        cond.setHidden(true);
        cond.setEnabled(false);
        register(cond);
    }

    private void addHeaderFill() {
        FormatRef source = plainRef();

        applyTop(source, Edge.TOP, Fill.SOLID);

        CellCondition cond = CellCondition.createLevel(owner(), (short) 1, 15);
        cond.setTarget(source);
        register(cond);
    }

    private void addSubtotalFill() {
        FormatRef source = plainRef();

        applyTop(source, Edge.ALL, Fill.SOLID);
        applyBottom(source, Edge.ALL, Fill.SOLID);

        // Level 2 counterpart of addHeaderFill: it widens the top edge from TOP to ALL and adds an
        // ALL bottom edge on the same plainRef helper.
        CellCondition cond = CellCondition.createLevel(owner(), (short) 2, 15);
        cond.setTarget(source);
        register(cond);
    }

    private void addFontStyledCell() {
        FormatRef source = createStyledFont(Source.CELL, Align.LEFT);

        applyLeft(source, Edge.LEFT, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        // Disabled but never marked hidden.
        cond.setEnabled(false);
        cond.setStartsOpen(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addBorderedTotal() {
        // lockRef is used only here, and no edges are applied before it becomes the target.
        FormatRef source = lockRef();

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setEndsOpen(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addIndentedTotal() {
        FormatRef source = createWeightedFont(Source.CELL, Align.RIGHT);

        // With createFull(true, ...), the start is set to 0,0, as in every such call in this
        // class.
        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setEndsOpen(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        register(cond);
    }

    private void addSpacedTotal() {
        FormatRef source = createWeightedFont(Source.CELL, Align.RIGHT);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        // addSpacedTotal, addBoldTotal and addBoldIndentTotal use the same FormatEntry values as
        // HeaderStyles' addNumberCell, addLockedCell and addProtectedCell, but on a Field.FONT
        // ref.
        cond.setFormat(new FormatEntry((short) 2, 0, 15, 1));
        register(cond);
    }

    private void addBoldTotal() {
        FormatRef source = createWeightedFont(Source.CELL, Align.LEFT);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 1, 15, 1));
        register(cond);
    }

    private void addBoldIndentTotal() {
        FormatRef source = createWeightedFont(Source.CELL, Align.LEFT);

        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        cond.setFormat(new FormatEntry((short) 2, 1, 15, 8190));
        register(cond);
    }

    private void addPlainCell() {
        FormatRef source = plainRef();

        applyTop(source, Edge.ALL, Fill.SOLID);
        applyBottom(source, Edge.ALL, Fill.SOLID);
        // The apply order here is top, bottom, outer, right, whereas the other four-edge builders
        // in these classes call applyOuter last.
        applyOuter(source, Edge.ALL, Fill.SOLID);
        applyRight(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createSpan(owner(), false);
        cond.setEnabled(true);
        cond.setTarget(source);
        register(cond);
    }

    private void addMinusCurrency() {
        FormatRef source = numberRef();

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        // A second argument of 6 appears only here across the three classes; the last argument,
        // 8191, is shared with addPercentCell.
        cond.setFormat(new FormatEntry((short) 2, 6, 15, 8191));
        register(cond);
    }

    private void addPercentCell() {
        FormatRef source = textRef();

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 2, 8, 15, 8191));
        register(cond);
    }

    private void addDateCell() {
        FormatRef source = createStyledFont(Source.RANGE, Align.LEFT);

        // Same LEFT edge as addFontStyledCell, but on a RANGE ref, enabled, and with a 0,0 start
        // and a format.
        applyLeft(source, Edge.LEFT, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setStartRow(0);
        cond.setStartCol(0);
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 1));
        register(cond);
    }

    private void addCurrencyCell() {
        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        cond.setTarget(numberRef());
        cond.setStartRow(0);
        cond.setStartCol(0);
        cond.setFormat(new FormatEntry((short) 1, 2, 15, 1));
        register(cond);
    }

    private void addDurationCell() {
        CellCondition cond = CellCondition.createFull(owner(), true, false, false);
        cond.setEnabled(true);
        // Differs from addCurrencyCell only in the ref, shadeRef versus numberRef, and in the
        // format's second argument, 4 versus 2.
        cond.setTarget(shadeRef());
        cond.setStartRow(0);
        cond.setStartCol(0);
        cond.setFormat(new FormatEntry((short) 1, 4, 15, 1));
        register(cond);
    }

    private void addTimeCell() {
        // Same primaryRefOfSource(CELL, RIGHT) as BodyStyles.addAltRow, but with only the bottom
        // edge applied, and enabled.
        FormatRef source = primaryRefOfSource(Source.CELL, Align.RIGHT);

        applyBottom(source, Edge.ALL, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(true);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 8, 15, 1));
        register(cond);
    }

    private void addNegativeNumber() {
        FormatRef source = createSecondaryFont(Align.LEFT);

        applyLeft(source, Edge.LEFT, Fill.SOLID);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        // addNegativeNumber, addZeroNumber and addDecimalNumber are all disabled yet explicitly
        // set hidden to false.
        cond.setHidden(false);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 8190));
        register(cond);
    }

    private void addZeroNumber() {
        FormatRef source = wrapRef();

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(false);
        cond.setTarget(source);
        // 16384 as the last argument is shared only with BodyStyles.addTitleRow.
        cond.setFormat(new FormatEntry((short) 1, 1, 15, 16384));
        register(cond);
    }

    private void addDecimalNumber() {
        FormatRef source = createBaseFont(Align.LEFT);

        CellCondition cond = CellCondition.createFull(owner(), false, false, false);
        cond.setEnabled(false);
        cond.setHidden(false);
        cond.setTarget(source);
        cond.setFormat(new FormatEntry((short) 1, 2, 15, 8190));
        register(cond);
    }

}
