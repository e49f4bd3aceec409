/*
 * Builds a fixed list of pivot cell style conditions during construction. The constructor calls
 * each private adder once, in a set sequence, and each adder registers one CellCondition through
 * the inherited setCondition. A typical adder takes a StyleRef from an inherited factory helper,
 * adds side borders with the apply helpers, and creates a condition for the inherited coord(). It
 * then marks rows, columns or both, attaches the ref, optionally attaches a StyleRule, and
 * registers the condition. No fields are held here, so registration order comes only from the
 * constructor's call list, not from the order the methods are declared.
 */
package com.mirafen.model.pivot.styles;

import com.mirafen.graphics.ColorPalette;
import com.mirafen.pivot.CellCondition;
import com.mirafen.model.pivot.PivotContext;
import com.mirafen.model.pivot.StyleBase;
import com.mirafen.model.pivot.StyleRef;
import com.mirafen.model.pivot.StyleRule;

/**
 * Registers the style conditions of this style set, in the order in which they are applied.
 */
public class ReportStyleSet extends StyleBase {

    /**
     * The call sequence here, not the declaration order below, fixes the registration order. For
     * example, addListStyle is declared after addOwnerStyle but registered before it. A new adder
     * takes effect at the point where its call is inserted in this list.
     */
    public ReportStyleSet(PivotContext context) {
        super(context);

        addBaseStyle();
        addSelectionStyle();
        addOpenStyle();
        addListStyle();
        addOwnerStyle();
        addFlaggedStyle();
        addFrameStyle();
        addLinkedStyle();
        addRangeStyle();
        addFillStyle();
        addShadeStyle();

        addTopStyle();
        addBottomStyle();
        addLeftStyle();
        addRightStyle();

        addStripeStyle();
        addBandStyle();

        addSubtotalStyle();

        addGrandTotalStyle();

        addAccentStyle();

        addColumnStyle();

        addRowStyle();

        addFooterStyle();

        addLabelStyle();

        addValueStyle();

        addPageStyle();

        addFieldStyle();

        addItemStyle();

        addGroupStyle();

        addBorderStyle();
        addBlankStyle();
    }

    /**
     * Only adder here using the single-argument createBase. It puts a thin top and bottom on a
     * frame ref.
     */
    private void addBaseStyle() {
        StyleRef ref = frameRef();

        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.createBase(coord());
        cond.setStyle(ref);
        setCondition(cond);
    }


    /**
     * Registers rootRef() unchanged, through the createBase variant that takes false.
     * SelectionStyleSet opens with an identical condition.
     */
    private void addSelectionStyle() {
        CellCondition cond = CellCondition.createBase(coord(), false);
        cond.setStyle(rootRef());
        setCondition(cond);
    }


    /**
     * Rows-only condition (rows true, columns explicitly false).
     * SelectionStyleSet.addBorderedNumber builds the same ref, border and rule.
     */
    private void addOpenStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, AlignSlot.GENERAL, FormatSlot.LIGHT, BorderSlot.LIGHT);

        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setColumns(false);

        cond.setStyle(ref);

        // The (short) cast is needed because an int literal does not convert to short in a
        // method-call argument. The four values are passed through as written.
        cond.setRule(new StyleRule((short) 1, 1, 15, 16384));
        setCondition(cond);
    }

    /**
     * Applies all four border groups thin and uses the two-argument create with no StyleRule.
     * SelectionStyleSet.addListStyle builds this same condition, so adder names do not correspond
     * between the two files.
     */
    private void addOwnerStyle() {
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
     * Same borders as addOwnerStyle without the inner group. The condition comes from the
     * short/int create overload with (2, 15), and SelectionStyleSet.addFilledStyle builds the
     * identical condition.
     */
    private void addListStyle() {
        StyleRef ref = defaultRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), (short) 2, 15);
        cond.setStyle(ref);
        setCondition(cond);
    }

    /**
     * Uses create with (1, 15), differing from addListStyle's (2, 15) only in the first value.
     * This is the only thick left border in this set.
     */
    private void addTopStyle() {

        StyleRef ref = defaultRef();

        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.THICK, ColorSlot.AUTOMATIC);
        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), (short) 1, 15);
        cond.setStyle(ref);
        setCondition(cond);
    }

    /**
     * Only user of blankRef(), which is attached with no borders applied. Its create arguments (1,
     * 8) differ from addTopStyle's (1, 15) only in the second value.
     */
    private void addBottomStyle() {
        StyleRef ref = blankRef();

        CellCondition cond = CellCondition.create(coord(), (short) 1, 8);
        cond.setStyle(ref);
        setCondition(cond);
    }

    /**
     * Registered last, after addBorderStyle. This rows condition uses rule (2, 0, 15, 1). The
     * accent ref is bold, centered, solid-format and ACCENT-colored, then gets a medium top and
     * bottom and a thick outer border.
     */
    private void addBlankStyle() {
        StyleRef ref = accentRef(FontSlot.BOLD, AlignSlot.CENTER, FormatSlot.SOLID, BorderSlot.CLEAR, ColorPalette.ACCENT);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.THICK, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 0, 15, 1));
        setCondition(cond);
    }

    /**
     * Highlighted rows condition with no StyleRule attached. The addBorderStyle condition that
     * follows is its columns-only counterpart, built on a plainer ref without a top border.
     */
    private void addGroupStyle() {
        StyleRef ref = accentRef(FontSlot.BOLD, AlignSlot.GENERAL, FormatSlot.NONE, BorderSlot.DARK, ColorPalette.ACCENT);

        applyBottom(ref, SideSlot.THICK, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.THICK, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setHighlighted(true);
        cond.setStyle(ref);
        setCondition(cond);
    }

    /**
     * Rows are set false explicitly before columns are set true. Only a thick bottom and outer
     * border are added.
     */
    private void addBorderStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.DARK);

        applyBottom(ref, SideSlot.THICK, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.THICK, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setHighlighted(true);
        cond.setStyle(ref);
        setCondition(cond);
    }

    /**
     * The create call here has a true first flag. Every condition in both files made that way also
     * sets start and end index, as this one does.
     */
    private void addLinkedStyle() {
        StyleRef ref = defaultRef();

        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), true, false, false);

        cond.setRows(true);
        cond.setStyle(ref);

        // Both indices are set to 0, the same values used by every such condition in these files.
        cond.setStartIndex(0);
        cond.setEndIndex(0);

        cond.setRule(new StyleRule((short) 1, 1, 15, 1));
        setCondition(cond);
    }

    /**
     * Only user of headerRef in this set. This columns-only condition shares rule (1, 8, 15, 1)
     * with the rows-only addShadeStyle.
     */
    private void addRangeStyle() {

        StyleRef ref = headerRef(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);

        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 8, 15, 1));
        setCondition(cond);
    }

    /**
     * Same frame ref and thin top and bottom as addBaseStyle. It matches through create with three
     * false flags, the rows flag and rule (1, 15, 15, 1) instead of createBase.
     */
    private void addFillStyle() {
        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);

        cond.setRows(true);

        cond.setStyle(ref);

        cond.setRule(new StyleRule((short) 1, 15, 15, 1));
        setCondition(cond);
    }

    /**
     * Uses plainRef with a thin top and bottom. Besides the ref factory, only the rule's second
     * value (8 instead of 15) separates it from addFillStyle.
     */
    private void addShadeStyle() {
        StyleRef ref = plainRef();

        applyBottom(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);

        cond.setRows(true);

        cond.setStyle(ref);

        cond.setRule(new StyleRule((short) 1, 8, 15, 1));
        setCondition(cond);
    }

    /**
     * Rows-only mirror of addStripeStyle: both use rule (1, 15, 15, 8190), with the rows and
     * columns flags reversed.
     */
    private void addLeftStyle() {
        StyleRef ref = frameRef();

        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyInner(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);

        cond.setRows(true);
        cond.setColumns(false);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 15, 15, 8190));
        setCondition(cond);
    }

    /**
     * Rows-only counterpart of the columns-only addBandStyle. Both use rule (1, 1, 15, 8190).
     */
    private void addRightStyle() {
        StyleRef ref = defaultRef();

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setColumns(false);

        cond.setStyle(ref);

        cond.setRule(new StyleRule((short) 1, 1, 15, 8190));
        setCondition(cond);
    }

    /**
     * Sets the four individual sides: bottom medium, right, left and top thin.
     */
    private void addStripeStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyRight(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);

        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 15, 15, 8190));
        setCondition(cond);


    }

    /**
     * Only a medium top is added to the accent ref.
     */
    private void addBandStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 1, 1, 15, 8190));
        setCondition(cond);
    }


    /**
     * Total flag set on a rows-only condition with no StyleRule. The addFrameStyle call right
     * after registers the columns-only total condition.
     */
    private void addFlaggedStyle() {
        StyleRef ref = defaultRef();

        applyTop(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setColumns(false);
        cond.setTotal(true);
        cond.setStyle(ref);
        setCondition(cond);
    }

    /**
     * Columns-only total condition. It shares the double top and medium left of addFlaggedStyle
     * but has no bottom border and uses an accent ref.
     */
    private void addFrameStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyTop(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);
        applyLeft(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setTotal(true);
        cond.setStyle(ref);
        setCondition(cond);
    }

    /**
     * The rows rule (2, 15, 15, 1) is addFillStyle's rule with the first value changed from 1 to
     * 2.
     */
    private void addSubtotalStyle() {
        StyleRef ref = defaultRef();

        applyBottom(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 15, 15, 1));
        setCondition(cond);
    }

    /**
     * Rule (2, 1, 15, 1) is addLinkedStyle's rule with the first value changed to 2, without that
     * method's index settings.
     */
    private void addGrandTotalStyle() {
        StyleRef ref = ref(FontSlot.BOLD, BorderSlot.DARK, ColorPalette.ACCENT);

        applyBottom(ref, SideSlot.THICK, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.THIN, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 1, 15, 1));
        setCondition(cond);
    }

    /**
     * This is the only ref in this set on which clearBorders is called. The call comes before the
     * single applyBottom, so the double bottom is added after the clear.
     */
    private void addAccentStyle() {
        StyleRef ref = accentRef(FontSlot.NORMAL, AlignSlot.CENTER, FormatSlot.SOLID, BorderSlot.CLEAR, ColorPalette.HIGHLIGHT);
        ref.clearBorders();

        applyBottom(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 8, 15, 1));
        setCondition(cond);
    }

    /**
     * Same shape as addLinkedStyle (true first flag, zero indices, rows) but with a medium top and
     * bottom and rule (2, 15, 15, 8190).
     */
    private void addColumnStyle() {
        StyleRef ref = defaultRef();

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), true, false, false);
        cond.setRows(true);
        cond.setStyle(ref);

        cond.setStartIndex(0);
        cond.setEndIndex(0);

        cond.setRule(new StyleRule((short) 2, 15, 15, 8190));
        setCondition(cond);
    }

    /**
     * Same condition shape as addColumnStyle, differing in the rule's second value (1 instead of
     * 15). The ref is bold, DARK-bordered and ACCENT-colored.
     */
    private void addRowStyle() {
        StyleRef ref = ref(FontSlot.BOLD, BorderSlot.DARK, ColorPalette.ACCENT);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyTop(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), true, false, false);
        cond.setRows(true);
        cond.setStyle(ref);

        cond.setStartIndex(0);
        cond.setEndIndex(0);

        cond.setRule(new StyleRule((short) 2, 1, 15, 8190));
        setCondition(cond);
    }

    /**
     * addFooterStyle, addLabelStyle and addValueStyle build identical refs and columns-only
     * conditions. They differ only in the rule's second value: 1, 6 and 8.
     */
    private void addFooterStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 1, 15, 8190));
        setCondition(cond);
    }

    /**
     * Second of the three identical columns-only conditions, using second rule value 6.
     */
    private void addLabelStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 6, 15, 8190));
        setCondition(cond);
    }

    /**
     * Third of the three, using second rule value 8.
     */
    private void addValueStyle() {
        StyleRef ref = ref(FontSlot.NORMAL, BorderSlot.CLEAR);

        applyBottom(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, false, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 8, 15, 8190));
        setCondition(cond);
    }

    /**
     * First of the three adders whose create call has the second flag true. All three are
     * columns-only on a frame ref with a double bottom. Page and field add a medium outer border
     * and differ only in rule (2, 1, 1, 1) versus (2, 6, 15, 1).
     */
    private void addPageStyle() {
        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, true, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 1, 1, 1));
        setCondition(cond);
    }

    /**
     * Same as addPageStyle apart from rule (2, 6, 15, 1), whose second value also appears in
     * addLabelStyle.
     */
    private void addFieldStyle() {
        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);
        applyOuter(ref, SideSlot.MEDIUM, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, true, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 6, 15, 1));
        setCondition(cond);
    }

    /**
     * Like addPageStyle without the outer border, using rule (2, 8, 1, 1).
     */
    private void addItemStyle() {
        StyleRef ref = frameRef();

        applyBottom(ref, SideSlot.DOUBLE, ColorSlot.AUTOMATIC);

        CellCondition cond = CellCondition.create(coord(), false, true, false);
        cond.setRows(false);
        cond.setColumns(true);
        cond.setStyle(ref);
        cond.setRule(new StyleRule((short) 2, 8, 1, 1));
        setCondition(cond);
    }
}
