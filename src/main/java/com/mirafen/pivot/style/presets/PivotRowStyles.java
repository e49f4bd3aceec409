/*
 * Registers the conditional rules of a pivot body style preset with the same build-and-register
 * pattern as the column preset. Each private method picks a target style and may add a border,
 * then builds a CellCondition over sourceRange(), sets its flags and filter, and passes it to
 * addCondition. Four helpers wrap the base-class factories with a fixed scope, axis and kind, so a
 * rule only chooses the part. One style, defaultStyle, is built once and reused by two rules. The
 * constructor's call sequence, not declaration order, fixes each rule's position;
 * addCurrencyWrapRule, for instance, is declared early but registered last.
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
public class PivotRowStyles extends PivotStyleSetBase {

    /**
     * Built once from headerStyle(HEADER) and given as the target of both the indent and merge
     * rules, so both conditions receive the same reference.
     */
    private final PivotStyle defaultStyle;

    public PivotRowStyles(PivotContext context) {
        // The second base flag is false here, where the column preset passes true; the mode stays
        // BODY.
        super(context, true, false, PivotStyleSetBase.Mode.BODY);
        // Must stay ahead of the add calls. addIndentRule and addMergeRule read this final field,
        // and if they ran before this assignment they would pass null as their target.
        defaultStyle = headerStyle(PivotStyleSetBase.Part.HEADER);
        addBaseRules();
        addWrapRule();
        addIndentRule();
        addFrameRule();
        addOutlineRule();
        addMergeRule();
        addCellRule();
        addHighlightRule();
        addSubtotalRule();
        addLabelRule();
        addCurrencyRule();
        addFirstRule();
        addSecondRule();
        addHeaderRule();
        addTotalRule();
        addDataRule();
        addCountRule();
        addNoteRule();
        addShadeRule();
        addShadeBoldRule();
        addFormatRule();
        addDateRule();
        addTextRule();
        addAlignRule();
        addPercentRule();
        addRatioRule();
        addLockedRule();
        addHiddenRule();
        addTotalFormatRule();
        addSubtotalFormatRule();
        addSubtotalShadeRule();
        addCurrencyWrapRule();
    }

    /**
     * Calls makeStyle. boldStyle passes the same ROW, ALL, NORMAL arguments to makeLinkedStyle,
     * and the factory is the only difference between the two helpers.
     */
    private PivotStyle plainStyle(PivotStyleSetBase.Part part) {
        return makeStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.ALL, PivotStyleSetBase.Kind.NORMAL, part);
    }

    private PivotStyle boldStyle(PivotStyleSetBase.Part part) {
        return makeLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.ALL, PivotStyleSetBase.Kind.NORMAL, part);
    }

    /**
     * DATA, LEFT, LINKED style. It supplies defaultStyle and the targets of the wrap, outline,
     * cell, highlight, first, subtotal, currency and data rules.
     */
    private PivotStyle headerStyle(PivotStyleSetBase.Part part) {
        return makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.LEFT, PivotStyleSetBase.Kind.LINKED, part);
    }

    /**
     * DATA, DEFAULT, KEYED style, used by the header, total, shade, ratio and total-format rules.
     */
    private PivotStyle labelStyle(PivotStyleSetBase.Part part) {
        return makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.DEFAULT, PivotStyleSetBase.Kind.KEYED, part);
    }

    private void addBaseRules() {
        // The only rule here that constructs a PivotStyle directly from the range rather than
        // through a factory. It gets a thick top border on both its outer and inner edge.
        PivotStyle target = new PivotStyle(sourceRange());
        applyOuterBorder(target, PivotStyleSetBase.Edge.TOP, PivotStyleSetBase.Line.THICK);
        applyInnerBorder(target, PivotStyleSetBase.Edge.TOP, PivotStyleSetBase.Line.THICK);
        // createRange condition; addFrameRule repeats this shape, hidden and disabled, with
        // totalStyle() as its target.
        CellCondition condition = CellCondition.createRange(sourceRange());
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addWrapRule() {
        CellCondition condition = CellCondition.createSelection(sourceRange(), false);
        condition.setTarget( headerStyle(PivotStyleSetBase.Part.WHOLE));
        addCondition(condition);
    }

    private void addIndentRule() {
        // Selection with flag true; end row, end column and start row are then set to 0. The start
        // column is not touched, so it keeps whatever createSelection gave it.
        CellCondition condition = CellCondition.createSelection(sourceRange(), true);
        condition.setEndRow(0);
        condition.setEndCol(0);
        condition.setStartRow(0);
        condition.setTarget(defaultStyle);
        addCondition(condition);
    }

    private void addFrameRule() {
        CellCondition condition = CellCondition.createRange(sourceRange());
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(totalStyle());
        addCondition(condition);
    }

    private void addOutlineRule() {
        // createLevel takes (1, 15) here, (1, 1) in addMergeRule and (2, 15) in addCellRule; of
        // the three, only the (1, 1) rule uses defaultStyle.
        CellCondition condition = CellCondition.createLevel(sourceRange(), (short) 1, 15);
        condition.setTarget(headerStyle(PivotStyleSetBase.Part.WHOLE));
        addCondition(condition);
    }

    private void addMergeRule() {
        CellCondition condition= CellCondition.createLevel(sourceRange(), (short) 1, 1);
        condition.setTarget(defaultStyle);
        addCondition(condition);
    }

    private void addCellRule() {
        CellCondition condition = CellCondition.createLevel(sourceRange(), (short) 2, 15);
        condition.setTarget(headerStyle(PivotStyleSetBase.Part.WHOLE));
        addCondition(condition);
    }

    private void addHighlightRule() {
        // Span condition with flag false, again on the WHOLE header style.
        CellCondition condition = CellCondition.createSpan(sourceRange(), false);
        condition.setTarget(headerStyle(PivotStyleSetBase.Part.WHOLE));
        addCondition(condition);
    }

    private void addFirstRule() {
        PivotStyle target = headerStyle(PivotStyleSetBase.Part.TOTAL);
        // Level-only rule for level 2 with the TOTAL header style. addSecondRule registers the
        // same condition straight after it, disabled and hidden, with scopedStyle(ROW, LABEL) as
        // target.
        CellCondition condition = CellCondition.createLevelOnly(sourceRange(), (short) 2);
        condition.setEnabled(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addSecondRule() {
        PivotStyle target= scopedStyle( PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Part.LABEL);
        CellCondition condition = CellCondition.createLevelOnly(sourceRange(), (short) 2);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addHeaderRule() {
        PivotStyle target= labelStyle( PivotStyleSetBase.Part.HEADER);
        // Thin side border on the keyed HEADER style; the condition passes only the middle
        // createFull flag true and starts open. addTotalRule mirrors it with the LABEL part,
        // hidden and disabled.
        applyBorder(target, PivotStyleSetBase.Edge.SIDE, PivotStyleSetBase.Line.THIN);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, true, false);
        condition.setEnabled(true);
        condition.setStartsOpen(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addTotalRule() {
        PivotStyle target = labelStyle(PivotStyleSetBase.Part.LABEL);
        applyBorder(target, PivotStyleSetBase.Edge.SIDE, PivotStyleSetBase.Line.THIN);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, true, false);
        condition.setHidden(true);
        condition.setEnabled(false);
        condition.setStartsOpen(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addSubtotalRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        // Ends-open with all createFull flags false; addLabelRule is its hidden, disabled twin
        // targeting totalStyle().
        condition.setEndsOpen(true);
        condition.setTarget(headerStyle(PivotStyleSetBase.Part.LABEL));
        addCondition(condition);
    }

    private void addLabelRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setEndsOpen(true);
        condition.setTarget(totalStyle());
        addCondition(condition);
    }

    private void addCurrencyRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(headerStyle(PivotStyleSetBase.Part.LABEL));
        // Filter 2, 15, 15, 8191 with the LABEL header style. addCurrencyWrapRule uses the same
        // filter, hidden and disabled, with totalStyle(), but it is registered at the very end of
        // the constructor instead of next to this rule.
        condition.addFilter(new PivotFieldRangeFilter((short) 2, 15, 15, 8191));
        addCondition(condition);
    }

    private void addCurrencyWrapRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(totalStyle());
        condition.addFilter(new PivotFieldRangeFilter((short) 2, 15, 15, 8191));
        addCondition(condition);
    }

    private void addDataRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(headerStyle(PivotStyleSetBase.Part.TOTAL));
        // Filter 2, 8, 15, 1 with the TOTAL header style.
        condition.addFilter(new PivotFieldRangeFilter((short) 2, 8, 15, 1));
        addCondition(condition);
    }

    private void addCountRule() {
        // Uses grandTotalStyle() with filter 1, 15, 15, 24575. addNoteRule registers this same
        // condition again and differs only by also being locked.
        PivotStyle target = grandTotalStyle();
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 15, 15, 24575));
        addCondition(condition);
    }

    private void addNoteRule() {
        PivotStyle target = grandTotalStyle();
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setLocked(true);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 15, 15, 24575));
        addCondition(condition);
    }

    private void addShadeRule() {
        // First createFull flag true, with end row and end column cleared to 0, locked, and
        // filtered on 1, 1, 15, 1. The next three rules use 2, 4 and 8 as the filter's second
        // argument, and only the last of them is not locked.
        CellCondition condition = CellCondition.createFull(sourceRange(), true, false, false);
        condition.setEnabled(true);
        condition.setTarget(labelStyle(PivotStyleSetBase.Part.HEADER));
        condition.setLocked(true);
        condition.setEndRow(0);
        condition.setEndCol(0);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 1));
        addCondition(condition);
    }

    private void addShadeBoldRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        // Targets dateStyle() with second filter argument 2; addLockedRule uses the same target
        // with a last filter argument of 8190 instead of 1.
        condition.setTarget(dateStyle());
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 1));
        addCondition(condition);
    }

    private void addFormatRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        // Linked ROW, ALL, NORMAL style for the HEADER part, filtered on a second argument of 4.
        condition.setTarget(boldStyle(PivotStyleSetBase.Part.HEADER));
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 1));
        addCondition(condition);
    }

    private void addDateRule() {
        // makeStyle-based HEADER style, left unlocked, filtered on 8. addPercentRule is its
        // hidden, disabled counterpart using the LABEL part.
        PivotStyle target = plainStyle(PivotStyleSetBase.Part.HEADER);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 8, 15, 1));
        addCondition(condition);
    }

    private void addTextRule() {
        // Hidden, disabled and locked; shares addShadeBoldRule's filter but targets
        // subtotalStyle() instead of dateStyle().
        PivotStyle target = subtotalStyle();
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 1));
        addCondition(condition);
    }

    private void addAlignRule() {
        // Hidden, disabled counterpart of addFormatRule, using the LABEL part of the same linked
        // style.
        PivotStyle target = boldStyle(PivotStyleSetBase.Part.LABEL);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 1));
        addCondition(condition);
    }

    private void addPercentRule() {
        PivotStyle target= plainStyle(PivotStyleSetBase.Part.LABEL);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 8, 15, 1));
        addCondition(condition);
    }

    private void addRatioRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(labelStyle(PivotStyleSetBase.Part.HEADER));
        // Filters ending in 8190 begin here. The ratio, locked and hidden rules are enabled with
        // second arguments 1, 2 and 4. The total-format, subtotal-format and subtotal-shade rules
        // registered after them are hidden, disabled twins of these three, in the same order.
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    private void addLockedRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(dateStyle());
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 8190));
        addCondition(condition);
    }

    private void addHiddenRule() {
        PivotStyle target = boldStyle(PivotStyleSetBase.Part.HEADER);
        // Thick top border, and createFull with the middle flag true; its twin
        // addSubtotalShadeRule does the same, while the ratio, locked and two format rules pass
        // all flags false.
        applyBorder(target, PivotStyleSetBase.Edge.TOP, PivotStyleSetBase.Line.THICK);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, true, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 8190));
        addCondition(condition);
    }

    private void addTotalFormatRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(labelStyle(PivotStyleSetBase.Part.LABEL));
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    private void addSubtotalFormatRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(subtotalStyle());
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 8190));
        addCondition(condition);
    }

    private void addSubtotalShadeRule() {
        PivotStyle target = boldStyle(PivotStyleSetBase.Part.LABEL);
        // LABEL-part version of addHiddenRule's thick-bordered style, registered hidden and
        // disabled.
        applyBorder(target, PivotStyleSetBase.Edge.TOP, PivotStyleSetBase.Line.THICK);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, true, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 8190));
        addCondition(condition);
    }

}
