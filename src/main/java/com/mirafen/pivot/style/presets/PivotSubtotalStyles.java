/*
 * Registers the conditional rules of a pivot style preset whose base runs in HEADER mode, using
 * the same build-and-register pattern as the body presets. Each method chooses a target style,
 * builds a CellCondition over sourceRange(), sets flags and a field-range filter, then calls
 * addCondition. Four helpers fix scope, axis and kind for the inner, outer, detail and data
 * styles. Three pairs of rules near the end also set wrap, italic, underline, shading, indent and
 * format values on their style before registering it. Precedence follows the constructor's call
 * sequence, which departs from declaration order for addBlockRule and addLinkRule.
 */
package com.mirafen.pivot.style.presets;

import com.mirafen.pivot.CellCondition;
import com.mirafen.pivot.style.PivotContext;
import com.mirafen.pivot.PivotFieldRangeFilter;
import com.mirafen.pivot.style.PivotStyle;
import com.mirafen.pivot.style.PivotStyleSetBase;

/**
 * Conditional style rules of a built-in pivot table style; rules are registered in priority order.
 */
public class PivotSubtotalStyles extends PivotStyleSetBase {

    public PivotSubtotalStyles(PivotContext context) {
        // Uses HEADER mode with a false second flag; the column preset passes BODY and true.
        super(context, true, false, PivotStyleSetBase.Mode.HEADER);
        addBaseRule();
        addHeaderRule();
        // addBlockRule and addLinkRule are registered third and fourth, ahead of the level rules,
        // although they are declared further down. Moving methods in the source changes nothing,
        // but moving these calls changes their precedence.
        addBlockRule();
        addLinkRule();
        addTopRule();
        addMidRule();
        addSideRule();
        addEdgeRule();
        addInnerRule();
        addOuterRule();
        addLeadRule();
        addTailRule();
        addLineRule();
        addGroupRule();
        addSpanRule();
        addCellRule();
        addFlagRule();
        addRowRule();
        addColRule();
        addSlotRule();
        addPairRule();
        addTripleRule();
        addQuadRule();
        addWideRule();
        addNarrowRule();
        addFillRule();
        addFormatRule();
        addDateRule();
    }

    /**
     * DATA, DEFAULT, LOCKED style, used by the flag, quad and fill rules.
     */
    private PivotStyle innerStyle(PivotStyleSetBase.Part part) {
        return makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.DEFAULT, PivotStyleSetBase.Kind.LOCKED, part);
    }

    /**
     * ROW, OUTER, NORMAL style, used by the slot and triple rules.
     */
    private PivotStyle outerStyle(PivotStyleSetBase.Part part) {
        return makeLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.OUTER, PivotStyleSetBase.Kind.NORMAL, part);
    }

    /**
     * DATA, STANDARD, NOTE style. Every rule from addBaseRule through addTailRule targets it, as
     * do the line and group rules.
     */
    private PivotStyle detailStyle(PivotStyleSetBase.Part part) {
        return makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.NOTE, part);
    }

    /**
     * ROW, UNDER, NORMAL style. addNarrowRule and addDateRule pass these same arguments to
     * makeLinkedStyle inline rather than calling this helper.
     */
    private PivotStyle dataStyle(PivotStyleSetBase.Part part) {
        return makeLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.UNDER, PivotStyleSetBase.Kind.NORMAL, part);
    }

    private void addBaseRule() {
        CellCondition condition = CellCondition.createSelection(sourceRange(), false);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.WHOLE));
        addCondition(condition);
    }

    private void addHeaderRule() {
        // Selection with flag true on the HEADER part, with end row and end column set to 0.
        // addBaseRule instead passes false and sets neither.
        CellCondition condition = CellCondition.createSelection(sourceRange(), true);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.HEADER));
        condition.setEndRow(0);
        condition.setEndCol(0);
        addCondition(condition);
    }

    private void addTopRule() {
        // Level rule with (1, 15) on the WHOLE part; the mid rule's (1, 1) and the side rule's (2,
        // 15) both take the HEADER part instead.
        CellCondition condition = CellCondition.createLevel(sourceRange(), (short) 1, 15);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.WHOLE));
        addCondition(condition);
    }

    private void addMidRule() {
        CellCondition condition = CellCondition.createLevel(sourceRange(), (short) 1, 1);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.HEADER));
        addCondition(condition);
    }

    private void addSideRule() {
        CellCondition condition = CellCondition.createLevel(sourceRange(), (short) 2, 15);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.HEADER));
        addCondition(condition);
    }

    private void addEdgeRule() {
        CellCondition condition = CellCondition.createSpan(sourceRange(), false);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.WHOLE));
        addCondition(condition);
    }

    private void addInnerRule() {
        PivotStyle target = detailStyle(PivotStyleSetBase.Part.HEADER);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        // Starts open with all createFull flags false, whereas the starts-open rules of the column
        // and row presets pass the middle flag true. addOuterRule is the hidden, disabled twin
        // using the WHOLE part.
        condition.setStartsOpen(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addOuterRule() {
        PivotStyle target = detailStyle(PivotStyleSetBase.Part.WHOLE);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setHidden(true);
        condition.setEnabled(false);
        condition.setStartsOpen(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addLeadRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        // Enabled ends-open rule on the WHOLE part.
        condition.setEndsOpen(true);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.WHOLE));
        addCondition(condition);
    }

    private void addTailRule() {
        // Level-only rule for level 2 on the TOTAL part. addBlockRule, registered much earlier,
        // builds the same condition hidden and disabled with highlightStyle().
        CellCondition condition = CellCondition.createLevelOnly(sourceRange(), (short) 2);
        condition.setEnabled(true);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.TOTAL));
        addCondition(condition);
    }

    private void addBlockRule() {
        CellCondition condition = CellCondition.createLevelOnly(sourceRange(), (short) 2);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(highlightStyle());
        addCondition(condition);
    }

    private void addLineRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(detailStyle(PivotStyleSetBase.Part.WHOLE));
        // Filter 2, 15, 15, 8191; addLinkRule shares it hidden and disabled with totalStyle(), and
        // is registered well before this rule.
        condition.addFilter(new PivotFieldRangeFilter((short) 2, 15, 15, 8191));
        addCondition(condition);
    }

    private void addLinkRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(totalStyle());
        condition.addFilter(new PivotFieldRangeFilter((short) 2, 15, 15, 8191));
        addCondition(condition);
    }

    private void addGroupRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);        condition.setTarget(detailStyle(PivotStyleSetBase.Part.TOTAL));
        // Filter 2, 8, 15, 1 on the TOTAL part.
        condition.addFilter(new PivotFieldRangeFilter((short) 2, 8, 15, 1));
        addCondition(condition);
    }

    private void addSpanRule() {
        // Same grandTotalStyle() call and filter 1, 15, 15, 24575 as addCellRule, which differs
        // only by adding the locked flag.
        PivotStyle target = grandTotalStyle();
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 15, 15, 24575));
        addCondition(condition);
    }

    private void addCellRule() {
        PivotStyle target = grandTotalStyle();
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 15, 15, 24575));
        addCondition(condition);
    }

    private void addFlagRule() {
        // First createFull flag true, with end row and end column 0, locked, and second filter
        // argument 1. addRowRule repeats this shape with 2 and a scoped ROW style carrying a
        // medium side border.
        CellCondition condition = CellCondition.createFull(sourceRange(), true, false, false);
        condition.setEnabled(true);
        condition.setTarget(innerStyle(PivotStyleSetBase.Part.HEADER));
        condition.setLocked(true);
        condition.setEndRow(0);
        condition.setEndCol(0);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 1));
        addCondition(condition);
    }

    private void addRowRule() {
        PivotStyle target = scopedLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Part.HEADER);
        applyBorder(target, PivotStyleSetBase.Edge.SIDE, PivotStyleSetBase.Line.MEDIUM);
        CellCondition condition = CellCondition.createFull(sourceRange(), true, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.setEndRow(0);
        condition.setEndCol(0);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 1));
        addCondition(condition);
    }

    private void addColRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        // Filters ending in 1 continue with second argument 4 here and 8 in addSlotRule.
        // addPairRule and addTripleRule are the hidden, disabled WHOLE-part twins of these two, in
        // that order.
        condition.setTarget(dataStyle(PivotStyleSetBase.Part.HEADER));
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 1));
        addCondition(condition);
    }

    private void addSlotRule() {
        PivotStyle target = outerStyle(PivotStyleSetBase.Part.HEADER);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 8, 15, 1));
        addCondition(condition);
    }

    private void addPairRule() {
        PivotStyle target = dataStyle(PivotStyleSetBase.Part.WHOLE);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 1));
        addCondition(condition);
    }

    private void addTripleRule() {
        PivotStyle target = outerStyle(PivotStyleSetBase.Part.WHOLE);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        // The lock flag is set to false explicitly, while its partner addSlotRule never calls
        // setLocked.
        condition.setLocked(false);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 8, 15, 1));
        addCondition(condition);
    }

    private void addQuadRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(innerStyle(PivotStyleSetBase.Part.HEADER));
        // Filters ending in 8190 start here with second argument 1 on the inner HEADER style;
        // addFillRule is its hidden, disabled WHOLE-part twin.
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    private void addWideRule() {
        PivotStyle target = scopedLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Part.HEADER);
        // Turns wrap and shading on and italic, underline and indent off, then passes ten format
        // values and two false flags. addFormatRule applies exactly these settings to
        // sourceStyle() for its hidden twin.
        target.setWrap(true);
        target.setItalic(false);
        target.setUnderline(false);
        target.setShaded(true);
        target.setIndent(false);
        // These values differ from addNarrowRule's only in the second position (0 here, 1 there)
        // and the seventh (1 here, 0x3E there).
        target.getFormat().setFormat(0x0, 0x0, 0x0, 0x5, 0x0, 0x1, 0x1, 0x1, 0x3E, 0x1, false, false);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 8190));
        addCondition(condition);
    }

    private void addNarrowRule() {
        // Built inline with the arguments dataStyle(HEADER) would use. Italic is on here, unlike
        // addWideRule, and the filter's second argument is 4 instead of 2.
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.UNDER, PivotStyleSetBase.Kind.NORMAL, PivotStyleSetBase.Part.HEADER);
        target.setWrap(true);
        target.setItalic(true);
        target.setUnderline(false);
        target.setShaded(true);
        target.setIndent(false);
        target.getFormat().setFormat(0x0, 0x1, 0x0, 0x5, 0x0, 0x1, 0x3E, 0x1, 0x3E, 0x1, false, false);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 8190));
        addCondition(condition);
    }

    private void addFillRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(innerStyle(PivotStyleSetBase.Part.WHOLE));
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    private void addFormatRule() {
        PivotStyle target = sourceStyle();
        target.setWrap(true);
        target.setItalic(false);
        target.setUnderline(false);
        target.setShaded(true);
        target.setIndent(false);
        // Same format values as addWideRule; only the style source and the hidden, disabled state
        // differ.
        target.getFormat().setFormat(0x0, 0x0, 0x0, 0x5, 0x0, 0x1, 0x1, 0x1, 0x3E, 0x1, false, false);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 8190));
        addCondition(condition);
    }

    private void addDateRule() {
        // Hidden, disabled WHOLE-part twin of addNarrowRule, with identical style settings and
        // filter.
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.UNDER, PivotStyleSetBase.Kind.NORMAL, PivotStyleSetBase.Part.WHOLE);
        target.setWrap(true);
        target.setItalic(true);
        target.setUnderline(false);
        target.setShaded(true);
        target.setIndent(false);
        target.getFormat().setFormat(0x0, 0x1, 0x0, 0x5, 0x0, 0x1, 0x3E, 0x1, 0x3E, 0x1, false, false);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 8190));
        addCondition(condition);
    }

}
