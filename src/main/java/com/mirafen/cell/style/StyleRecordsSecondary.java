/*
 * Builds the SECONDARY set of predefined cell conditions. The constructor hands the context and
 * kind to the superclass and then calls thirty-one private builders, each exactly once, in an
 * order unrelated to declaration order. Each builder gets a spec from one of the inherited
 * factories (blank, filled, font, text, base, default or label), adds border lines and creates a
 * CellCondition from a static factory on the shared context. It then sets flags and at most one
 * RecordRule, and registers the condition through addCondition. Many rule-based entries come in
 * enabled/visible and disabled/hidden pairs with identical rule arguments, and this set, unlike
 * the primary one, uses dashed lines.
 */
package com.mirafen.cell.style;

import com.mirafen.pivot.CellCondition;
import com.mirafen.cell.pivot.RecordBuilder;
import com.mirafen.cell.pivot.RecordRule;

/** Registers the predefined conditions of the {@link RecordBuilder.Kind#SECONDARY} set. */
public class StyleRecordsSecondary extends RecordBuilder {
    /**
     * The order is: the selection and level conditions first, then the start-open and end-open
     * ones, then the (short)1 rule builders from buildRecordT to buildRecordZ2, then buildRecordE
     * and buildRecordF. The (short)2 rule builders follow in a mixed order ending with
     * buildRecordG, and buildRecordD comes last. Each call registers one condition, so moving a
     * call moves that condition within the set.
     */
    public StyleRecordsSecondary(com.mirafen.cell.pivot.RecordContext context) {
        super(context, RecordBuilder.Kind.SECONDARY);
        this.buildRecordV();
        this.buildRecordW();
        this.buildRecordX();
        this.buildRecordY();
        this.buildRecordZ();
        this.buildRecordA();
        this.buildRecordB();
        this.buildRecordC();
        this.buildRecordT();
        this.buildRecordU();
        this.buildRecordV2();
        this.buildRecordW2();
        this.buildRecordX2();
        this.buildRecordY2();
        this.buildRecordZ2();
        this.buildRecordE();
        this.buildRecordF();
        this.buildRecordR();
        this.buildRecordS();
        this.buildRecordO();
        this.buildRecordP();
        this.buildRecordQ();
        this.buildRecordL();
        this.buildRecordM();
        this.buildRecordN();
        this.buildRecordH();
        this.buildRecordJ();
        this.buildRecordK();
        this.buildRecordI();
        this.buildRecordG();
        this.buildRecordD();
    }

    /**
     * This is the only createSelection user. It sets no flags and uses the default spec without
     * any border changes.
     */
    private void buildRecordV() {
        CellCondition condition = CellCondition.createSelection(this.getContext(), false);
        condition.setSpec(this.defaultSpec());
        this.addCondition(condition);
    }

    /**
     * buildRecordW, buildRecordX and buildRecordY are the level conditions. buildRecordW and
     * buildRecordX both pass (short)1, but with 15 and 1 respectively, while buildRecordY passes
     * (short)2 with 15. Of the three, only buildRecordW fills the cell and colours its font
     * ACCENT.
     */
    private void buildRecordW() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.MEDIUM, RecordBuilder.FillColor.PALE, RecordBuilder.FontColor.ACCENT);
        this.setBottomBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createLevel(this.getContext(), (short)1, 15);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is a blank spec with a double right line, the only double line in this set.
     */
    private void buildRecordX() {
        var spec = this.blankSpec();
        this.setRightBorder(spec, LineStyle.DOUBLE, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createLevel(this.getContext(), (short)1, 1);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is a base spec with thin left and right lines, for the (short)2 level.
     */
    private void buildRecordY() {
        var spec = this.baseSpec();
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createLevel(this.getContext(), (short)2, 15);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * buildRecordZ (enabled) and buildRecordA (disabled, hidden) are both start-open, with a light
     * soft fill and dashed left and top lines. Only buildRecordZ also draws a dashed right line.
     */
    private void buildRecordZ() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.LIGHT, RecordBuilder.FillColor.SOFT, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        this.setTopBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setStartsOpen(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This sets hidden explicitly, whereas its enabled partner buildRecordZ leaves hidden to the
     * factory.
     */
    private void buildRecordA() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.LIGHT, RecordBuilder.FillColor.SOFT, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        this.setTopBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setStartsOpen(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is the only textSpec caller. buildRecordB and buildRecordC are the end-open pair, and
     * both have dashed right and bottom lines. buildRecordB is enabled with a thin left line,
     * while buildRecordC is disabled and hidden with a bold font and no left line.
     */
    private void buildRecordB() {
        var spec = this.textSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FontColor.STRONG);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        this.setBottomBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    private void buildRecordC() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FontColor.STRONG);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        this.setBottomBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setEndsOpen(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * This is the only createSpan user here. Every side except the top gets a thin line, the
     * inside included, and it is the last condition the constructor registers.
     */
    private void buildRecordD() {
        var spec = this.baseSpec();
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setBottomBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setInsideBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createSpan(this.getContext(), false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * buildRecordE and buildRecordF both call createLevelOnly with (short)2 and set the same three
     * borders. buildRecordE is enabled, with a medium pale fill and an ACCENT font. buildRecordF
     * is disabled and hidden, with a bold STRONG font.
     */
    private void buildRecordE() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.MEDIUM, RecordBuilder.FillColor.PALE, RecordBuilder.FontColor.ACCENT);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        this.setBottomBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createLevelOnly(this.getContext(), (short)2);
        condition.setEnabled(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    private void buildRecordF() {
        var spec = this.fontSpec(RecordBuilder.FontStyle.BOLD, RecordBuilder.FontColor.STRONG);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        this.setBottomBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createLevelOnly(this.getContext(), (short)2);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        this.addCondition(condition);
    }

    /**
     * Rule (2, 0, 15, 1) appears only here in this set. This is the last rule builder the
     * constructor calls, just before buildRecordD.
     */
    private void buildRecordG() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.MEDIUM, RecordBuilder.FillColor.PALE, RecordBuilder.FontColor.STRONG);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 0, 15, 1));
        this.addCondition(condition);
    }

    /**
     * buildRecordH (enabled) and buildRecordI (disabled, hidden) share rule (2, 1, 15, 1).
     * buildRecordI drops the fill and the left line and keeps only the dashed right line.
     */
    private void buildRecordH() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.LIGHT, RecordBuilder.FillColor.SOFT, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 1, 15, 1));
        this.addCondition(condition);
    }

    private void buildRecordI() {
        var spec = this.blankSpec();
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 1, 15, 1));
        this.addCondition(condition);
    }

    /**
     * buildRecordJ and buildRecordK repeat the buildRecordH/buildRecordI arrangement for rule (2,
     * 1, 15, 8190), but buildRecordJ starts from a base spec instead of a fill.
     */
    private void buildRecordJ() {
        var spec = this.baseSpec();
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 1, 15, 8190));
        this.addCondition(condition);
    }

    private void buildRecordK() {
        var spec = this.blankSpec();
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 1, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * With 2 as the second argument, the pairing splits. buildRecordL (enabled) and buildRecordN
     * (disabled, hidden) take 1 as the last argument, while buildRecordM takes 8190 and has no
     * hidden partner.
     */
    private void buildRecordL() {
        var spec = this.baseSpec();
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 2, 15, 1));
        this.addCondition(condition);
    }

    /**
     * This is a base spec with thin lines on both sides, enabled under rule (2, 2, 15, 8190).
     */
    private void buildRecordM() {
        var spec = this.baseSpec();
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 2, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * This keeps only a dashed right line, matching the right line of its enabled partner
     * buildRecordL.
     */
    private void buildRecordN() {
        var spec = this.baseSpec();
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 2, 15, 1));
        this.addCondition(condition);
    }

    /**
     * This follows the same shape as buildRecordL, buildRecordM and buildRecordN, with 4 as the
     * second argument. buildRecordO and buildRecordQ pair on last argument 1, and buildRecordP
     * stands alone on 8190. Here the enabled entry has only a left line, and its hidden partner
     * has only a thin right line.
     */
    private void buildRecordO() {
        var spec = this.baseSpec();
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 4, 15, 1));
        this.addCondition(condition);
    }

    private void buildRecordP() {
        var spec = this.baseSpec();
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 4, 15, 8190));
        this.addCondition(condition);
    }

    private void buildRecordQ() {
        var spec = this.baseSpec();
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 4, 15, 1));
        this.addCondition(condition);
    }

    /**
     * This rule ends in 8191, a value no other builder in either set passes. buildRecordS shares
     * the leading arguments (2, 8, 15) but ends in 1.
     */
    private void buildRecordR() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.MEDIUM, RecordBuilder.FillColor.PALE, RecordBuilder.FontColor.STRONG);
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)2, 8, 15, 8191));
        this.addCondition(condition);
    }

    /**
     * No border setter runs here. labelSpec, used only in this builder, is attached unchanged to a
     * disabled, hidden condition.
     */
    private void buildRecordS() {
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(this.labelSpec());
        condition.addRule(new RecordRule((short)2, 8, 15, 1));
        this.addCondition(condition);
    }

    /**
     * The builders from here through buildRecordZ2 carry rules whose first argument is (short)1.
     * Each of them sets the hidden flag explicitly: false on enabled entries and true on disabled
     * ones.
     */
    private void buildRecordT() {
        var spec = this.baseSpec();
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)1, 1, 15, 1));
        this.addCondition(condition);
    }

    /**
     * buildRecordU (enabled) and buildRecordV2 (disabled, hidden) share rule (1, 1, 15, 8190) and
     * a light soft fill with thin left and inside lines. Only buildRecordU adds a dashed right
     * line.
     */
    private void buildRecordU() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.LIGHT, RecordBuilder.FillColor.SOFT, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setRightBorder(spec, LineStyle.DASHED, LineColor.DEFAULT);
        this.setInsideBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)1, 1, 15, 8190));
        this.addCondition(condition);
    }

    private void buildRecordV2() {
        var spec = this.filledSpec(RecordBuilder.FontStyle.PLAIN, RecordBuilder.FillPattern.LIGHT, RecordBuilder.FillColor.SOFT, RecordBuilder.FontColor.DEFAULT);
        this.setLeftBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setInsideBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)1, 1, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * buildRecordW2, buildRecordX2 and buildRecordY2 each call defaultSpec() without border
     * changes and differ only in rule and flags. buildRecordW2 ends in 1, while buildRecordX2 and
     * buildRecordY2 end in 8190, and buildRecordY2 is the disabled, hidden twin of buildRecordX2.
     */
    private void buildRecordW2() {
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(this.defaultSpec());
        condition.addRule(new RecordRule((short)1, 2, 15, 1));
        this.addCondition(condition);
    }

    private void buildRecordX2() {
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(this.defaultSpec());
        condition.addRule(new RecordRule((short)1, 2, 15, 8190));
        this.addCondition(condition);
    }

    private void buildRecordY2() {
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(false);
        condition.setHidden(true);
        condition.setSpec(this.defaultSpec());
        condition.addRule(new RecordRule((short)1, 2, 15, 8190));
        this.addCondition(condition);
    }

    /**
     * This has the only rule in this set with (short)1 and 8 as its leading arguments. It is a
     * blank spec with thin right and bottom lines and is enabled and visible.
     */
    private void buildRecordZ2() {
        var spec = this.blankSpec();
        this.setRightBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        this.setBottomBorder(spec, LineStyle.THIN, LineColor.DEFAULT);
        CellCondition condition = CellCondition.createFull(this.getContext(), false, false, false);
        condition.setEnabled(true);
        condition.setHidden(false);
        condition.setSpec(spec);
        condition.addRule(new RecordRule((short)1, 8, 15, 1));
        this.addCondition(condition);
    }
}
