/*
 * Builds a second fixed list of pivot cell style conditions, registered one at a time as the
 * constructor calls its private adders in sequence. Each adder calls the inherited setCondition
 * once with a CellCondition made for coord(). Before registering, it picks rows, columns or both
 * and attaches a StyleRef, either a factory ref with borders added or rootRef() unchanged. Most
 * adders also attach a StyleRule. No fields are held, so the constructor's call list alone sets
 * registration order. Several adders repeat ReportStyleSet conditions under other names, and a
 * shared name can build a different condition in each file.
 */
package com.mirafen.model.pivot.styles;

import com.mirafen.pivot.CellCondition;
import com.mirafen.model.pivot.PivotContext;
import com.mirafen.model.pivot.StyleBase;
import com.mirafen.model.pivot.StyleRef;
import com.mirafen.model.pivot.StyleRule;

/**
 * Registers the style conditions of this style set, in the order in which they are applied.
 */
public class SelectionStyleSet extends StyleBase {

    /**
     * Registration follows this call list, not declaration order. For example, addFilledStyle runs
     * before addListStyle, and addNoteStyle, declared near the top, is registered last.
     */
    public SelectionStyleSet(PivotContext context) {
        super(context);

        addSelectionStyle();

        addBorderedNumber();

        addFilledStyle();

        addListStyle();

        addOwnerStyle();

        addFillStyle();

        addOpenStyle();

        addFlaggedStyle();

        addLinkedStyle();

        addRangeStyle();

        addTopStyle();

        addRightStyle();

        addBottomStyle();

        addLeftStyle();

        addLockedStyle();

        addShadeStyle();

        addNumberStyle();

        addTextStyle();

        addCurrencyStyle();

        addSumStyle();

        addTotalStyle();

        addPercentStyle();

        addRatioStyle();

        addHiddenStyle();

        addHeaderStyle();

        addDateStyle();

        addPlainStyle();

        addIndentStyle();

        addCheckStyle();

        addNoteStyle();

    }

    /**
     * Identical to ReportStyleSet.addSelectionStyle: rootRef() through the createBase variant
     * taking false, registered first here.
     */
    private void addSelectionStyle() {
        CellCondition cond = CellCondition.createBase(coord(), false);
        cond.setStyle(rootRef());
        setCondition(cond);
    }

    /**
     * Builds the same ref, medium outer border and rule (1, 1, 15, 16384) as
     * ReportStyleSet.addOpenStyle.
     */
    private void addBorderedNumber() {
        StyleRef ref = ref(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.LIGHT, BorderSlot.LIGHT);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setColumns(false);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 1, 15, 16384));
        setCondition(cond);
    }

    /**
     * Matches ReportStyleSet.addOwnerStyle, not that file's addListStyle. It applies four thin
     * border groups and uses the two-argument create with no rule.
     */
    private void addListStyle() {
        StyleRef ref = defaultRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyInner(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false);
        cond.setRows(true);
        cond.setStyle(ref);

        setCondition(cond);
    }

    /**
     * Matches ReportStyleSet.addListStyle: thin bottom, outer and top, using create with (2, 15).
     */
    private void addFilledStyle() {
        StyleRef ref = defaultRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), (short) 2, 15);
        cond.setStyle(ref);
        setCondition(cond);
    }

    /**
     * Uses the same create (1, 15) as ReportStyleSet.addTopStyle, but with rootRef() and no
     * borders added.
     */
    private void addOwnerStyle() {
        CellCondition cond = CellCondition.create(coord(), (short) 1, 15);
        cond.setStyle(rootRef());
        setCondition(cond);
    }

    /**
     * Registered last. It uses rule (2, 0, 15, 1), as ReportStyleSet.addBlankStyle does, but on an
     * accent ref with no borders applied.
     */
    private void addNoteStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, BorderSlot.CLEAR);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 0, 15, 1));
        setCondition(cond);
    }

    /**
     * Highlighted rows condition with the true first flag, zero indices and no StyleRule. The
     * following addCurrencyStyle is the highlighted columns-only condition.
     */
    private void addTextStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), true, false, false);
        cond.setRows(true);
        cond.setHighlighted(true);
        cond.setStyle(ref);

        cond.setStartIndex(0);
        cond.setEndIndex(0);

        setCondition(cond);
    }

    /**
     * Columns-only and highlighted, with medium bottom and outer borders and no StyleRule.
     */
    private void addCurrencyStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setHighlighted(true);
        cond.setStyle(ref);

        setCondition(cond);
    }

    /**
     * Applies medium outer and medium left borders. The condition has the same shape as
     * ReportStyleSet.addLinkedStyle (true first flag, zero indices, rule (1, 1, 15, 1)) but a
     * different ref.
     */
    private void addRangeStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.DARK, BorderSlot.LIGHT);

        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), true, false, false);
        cond.setRows(true);
        cond.setStyle(ref);

        cond.setStartIndex(0);
        cond.setEndIndex(0);

        cond.setRule(new StyleRule((short) 1, 1, 15, 1));

        setCondition(cond);
    }

    /**
     * addFillStyle, addOpenStyle and addTopStyle share a thin-bottom rows shape whose rules differ
     * only in the second value: 2, 4 and 8. Fill uses defaultRef and the other two use frameRef.
     */
    private void addFillStyle() {

        StyleRef ref = defaultRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setStyle(ref);

        cond.setRule(new StyleRule((short) 1, 2, 15, 1));
        setCondition(cond);
    }

    /**
     * Second value 4 in the thin-bottom rows series.
     */
    private void addOpenStyle() {

        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);

        cond.setStyle(ref);

        cond.setRule(new StyleRule((short) 1, 4, 15, 1));

        setCondition(cond);
    }

    /**
     * Repeats rule (1, 2, 15, 1) of addFillStyle, but on a frame ref with the true first flag and
     * zero indices.
     */
    private void addFlaggedStyle() {

        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), true, false, false);
        cond.setRows(true);

        cond.setStyle(ref);

        cond.setStartIndex(0);
        cond.setEndIndex(0);

        cond.setRule(new StyleRule((short) 1, 2, 15, 1));
        setCondition(cond);
    }

    /**
     * Repeats addOpenStyle's rule (1, 4, 15, 1) with the true first flag and zero indices, paired
     * with addFlaggedStyle.
     */
    private void addLinkedStyle() {
        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), true, false, false);
        cond.setRows(true);

        cond.setStyle(ref);

        cond.setStartIndex(0);
        cond.setEndIndex(0);

        cond.setRule(new StyleRule((short) 1, 4, 15, 1));
        setCondition(cond);
    }


    /**
     * Second value 8, completing the 2, 4, 8 series.
     */
    private void addTopStyle() {
        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);

        cond.setStyle(ref);

        cond.setRule(new StyleRule((short) 1, 8, 15, 1));
        setCondition(cond);
    }

    /**
     * addBottomStyle, addRightStyle and addLeftStyle are rows-only with rules ending in 8190 and
     * second values 2, 4 and 1. addShadeStyle, addLockedStyle and addPlainStyle are the
     * columns-only set with the same values.
     */
    private void addBottomStyle() {
        StyleRef ref = defaultRef();

        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyInner(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setColumns(false);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 2, 15, 8190));
        setCondition(cond);
    }


    /**
     * Rows-only with second value 4, using four thin sides on a frame ref.
     */
    private void addRightStyle() {
        StyleRef ref = frameRef();

        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyInner(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setColumns(false);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 4, 15, 8190));
        setCondition(cond);
    }

    /**
     * Rows-only with second value 1, using a band ref with a medium bottom and double left.
     */
    private void addLeftStyle() {
        StyleRef ref = bandRef(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.DARK, BorderSlot.LIGHT);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setColumns(false);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 1, 15, 8190));
        setCondition(cond);
    }

    /**
     * Columns-only counterpart of addBottomStyle with rule (1, 2, 15, 8190).
     */
    private void addShadeStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 2, 15, 8190));
        setCondition(cond);

    }

    /**
     * Columns-only counterpart of addRightStyle with rule (1, 4, 15, 8190).
     */
    private void addLockedStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 4, 15, 8190));
        setCondition(cond);

    }

    /**
     * Columns-only with rule (1, 15, 15, 1) and no borders added to the ref.
     */
    private void addNumberStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.CLEAR);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 15, 15, 1));
        setCondition(cond);

    }

    /**
     * Columns-only counterpart of addLeftStyle with rule (1, 1, 15, 8190), using a band ref with a
     * medium top and double left.
     */
    private void addPlainStyle() {
        StyleRef ref = bandRef(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.DARK, BorderSlot.CLEAR);

        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 1, 15, 8190));
        setCondition(cond);

    }

    /**
     * Rows-only total condition with no StyleRule. addIndentStyle is the columns-only total
     * counterpart with more borders.
     */
    private void addSumStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.DARK, BorderSlot.LIGHT);

        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setColumns(false);
        cond.setTotal(true);

        cond.setStyle(ref);
        setCondition(cond);

    }

    /**
     * Columns-only total condition with no rule. It adds thin bottom and inner borders to the
     * medium top and double left used by addSumStyle.
     */
    private void addIndentStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.DARK, BorderSlot.CLEAR);

        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyInner(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setTotal(true);

        cond.setStyle(ref);
        setCondition(cond);

    }

    /**
     * Shares rule (2, 1, 2, 1) with the columns-only addDateStyle. This rows condition adds no
     * borders to its accent ref.
     */
    private void addTotalStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.MEDIUM, BorderSlot.LIGHT);

        CellCondition cond = CellCondition.create(coord(), false, false, false);

        cond.setRows(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 1, 2, 1));
        setCondition(cond);

    }

    /**
     * defaultRef with no borders and rows rule (2, 15, 15, 1), the rule
     * ReportStyleSet.addSubtotalStyle uses.
     */
    private void addPercentStyle() {
        StyleRef ref = defaultRef();

        CellCondition cond = CellCondition.create(coord(), false, false, false);

        cond.setRows(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 15, 15, 1));
        setCondition(cond);

    }

    /**
     * rootRef() on a rows condition with the true first flag and zero indices. It shares rule (2,
     * 15, 15, 8190) with the columns-only addHeaderStyle.
     */
    private void addHiddenStyle() {
        CellCondition cond = CellCondition.create(coord(), true, false, false);

        cond.setRows(true);

        cond.setStyle(rootRef());

        cond.setStartIndex(0);
        cond.setEndIndex(0);

        cond.setRule(new StyleRule((short) 2, 15, 15, 8190));
        setCondition(cond);

    }

    /**
     * Columns-only counterpart of addHiddenStyle, using a LIGHT-bordered ref instead of rootRef().
     */
    private void addHeaderStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.LIGHT);

        CellCondition cond = CellCondition.create(coord(), true, false, false);

        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);

        cond.setStartIndex(0);
        cond.setEndIndex(0);

        cond.setRule(new StyleRule((short) 2, 15, 15, 8190));
        setCondition(cond);

    }

    /**
     * Columns-only partner of addTotalStyle, sharing rule (2, 1, 2, 1) and adding medium bottom
     * and outer borders.
     */
    private void addDateStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.MEDIUM, BorderSlot.CLEAR);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 1, 2, 1));
        setCondition(cond);
    }

    /**
     * Its rule is the only one in these files with 13 as the third value.
     */
    private void addCheckStyle() {
        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 1, 13, 1));
        setCondition(cond);
    }

    /**
     * Rows rule (2, 8, 15, 1), the one ReportStyleSet.addAccentStyle uses, on an accent ref with
     * no borders.
     */
    private void addRatioStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, BorderSlot.CLEAR);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 8, 15, 1));
        setCondition(cond);
    }

}
