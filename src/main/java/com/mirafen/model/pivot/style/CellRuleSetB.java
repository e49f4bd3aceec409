/*
 * Registers a second fixed list of pivot cell styling conditions through the same BaseRuleSet
 * steps: each private helper builds or fetches a RuleSpec, adds optional line entries, creates a
 * CellCondition for ownerCell(), sets flags and an optional RuleFormat, and calls addCondition.
 * The constructor passes Kind.STANDARD to the base class and runs every helper once, in an order
 * that becomes the registration order. Every line entry added here uses LineColor.TEXT.
 */
package com.mirafen.model.pivot.style;

import com.mirafen.model.pivot.BaseRuleSet;
import com.mirafen.pivot.CellCondition;
import com.mirafen.model.pivot.PivotSheet;
import com.mirafen.model.pivot.RuleFormat;
import com.mirafen.model.pivot.RuleSpec;
import com.mirafen.textlayout.LayoutDefaults;

public class CellRuleSetB extends BaseRuleSet {

    /**
     * addRule18 to addRule22, whose formats begin with (short) 1, run right after addRule8;
     * addRule10 to addRule17 follow, and addRule9, the span condition, runs last. Reordering these
     * calls reorders the registered conditions.
     */
    public CellRuleSetB(PivotSheet owner) {
        super(owner, Kind.STANDARD);
        addRule1();
        addRule2();
        addRule3();
        addRule4();
        addRule5();
        addRule6();
        addRule7();
        addRule8();
        addRule18();
        addRule19();
        addRule20();
        addRule21();
        addRule22();
        addRule10();
        addRule11();
        addRule12();
        addRule13();
        addRule14();
        addRule15();
        addRule16();
        addRule17();
        addRule9();
    }

    /**
     * Range condition from createRange(ownerCell(), false) with outerRule() as its spec and no
     * enabled flag, line entries or format.
     */
    private void addRule1() {
        CellCondition condition =
        CellCondition.createRange(ownerCell(), false);
        condition.setSpec(outerRule());
        addCondition(condition);
    }

    /**
     * Level condition for (short) 1 and 15 with NONE second and fourth lines on a LIGHT, PLAIN
     * spec from newRuleFor.
     */
    private void addRule2() {
        RuleSpec spec = newRuleFor(Tone.LIGHT, FillMode.PLAIN);
        addSecond(spec, LineStyle.NONE, LineColor.TEXT);
        addFourth(spec, LineStyle.NONE, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createLevel(ownerCell(), (short) 1, 15);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Level counterpart for (short) 2, starting from plainRule() and adding NONE first and second
     * lines.
     */
    private void addRule3() {
        RuleSpec spec = plainRule();
        addFirst(spec, LineStyle.NONE, LineColor.TEXT);
        addSecond(spec, LineStyle.NONE, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createLevel(ownerCell(), (short) 2, 15);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Starts-open pair with addRule5: both use the same LIGHT, FAINT, FULL-blend SOLID spec
     * without line entries and differ only in setEnabled; unlike the other disabled helpers,
     * addRule5 never calls setHidden(true).
     */
    private void addRule4() {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.FAINT, Blend.FULL, FillMode.SOLID);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setStartsOpen(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    private void addRule5() {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.FAINT, Blend.FULL, FillMode.SOLID);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setStartsOpen(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Ends-open condition with MEDIUM second and fourth lines; addRule8 repeats those lines on a
     * newRule spec as the disabled, hidden version, while this one builds its spec with
     * newRuleFor.
     */
    private void addRule6() {
        RuleSpec spec = newRuleFor(Tone.LIGHT, FillMode.PLAIN);
        addSecond(spec, LineStyle.MEDIUM, LineColor.TEXT);
        addFourth(spec, LineStyle.MEDIUM, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Ends-open condition from createFull(true, false, false) with start row and column pinned to
     * 0 and a default-layout spec without line entries.
     */
    private void addRule7() {
        RuleSpec spec = newRuleWithDefaults(Tone.LIGHT, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), true, false, false);
        condition.setEnabled(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        condition.setStartRow(0);
        condition.setStartCol(0);
        addCondition(condition);
    }

    private void addRule8() {
        RuleSpec spec = newRule(Tone.LIGHT, FillMode.PLAIN);
        addSecond(spec, LineStyle.MEDIUM, LineColor.TEXT);
        addFourth(spec, LineStyle.MEDIUM, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Span condition from createSpan(ownerCell(), false) on a plainRule() spec with NONE lines in
     * the first, second, fourth and fifth positions; the constructor runs it last.
     */
    private void addRule9() {
        RuleSpec spec = plainRule();
        addFirst(spec, LineStyle.NONE, LineColor.TEXT);
        addSecond(spec, LineStyle.NONE, LineColor.TEXT);
        addFourth(spec, LineStyle.NONE, LineColor.TEXT);
        addFifth(spec, LineStyle.NONE, LineColor.TEXT);
        CellCondition condition = CellCondition.createSpan(ownerCell(), false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * createLevelOnly with (short) 2 and a single thin second line; addRule11 pairs the same spec
     * shape with format (short) 2, 0, 15, 1.
     */
    private void addRule10() {
        RuleSpec spec = newRuleWithDefaults(Tone.LIGHT, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        addSecond(spec, LineStyle.THIN, LineColor.TEXT);
        CellCondition condition = CellCondition.createLevelOnly(ownerCell(),
                (short) 2);
        condition.setEnabled(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    private void addRule11() {
        RuleSpec spec = newRuleWithDefaults(Tone.LIGHT, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        addSecond(spec, LineStyle.THIN, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 0, 15, 1));
        addCondition(condition);
    }

    /**
     * createFull(true, false, false) with zero row and column offsets and format (short) 2, 1, 15,
     * 1; addRule13 uses the same factory flags but sets start row and column instead and ends its
     * format in 8190.
     */
    private void addRule12() {
        RuleSpec spec =
        newFullRuleWithDefaults(Tone.DARK, Tint.FAINT, Blend.FULL, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        addSecond(spec, LineStyle.MEDIUM, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), true, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setRowOffset(0);
        condition.setColOffset(0);
        condition.setFormat(new RuleFormat((short) 2, 1, 15, 1));
        addCondition(condition);
    }

    private void addRule13() {
        RuleSpec spec = newRuleWithDefaults(Tone.LIGHT, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        addSecond(spec, LineStyle.MEDIUM, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), true, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setStartRow(0);
        condition.setStartCol(0);
        condition.setFormat(new RuleFormat((short) 2, 1, 15, 8190));
        addCondition(condition);
    }

    /**
     * Enabled outerRule() condition for format (short) 2, 6, 15, 1; addRule15 is identical except
     * for 8190 as the last value, and neither has a hidden counterpart.
     */
    private void addRule14() {
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(outerRule());
        condition.setFormat(new RuleFormat((short) 2, 6, 15, 1));
        addCondition(condition);
    }

    private void addRule15() {
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(outerRule());
        condition.setFormat(new RuleFormat((short) 2, 6, 15, 8190));
        addCondition(condition);
    }

    /**
     * EMPHASIS fill with a thin second line and a format ending in 8191; addRule17 has the same
     * second value 8 but ends in 1 and uses innerRule().
     */
    private void addRule16() {
        RuleSpec spec = newRuleFor(Tone.LIGHT, FillMode.EMPHASIS);
        addSecond(spec, LineStyle.THIN, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 8, 15, 8191));
        addCondition(condition);
    }

    private void addRule17() {
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(innerRule());
        condition.setFormat(new RuleFormat((short) 2, 8, 15, 1));
        addCondition(condition);
    }

    /**
     * The only condition in the (short) 1 group whose format ends in 1 and whose start row and
     * column are pinned to 0; it uses plainRule() unchanged.
     */
    private void addRule18() {
        RuleSpec spec = plainRule();
        CellCondition condition =
        CellCondition.createFull(ownerCell(), true, true, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setStartRow(0);
        condition.setStartCol(0);
        condition.setFormat(new RuleFormat((short) 1, 1, 15, 1));
        addCondition(condition);
    }

    /**
     * Enabled half of a pair with addRule20 on a PALE, PARTIAL-blend spec; this one adds a NONE
     * fifth line, while addRule20 adds a NONE second line and also disables and hides its
     * condition.
     */
    private void addRule19() {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.PALE, Blend.PARTIAL, FillMode.SOLID);
        addFifth(spec, LineStyle.NONE, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    private void addRule20() {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.PALE, Blend.PARTIAL, FillMode.SOLID);
        addSecond(spec, LineStyle.NONE, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    /**
     * Enabled outerRule() condition for (short) 1, 2, 15, 8190; addRule22 is the disabled, hidden
     * copy with the same format.
     */
    private void addRule21() {
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(outerRule());
        condition.setFormat(new RuleFormat((short) 1, 2, 15, 8190));
        addCondition(condition);
    }

    private void addRule22() {
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(outerRule());
        condition.setFormat(new RuleFormat((short) 1, 2, 15, 8190));
        addCondition(condition);
    }

}
