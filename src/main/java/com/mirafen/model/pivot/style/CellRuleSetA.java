/*
 * Builds a fixed set of cell styling conditions for a pivot sheet: the constructor passes the
 * owner to the base class with Kind.STANDARD and then runs each private helper once. Every helper
 * follows the same steps: it creates a RuleSpec from a base-class factory, adds up to five line
 * entries with a style and color, creates a CellCondition for ownerCell(), sets flags and an
 * optional RuleFormat, attaches the spec and registers it with addCondition. The helpers share no
 * fields; the only state they touch is what the base class keeps, and the order of the
 * constructor's calls is the order in which conditions are registered.
 */
package com.mirafen.model.pivot.style;

import com.mirafen.model.pivot.BaseRuleSet;
import com.mirafen.pivot.CellCondition;
import com.mirafen.model.pivot.PivotSheet;
import com.mirafen.model.pivot.RuleFormat;
import com.mirafen.model.pivot.RuleSpec;
import com.mirafen.textlayout.LayoutDefaults;

/**
 * Declares no fields of its own; every condition is handed to BaseRuleSet through addCondition, so
 * an instance is fully populated once the constructor returns.
 */
public class CellRuleSetA extends BaseRuleSet {

    /**
     * The helper calls are not in numeric order: 23 to 27 run right after 7, 9 follows them, and
     * 13, 10 and 8 run last. Each helper ends in addCondition, so moving a call changes the
     * registration order; keep this sequence when adding or changing a rule.
     */
    public CellRuleSetA(PivotSheet owner) {
        super(owner, Kind.STANDARD);
        addRule1();
        addRule2();
        addRule3();
        addRule4();
        addRule5();
        addRule6();
        addRule7();
        addRule23();
        addRule24();
        addRule25();
        addRule26();
        addRule27();
        addRule9();
        addRule11();
        addRule12();
        addRule14();
        addRule15();
        addRule16();
        addRule17();
        addRule18();
        addRule19();
        addRule20();
        addRule21();
        addRule22();
        addRule13();
        addRule10();
        addRule8();
    }

    /**
     * Level condition for (short) 1 and 15 with thin accent lines in the first and second
     * positions on a LIGHT, DEEP, PLAIN spec; like addRule2 it sets no enabled flag and no
     * RuleFormat, unlike most helpers below.
     */
    private void addRule1() {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.DEEP, Blend.NONE, FillMode.PLAIN);
        addFirst(spec, LineStyle.THIN, LineColor.ACCENT);
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createLevel(ownerCell(), (short) 1, 15);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Same level factory with (short) 2 instead of 1; the spec is emptyRule() with the first and
     * second entries added as LineStyle.NONE in TEXT color.
     */
    private void addRule2() {
        RuleSpec spec = emptyRule();
        addFirst(spec, LineStyle.NONE, LineColor.TEXT);
        addSecond(spec, LineStyle.NONE, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createLevel(ownerCell(), (short) 2, 15);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * First of a pair with addRule4: both use createFull with all three flags false,
     * setStartsOpen(true) and the same MEDIUM, FAINT, SOLID spec; this one is enabled and has a
     * thick first line plus thin second and third accent lines.
     */
    private void addRule3() {
        RuleSpec spec = newFullRule(Tone.MEDIUM, Tint.FAINT, Blend.NONE, FillMode.SOLID);
        addFirst(spec, LineStyle.THICK, LineColor.ACCENT);
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        addThird(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setStartsOpen(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Disabled, hidden counterpart of addRule3; its spec omits the second line entry and keeps
     * only the thick first and thin third.
     */
    private void addRule4() {
        RuleSpec spec = newFullRule(Tone.MEDIUM, Tint.FAINT, Blend.NONE, FillMode.SOLID);
        addFirst(spec, LineStyle.THICK, LineColor.ACCENT);
        addThird(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setStartsOpen(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Enabled condition marked setEndsOpen(true); addRule7 repeats the same spec (newRule LIGHT,
     * PLAIN with thin second and fourth accent lines) as a disabled, hidden condition.
     */
    private void addRule5() {
        RuleSpec spec = newRule(Tone.LIGHT, FillMode.PLAIN);
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        addFourth(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * The only ends-open helper here built with createFull(true, true, false); it pins start row
     * and column to 0 and gives its DARK default-layout spec thin accent lines in all of the first
     * to fourth positions.
     */
    private void addRule6() {
        RuleSpec spec = newRuleWithDefaults(Tone.DARK, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        addFirst(spec, LineStyle.THIN, LineColor.ACCENT);
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        addThird(spec, LineStyle.THIN, LineColor.ACCENT);
        addFourth(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), true, true, false);
        condition.setEnabled(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        condition.setStartRow(0);
        condition.setStartCol(0);
        addCondition(condition);
    }

    /**
     * Hidden twin of addRule5, registered directly after addRule6 rather than next to addRule5.
     */
    private void addRule7() {
        RuleSpec spec = newRule(Tone.LIGHT, FillMode.PLAIN);
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        addFourth(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Span condition from createSpan(ownerCell(), false) whose emptyRule() spec has NONE accent
     * lines in the first, second, fourth and fifth positions; the constructor registers it last.
     */
    private void addRule8() {
        RuleSpec spec = emptyRule();
        addFirst(spec, LineStyle.NONE, LineColor.ACCENT);
        addSecond(spec, LineStyle.NONE, LineColor.ACCENT);
        addFourth(spec, LineStyle.NONE, LineColor.ACCENT);
        addFifth(spec, LineStyle.NONE, LineColor.ACCENT);
        CellCondition condition = CellCondition.createSpan(ownerCell(), false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Uses createLevelOnly with (short) 2, which takes no second number, unlike createLevel in
     * addRule1 and addRule2; the DARK default-layout spec has thin accent lines in the first,
     * second and fourth positions.
     */
    private void addRule9() {
        RuleSpec spec = newRuleWithDefaults(Tone.DARK, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        addFirst(spec, LineStyle.THIN, LineColor.ACCENT);
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        addFourth(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition = CellCondition.createLevelOnly(ownerCell(),
                (short) 2);
        condition.setEnabled(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

    /**
     * Has the only RuleFormat here whose second value is 0, (short) 2, 0, 15, 1; its one line
     * entry is a thin TEXT-colored second line, and the constructor runs it second to last.
     */
    private void addRule10() {
        RuleSpec spec = newRuleWithDefaults(Tone.DARK, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        addSecond(spec, LineStyle.THIN, LineColor.TEXT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 0, 15, 1));
        addCondition(condition);
    }

    /**
     * Opens the group sharing format (short) 2, 1, 15, 1 with addRule12 and the hidden addRule13;
     * this one adds thin first and second accent lines to a DARK, FAINT spec.
     */
    private void addRule11() {
        RuleSpec spec =
        newFullRuleWithDefaults(Tone.DARK, Tint.FAINT, Blend.NONE, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        addFirst(spec, LineStyle.THIN, LineColor.ACCENT);
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 1, 15, 1));
        addCondition(condition);
    }

    /**
     * createFull(true, false, false) paired with setRowOffset(0) and setColOffset(0), unlike
     * addRule6 and addRule15, which call setStartRow and setStartCol; the STRONG-tint spec gets no
     * line entries.
     */
    private void addRule12() {
        RuleSpec spec =
        newFullRuleWithDefaults(Tone.DARK, Tint.STRONG, Blend.NONE, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), true, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setRowOffset(0);
        condition.setColOffset(0);
        condition.setFormat(new RuleFormat((short) 2, 1, 15, 1));
        addCondition(condition);
    }

    /**
     * Disabled, hidden condition with the same format as addRule11 and addRule12 and a single thin
     * accent second line; the constructor runs it after addRule22 rather than beside them.
     */
    private void addRule13() {
        RuleSpec spec = emptyRule();
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 1, 15, 1));
        addCondition(condition);
    }

    /**
     * Enabled member for format (short) 2, 1, 15, 8190, which differs from addRule11's only in the
     * last value; addRule15 and the hidden addRule16 use the same format.
     */
    private void addRule14() {
        RuleSpec spec = emptyRule();
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 1, 15, 8190));
        addCondition(condition);
    }

    /**
     * Like addRule6, uses createFull(true, true, false) with start row and column 0, but its DARK
     * spec has no line entries and it is not marked ends-open.
     */
    private void addRule15() {
        RuleSpec spec = newRuleWithDefaults(Tone.DARK, FillMode.PLAIN, LayoutDefaults.DEFAULT_FLAGS);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), true, true, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setStartRow(0);
        condition.setStartCol(0);
        condition.setFormat(new RuleFormat((short) 2, 1, 15, 8190));
        addCondition(condition);
    }

    /**
     * Disabled, hidden copy of addRule14's condition, spec and format.
     */
    private void addRule16() {
        RuleSpec spec = emptyRule();
        addSecond(spec, LineStyle.THIN, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 1, 15, 8190));
        addCondition(condition);
    }

    /**
     * Enabled dashed second line for format (short) 2, 2, 15, 1; addRule18 is identical except
     * that it is disabled and hidden.
     */
    private void addRule17() {
        RuleSpec spec = emptyRule();
        addSecond(spec, LineStyle.DASHED, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 2, 15, 1));
        addCondition(condition);
    }

    private void addRule18() {
        RuleSpec spec = emptyRule();
        addSecond(spec, LineStyle.DASHED, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 2, 15, 1));
        addCondition(condition);
    }

    /**
     * Follows the same enabled and hidden pairing as addRule17 and addRule18, with a hair line and
     * second format value 4; addRule20 is its hidden half.
     */
    private void addRule19() {
        RuleSpec spec = emptyRule();
        addSecond(spec, LineStyle.HAIR, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 4, 15, 1));
        addCondition(condition);
    }

    private void addRule20() {
        RuleSpec spec = emptyRule();
        addSecond(spec, LineStyle.HAIR, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 4, 15, 1));
        addCondition(condition);
    }

    /**
     * newRuleFor with EMPHASIS fill and no line entries; its format ends in 8191, while the hidden
     * addRule22 with the same second value 8 ends in 1, so the two do not share a format.
     */
    private void addRule21() {
        RuleSpec spec = newRuleFor(Tone.LIGHT, FillMode.EMPHASIS);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 2, 8, 15, 8191));
        addCondition(condition);
    }

    /**
     * Takes its spec directly from innerRule() instead of building one, so no line entries are
     * added here.
     */
    private void addRule22() {
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(innerRule());
        condition.setFormat(new RuleFormat((short) 2, 8, 15, 1));
        addCondition(condition);
    }

    /**
     * Formats from here through addRule27 start with (short) 1 rather than 2, and these five run
     * right after addRule7. setHidden(false) is called explicitly here, as in addRule24 and
     * addRule26, while the enabled helpers above never call it.
     */
    private void addRule23() {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.FAINT, Blend.FULL, FillMode.SOLID);
        addFifth(spec, LineStyle.NONE, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    /**
     * Combines createFull(true, true, false) with the zero row and column offsets seen in
     * addRule12, and adds NONE first and second accent lines to the FULL-blend spec shape shared
     * with addRule23 and addRule25.
     */
    private void addRule24() {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.FAINT, Blend.FULL, FillMode.SOLID);
        addFirst(spec, LineStyle.NONE, LineColor.ACCENT);
        addSecond(spec, LineStyle.NONE, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), true, true, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(spec);
        condition.setRowOffset(0);
        condition.setColOffset(0);
        condition.setFormat(new RuleFormat((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    /**
     * Disabled, hidden member of the (short) 1, 1, 15, 8190 group; its spec keeps only a NONE
     * second line.
     */
    private void addRule25() {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.FAINT, Blend.FULL, FillMode.SOLID);
        addSecond(spec, LineStyle.NONE, LineColor.ACCENT);
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.setFormat(new RuleFormat((short) 1, 1, 15, 8190));
        addCondition(condition);
    }

    /**
     * Uses outerRule() as its spec with format (short) 1, 2, 15, 8190; addRule27 repeats this as a
     * disabled, hidden condition, and each of the two calls outerRule() separately.
     */
    private void addRule26() {
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(outerRule());
        condition.setFormat(new RuleFormat((short) 1, 2, 15, 8190));
        addCondition(condition);
    }

    private void addRule27() {
        CellCondition condition =
        CellCondition.createFull(ownerCell(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(outerRule());
        condition.setFormat(new RuleFormat((short) 1, 2, 15, 8190));
        addCondition(condition);
    }

}
