/*
 * Builds the conditional cell rules of a pivot table body style and hands each one to the base
 * class through addCondition, one rule per private add method. Each method follows the same
 * pattern. It gets a target style from a base-class factory such as makeLinkedStyle, sourceStyle
 * or accentStyle, and may add a thin border. It then builds a CellCondition over sourceRange(),
 * sets its flags and an optional field-range filter, and registers it. The class declares no
 * fields; each rule is registered as soon as it is built, so the constructor's call sequence alone
 * fixes the order in which the rules are added.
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
public class PivotColumnStyles extends PivotStyleSetBase {

    /**
     * Passes true, true and BODY to the base constructor; the row preset passes false as the
     * second flag and the subtotal preset also switches to HEADER. The base must be set up before
     * any add call runs, because every rule reads sourceRange() and registers through
     * addCondition. Moving a call here changes that rule's position among the rest, so reorder
     * only when a change in precedence is intended.
     */
    public PivotColumnStyles(PivotContext context) {
        super(context, true, true, PivotStyleSetBase.Mode.BODY);
        addWholeRule();
        addBoldRule();
        addItalicRule();
        addPlainRule();
        addCellRule();
        addHighlightRule();
        addFrameRule();
        addUnderlineRule();
        addMergeRule();
        addSpanRule();
        addSubtotalRule();
        addLabelRule();
        addDataRule();
        addTotalRule();
        addNoteRule();
        addFormatRule();
        addDateRule();
        addTextRule();
    }

    /**
     * Used by the whole, plain, frame and merge rules. It calls makeLinkedStyle with DATA,
     * STANDARD, LINKED and WHOLE on every use, so each of those rules gets the result of its own
     * call.
     */
    private PivotStyle linkedStyle() {
        return makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.LINKED, PivotStyleSetBase.Part.WHOLE);
    }

    private void addWholeRule() {
        // Selection condition over the whole source range with the flag false; it is registered
        // first and carries the unbordered linked style.
        CellCondition condition = CellCondition.createSelection(sourceRange(), false);
        condition.setTarget(linkedStyle());
        addCondition(condition);
    }

    private void addBoldRule() {
        // Same factory arguments as linkedStyle(), called inline so the thin side border goes onto
        // this rule's own style.
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.LINKED, PivotStyleSetBase.Part.WHOLE);
        applyBorder(target, PivotStyleSetBase.Edge.SIDE, PivotStyleSetBase.Line.THIN);
        // Level condition with arguments 1 and 15; addItalicRule is identical apart from passing 2
        // as the level.
        CellCondition condition = CellCondition.createLevel(sourceRange(), (short) 1, 15);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addItalicRule() {
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.LINKED, PivotStyleSetBase.Part.WHOLE);
        applyBorder(target, PivotStyleSetBase.Edge.SIDE, PivotStyleSetBase.Line.THIN);
        CellCondition condition = CellCondition.createLevel(sourceRange(), (short) 2, 15);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addPlainRule() {
        // Span condition with flag false, given the same unbordered linked style as the whole
        // rule.
        CellCondition condition = CellCondition.createSpan(sourceRange(), false);
        condition.setTarget(linkedStyle());
        addCondition(condition);
    }

    private void addUnderlineRule() {
        // Unlike the two level rules, this one uses the TOTAL part and createLevelOnly with level
        // 2, and sets enabled explicitly. The constructor registers it after the frame rule, not
        // next to them.
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.LINKED, PivotStyleSetBase.Part.TOTAL);
        applyBorder(target, PivotStyleSetBase.Edge.SIDE, PivotStyleSetBase.Line.THIN);
        CellCondition condition = CellCondition.createLevelOnly(sourceRange(), (short) 2);
        condition.setEnabled(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addCellRule() {
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.UNIT, PivotStyleSetBase.Part.HEADER);
        // Only the middle createFull flag is true, and starts-open is set. addHighlightRule builds
        // an identical condition and target but hidden and disabled, so of the two only this one
        // is enabled.
        CellCondition condition = CellCondition.createFull(sourceRange(), false, true, false);
        condition.setEnabled(true);
        condition.setStartsOpen(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addHighlightRule() {
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.UNIT, PivotStyleSetBase.Part.HEADER);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, true, false);
        // Hidden and disabled; otherwise the same as the cell rule registered just before it.
        condition.setHidden(true);
        condition.setEnabled(false);
        condition.setStartsOpen(true);
        condition.setTarget(target);
        addCondition(condition);
    }

    private void addFrameRule() {
        // All three createFull flags are false and ends-open is set, in contrast to the
        // starts-open cell and highlight rules.
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setEndsOpen(true);
        condition.setTarget(linkedStyle());
        addCondition(condition);
    }

    private void addMergeRule() {
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(linkedStyle());
        // Filter arguments are 2, 15, 15 and 8191. The span rule keeps the first and third,
        // changes the second to 8 and the last to 1, and moves the target to the TOTAL part.
        condition.addFilter(new PivotFieldRangeFilter((short) 2, 15, 15, 8191));
        addCondition(condition);
    }

    private void addSpanRule() {
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.DATA, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.LINKED, PivotStyleSetBase.Part.TOTAL);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.addFilter(new PivotFieldRangeFilter((short) 2, 8, 15, 1));
        addCondition(condition);
    }

    private void addSubtotalRule() {
        // Takes accentStyle() with a thin top border. Every rule from here to the end of the
        // constructor is locked and filtered with first argument 1 and second argument 1, 2 or 4.
        PivotStyle target = accentStyle();
        applyBorder(target, PivotStyleSetBase.Edge.TOP, PivotStyleSetBase.Line.THIN);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 1));
        addCondition(condition);
    }

    private void addLabelRule() {
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.UNIT, PivotStyleSetBase.Part.WHOLE);
        // First createFull flag true, with end row and end column both set to 0. addNoteRule
        // builds the same shape with a ROW, CORNER, GROUPED style and a filter second argument of
        // 4 instead of 1.
        CellCondition condition = CellCondition.createFull(sourceRange(), true, false, false);
        condition.setEnabled(true);
        condition.setEndRow(0);
        condition.setEndCol(0);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 1));
        addCondition(condition);
    }

    private void addDataRule() {
        // Uses sourceStyle() unchanged; addDateRule repeats this filter with the rule hidden and
        // disabled.
        PivotStyle target = sourceStyle();
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 1));
        addCondition(condition);
    }

    private void addTotalRule() {
        PivotStyle target = sourceStyle();
        // Same source style call as the data rule, but with a thin top border added and a filter
        // second argument of 4 rather than 2.
        applyBorder(target, PivotStyleSetBase.Edge.TOP, PivotStyleSetBase.Line.THIN);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(true);
        condition.setTarget(target);        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 1));
        addCondition(condition);
    }

    private void addNoteRule() {
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.CORNER, PivotStyleSetBase.Kind.GROUPED, PivotStyleSetBase.Part.WHOLE);
        CellCondition condition = CellCondition.createFull(sourceRange(), true, false, false);
        condition.setEnabled(true);
        condition.setEndRow(0);
        condition.setEndCol(0);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 1));
        addCondition(condition);
    }

    private void addFormatRule() {
        PivotStyle target = makeLinkedStyle(PivotStyleSetBase.Scope.ROW, PivotStyleSetBase.Axis.STANDARD, PivotStyleSetBase.Kind.UNIT, PivotStyleSetBase.Part.WHOLE);
        applyBorder(target, PivotStyleSetBase.Edge.TOP, PivotStyleSetBase.Line.THIN);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        // Hidden, disabled rule sharing addSubtotalRule's filter; its target is a ROW, STANDARD,
        // UNIT style with a thin top border instead of accentStyle().
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 1, 15, 1));
        addCondition(condition);
    }

    private void addDateRule() {
        PivotStyle target = sourceStyle();
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        // Hidden, disabled copy of addDataRule with the same target call and filter.
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 2, 15, 1));
        addCondition(condition);
    }

    private void addTextRule() {
        // Uses scopeStyle(ROW) with a thin top border. The rule is hidden and disabled and uses
        // the same filter as addTotalRule.
        PivotStyle target = scopeStyle(PivotStyleSetBase.Scope.ROW);
        applyBorder(target, PivotStyleSetBase.Edge.TOP, PivotStyleSetBase.Line.THIN);
        CellCondition condition = CellCondition.createFull(sourceRange(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setTarget(target);
        condition.setLocked(true);
        condition.addFilter(new PivotFieldRangeFilter((short) 1, 4, 15, 1));
        addCondition(condition);
    }

}
