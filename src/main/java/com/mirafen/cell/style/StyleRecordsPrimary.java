/*
 * Builds the PRIMARY set of predefined cell conditions. The constructor hands the context and kind
 * to the superclass and then calls twenty-five private builders, each exactly once. Every builder
 * follows the same pattern: it gets a spec from an inherited factory, adds border lines to that
 * spec, and creates a CellCondition from a static factory on the shared context. It then sets
 * flags and at most one RecordRule, attaches the spec and registers the condition with
 * addCondition. The builders keep only local variables. A condition's position in the set
 * therefore depends only on where its call sits in the constructor, not on where the method is
 * declared.
 */
package com.mirafen.cell.style;

import com.mirafen.pivot.CellCondition;
import com.mirafen.cell.pivot.RecordBuilder;
import com.mirafen.cell.pivot.RecordRule;

/** Registers the predefined conditions of the {@link RecordBuilder.Kind#PRIMARY} set. */
public class StyleRecordsPrimary extends RecordBuilder {
    /**
     * Java runs the super call first, so the context and kind are in place before any builder
     * reads getContext(). The builders then run in the listed order, which does not follow
     * declaration order: buildRecordR, buildRecordS and buildRecordT come right after
     * buildRecordX, and buildRecordY and buildRecordZ come near the end. Each builder calls
     * addCondition once, so moving a call moves that condition within the set.
     */
    public StyleRecordsPrimary(com.mirafen.cell.pivot.RecordContext context) {
        super(context, RecordBuilder.Kind.PRIMARY);
        this.buildRecordV();
        this.buildRecordW();
        this.buildRecordX();
        this.buildRecordR();
        this.buildRecordS();
        this.buildRecordT();
        this.buildRecordE();
        this.buildRecordM();
        this.buildRecordI();
        this.buildRecordJ();
        this.buildRecordN();
        this.buildRecordO();
        this.buildRecordL();
        this.buildRecordK();
        this.buildRecordP();
        this.buildRecordQ();
        this.buildRecordD();
        this.buildRecordA();
        this.buildRecordB();
        this.buildRecordC();
        this.buildRecordY();
        this.buildRecordZ();
        this.buildRecordF();
        this.buildRecordG();
        this.buildRecordH();
    }

    /**
     * This is the only builder in this set that uses createRange. It sets no enabled or hidden
     * flag, so the condition keeps whatever state that factory gives it. Its blank spec gets only
     * medium muted lines on the left and right.
     */
    private void buildRecordV() {
        var spec = this.blankSpec();
        this.setLeftBorder(spec, LineStyle.MEDIUM, LineColor.MUTED);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.MUTED);
        CellCondition condition = CellCondition.createRange(this.getContext());
        // All border setters run on the spec before setSpec, so the attached spec already holds
        // every line, whether setSpec keeps the object or copies it.
        condition.setSpec(spec);
        // Registration is the last step, so the condition is added only once its spec is attached.
        this.addCondition(condition);
    }

    /**
     * buildRecordW and buildRecordX are the two createLevel conditions here. Both pass 15, but
     * buildRecordW passes (short)1 and buildRecordX passes (short)2. Neither sets a flag or a
     * rule.
     */
    private void buildRecordW() {
        var spec = this.blankSpec();
        this.setBottomBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createLevel(this.getContext(), (short)1, 15);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This uses the same bold, solid, neutral filled spec as buildRecordD but with only a thin
     * right line. buildRecordD adds bottom and inside lines on top of that.
     */
    private void buildRecordX() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FillPattern.SOLID, RecordBuilder.FillColor.NEUTRAL, RecordBuilder.FontColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createLevel(this.getContext(), (short)2, 15);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * buildRecordY and buildRecordZ build identical specs: an emphasis font on a solid dark fill
     * with a double accent left line and a medium accent top line. Both are start-open full
     * conditions, and they differ only in flags.
     */
    private void buildRecordY() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.EMPHASIS, RecordBuilder.FillPattern.SOLID, RecordBuilder.FillColor.DARK, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.DOUBLE, LineColor.ACCENT);
        this.setTopBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        // Here both enabled and hidden are set explicitly, whereas buildRecordA sets only enabled
        // and leaves hidden to the factory.
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setStartsOpen(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is the disabled, hidden twin of buildRecordY. Nothing in code ties the two specs
     * together, so an edit to one has to be repeated by hand in the other.
     */
    private void buildRecordZ() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.EMPHASIS, RecordBuilder.FillPattern.SOLID, RecordBuilder.FillColor.DARK, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.DOUBLE, LineColor.ACCENT);
        this.setTopBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setStartsOpen(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is an end-open full condition with a plain font in STRONG colour and medium accent
     * lines on the right and bottom. buildRecordC repeats those borders with a bold font as its
     * disabled, hidden version.
     */
    private void buildRecordA() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FontColor.STRONG);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        this.setBottomBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is the only end-open builder whose createFull call passes true as the first flag. After
     * that it pins the start row and column to 0, the same pairing that buildRecordH and
     * buildRecordL use.
     */
    private void buildRecordB() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.DENSE, RecordBuilder.FillColor.DEEP, RecordBuilder.FontColor.STRONG);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), true, false, false);
        condition.setEnabled(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        condition.setStartRow(0);
        condition.setStartCol(0);
        this.addCondition(condition);
    }

    /**
     * This has the same borders as buildRecordA, but with a bold font and with the condition
     * disabled and hidden.
     */
    private void buildRecordC() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FontColor.STRONG);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        this.setBottomBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is the only createSpan user in this set. It adds an inside line next to the right and
     * bottom lines on the neutral solid fill, and the constructor registers it after buildRecordQ
     * and before buildRecordA.
     */
    private void buildRecordD() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FillPattern.SOLID, RecordBuilder.FillColor.NEUTRAL, RecordBuilder.FontColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setBottomBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setInsideBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createSpan(this.getContext(), false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is the only level-only condition here. createLevelOnly takes (short)2 and no rule, and
     * the spec is a dense deep fill with bold STRONG text and a medium default right line.
     */
    private void buildRecordE() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FillPattern.DENSE, RecordBuilder.FillColor.DEEP, RecordBuilder.FontColor.STRONG);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createLevelOnly(this.getContext(), (short)2);
        condition.setEnabled(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * buildRecordF and buildRecordG share the rule arguments (2, 0, 15, 1). buildRecordF is the
     * enabled, filled version with left, right and inside lines. buildRecordG is the disabled,
     * hidden, font-only version with just an inside line.
     */
    private void buildRecordF() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FillPattern.DENSE, RecordBuilder.FillColor.DEEP, RecordBuilder.FontColor.STRONG);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setInsideBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        // Each rule-based builder adds exactly one RecordRule, after the spec is attached and
        // before registration.
        condition.addRule(new RecordRule((short)2, 0, 15, 1));
        this.addCondition(condition);
    }

    private void buildRecordG() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FontColor.STRONG);
        this.setInsideBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 0, 15, 1));
        this.addCondition(condition);
    }

    /**
     * Rule (2, 0, 15, 8190) differs from the buildRecordF rule only in its last argument. Like
     * buildRecordB and buildRecordL, this builder passes true to createFull and sets the start row
     * and column to 0. It is the last builder the constructor calls.
     */
    private void buildRecordH() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.DENSE, RecordBuilder.FillColor.DEEP, RecordBuilder.FontColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), true, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setStartRow(0);
        condition.setStartCol(0);
        condition.addRule(new RecordRule((short)2, 0, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * buildRecordI (enabled) and buildRecordJ (disabled, hidden) share rule (2, 1, 15, 1).
     * buildRecordI fills the cell and draws a thin left line and a medium accent right line.
     * buildRecordJ keeps only the right line, on a bold font spec.
     */
    private void buildRecordI() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.DENSE, RecordBuilder.FillColor.DEEP, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 1, 15, 1));
        this.addCondition(condition);
    }

    private void buildRecordJ() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FontColor.STRONG);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 1, 15, 1));
        this.addCondition(condition);
    }

    /**
     * This is the disabled, hidden partner of buildRecordL under rule (2, 1, 15, 8190). Its plain
     * font uses INVERSE colour with a medium default right line, whereas buildRecordL has no lines
     * at all.
     */
    private void buildRecordK() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FontColor.INVERSE);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 1, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * No border setter runs, so only the dense deep fill from filledSpec applies. The constructor
     * registers this builder before buildRecordK, even though buildRecordK is declared first.
     */
    private void buildRecordL() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.DENSE, RecordBuilder.FillColor.DEEP, RecordBuilder.FontColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), true, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.setStartRow(0);
        condition.setStartCol(0);
        condition.addRule(new RecordRule((short)2, 1, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * This is the enabled rule (2, 15, 15, 1), whose second and third arguments are equal. It is
     * registered right after buildRecordE.
     */
    private void buildRecordM() {
        var spec = this.blankSpec();
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 15, 15, 1));
        this.addCondition(condition);
    }

    /**
     * Rule (2, 14, 15, 8190) has 14 as its second argument, while buildRecordO, the disabled and
     * hidden entry with the same last argument, has 15. So buildRecordN and buildRecordO are not
     * an exact pair the way buildRecordI and buildRecordJ are.
     */
    private void buildRecordN() {
        var spec = this.blankSpec();
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 14, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * This is a plain INVERSE font with no lines, disabled and hidden under rule (2, 15, 15,
     * 8190).
     */
    private void buildRecordO() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FontColor.INVERSE);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 15, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * buildRecordP (enabled) and buildRecordQ (disabled, hidden) share rule (2, 8, 15, 1).
     * buildRecordP's medium accent inside line is the only inside line in this set that is not
     * thin default.
     */
    private void buildRecordP() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FontColor.STRONG);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        this.setInsideBorder(spec, LineStyle.MEDIUM, LineColor.ACCENT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 8, 15, 1));
        this.addCondition(condition);
    }

    /**
     * This is a bold STRONG font with no border setter, attached to a disabled, hidden condition.
     */
    private void buildRecordQ() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FontColor.STRONG);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 8, 15, 1));
        this.addCondition(condition);
    }

    /**
     * buildRecordR, buildRecordS and buildRecordT share rule (1, 1, 15, 8190), the only rules in
     * this set whose first argument is (short)1. buildRecordR and buildRecordS are enabled and
     * visible, and buildRecordT is disabled and hidden.
     */
    private void buildRecordR() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.SOLID, RecordBuilder.FillColor.NEUTRAL, RecordBuilder.FontColor.DEFAULT);
        this.setInsideBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setBottomBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)1, 1, 15, 8190));
        this.addCondition(condition);
    }

    private void buildRecordS() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.SOLID, RecordBuilder.FillColor.NEUTRAL, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        // This passes true for the first two createFull flags and then pins the end row and column
        // to 0. That mirrors how buildRecordB, buildRecordH and buildRecordL pin the start row and
        // column after passing true as the first flag.
        CellCondition condition = CellCondition.createFull(this.getContext(), true, true, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(spec);
        condition.setEndRow(0);
        condition.setEndCol(0);
        condition.addRule(new RecordRule((short)1, 1, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * This uses a neutral solid fill with INVERSE font colour plus thin right and inside lines,
     * and it is the last of the three (short)1 rule builders the constructor calls.
     */
    private void buildRecordT() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.SOLID, RecordBuilder.FillColor.NEUTRAL, RecordBuilder.FontColor.INVERSE);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setInsideBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)1, 1, 15, 8190));
        this.addCondition(condition);
    }
}
