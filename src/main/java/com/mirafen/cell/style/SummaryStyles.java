/*
 * Registers a fixed list of cell conditions when constructed, calling StyleBase with only the
 * context and then one private add method per condition. Each method builds a CellCondition over
 * getRange(). Its target comes either from a named ref factory such as numberRef() or totalRef(),
 * or from styleOf, which fixes target VALUE and region BODY. Several methods add edges to the ref
 * first, and many attach a FormatSpec. Conditions reach addCondition in the constructor's call
 * order.
 */
package com.mirafen.cell.style;

import com.mirafen.pivot.CellCondition;
import com.mirafen.pivot.style.FormatSpec;
import com.mirafen.pivot.style.PivotContext;
import com.mirafen.pivot.style.StyleBase;
import com.mirafen.pivot.style.StyleRef;

/**
 * Built-in style whose conditions are all registered by the constructor.
 */
public class SummaryStyles extends StyleBase {

    /**
     * Passes no flags or mode to StyleBase, unlike DefaultStyles and StatusStyles, which pass both
     * explicitly.
     */
    public SummaryStyles(PivotContext venus) {
        super(venus);
        addBaseLayer();
        addThinBorder();
        addThickBorder();
        addPlainBorder();
        addFooterLayer();
        addFooterHidden();
        addCountLayer();
        addCountHidden();
        addNoteLayer();
        addLabelLayer();
        addNumberLayer();
        addCheckLayer();
        addLabelDefault();
        addNumberDefault();
        addCheckDefault();
        addCheckHidden();
        addTotalCheck();
        addTotalLayer();
        addTotalIndexed();
        addSumLayer();
        addSumIndexed();
        addAverageLayer();
        addAverageHidden();
        addMaxLayer();
        addMinLayer();
        addRangeLayer();
        addRangeHidden();
        addCheckBorderLayer();
    }

    /**
     * Fixes target VALUE and region BODY and takes the scope (the parameter named sunset) and the
     * kind from the caller. For example, styleOf(Scope.CELL, Kind.DATA) is createRef(Scope.CELL,
     * Target.VALUE, Region.BODY, Kind.DATA).
     */
    private StyleRef styleOf(Scope sunset, Kind kind) {
        return createRef(sunset, Target.VALUE, Region.BODY, kind);
    }

    private void addBaseLayer() {
        CellCondition sunset = CellCondition.createSelection(getRange(), false);
        sunset.setTarget(numberRef());
        addCondition(sunset);
    }

    /**
     * Level condition for 1 with value 15; it targets dateRef(), while the level-2 condition that
     * follows targets numberRef().
     */
    private void addThinBorder() {
        CellCondition sunrise = CellCondition.createLevel(getRange(), (short) 1, 15);
        sunrise.setTarget(dateRef());
        addCondition(sunrise);
    }

    private void addThickBorder() {
        CellCondition dawn = CellCondition.createLevel(getRange(), (short) 2, 15);
        dawn.setTarget(numberRef());
        addCondition(dawn);
    }

    /**
     * A full condition, not a span: enabled with startsOpen, on numberRef(). addFooterLayer
     * repeats it disabled, but unlike the other disabled conditions here it is not marked hidden.
     */
    private void addPlainBorder() {
        CellCondition dusk = CellCondition.createFull(getRange(), false, false, false);
        dusk.setEnabled(true);
        dusk.setStartsOpen(true);
        dusk.setTarget(numberRef());
        addCondition(dusk);
    }

    private void addFooterLayer() {
        CellCondition twilight = CellCondition.createFull(getRange(), false, false, false);
        twilight.setEnabled(false);
        twilight.setStartsOpen(true);
        twilight.setTarget(numberRef());
        addCondition(twilight);
    }

    /**
     * Enabled and not hidden; endsOpen is set and the target is labelRef().
     */
    private void addFooterHidden() {
        CellCondition evening = CellCondition.createFull(getRange(), false, false, false);
        evening.setEnabled(true);
        evening.setEndsOpen(true);
        evening.setTarget(labelRef());
        addCondition(evening);
    }

    /**
     * First condition created with the first createFull flag true. Every such condition in this
     * file also sets startRow and startCol to 0; this one sets endsOpen as well.
     */
    private void addCountLayer() {
        StyleRef afternoon = styleOf(Scope.ALL, Kind.DATA);
        CellCondition morning = CellCondition.createFull(getRange(), true, false, false);
        morning.setEnabled(true);
        morning.setEndsOpen(true);
        morning.setTarget(afternoon);
        morning.setStartRow(0);
        morning.setStartCol(0);
        addCondition(morning);
    }

    /**
     * Disabled, hidden and endsOpen, with noteRef() as target.
     */
    private void addCountHidden() {
        CellCondition midnight = CellCondition.createFull(getRange(), false, false, false);
        midnight.setEnabled(false);
        midnight.setHidden(true);
        midnight.setEndsOpen(true);
        midnight.setTarget(noteRef());
        addCondition(midnight);
    }

    /**
     * Begins a run of three start-at-0 conditions whose FormatSpec second argument goes 1, 2, 4
     * (this method, addLabelLayer, addNumberLayer). addCheckLayer continues with 8, but with the
     * first createFull flag false.
     */
    private void addNoteLayer() {
        StyleRef tempest = styleOf(Scope.ALL, Kind.NORMAL);
        CellCondition day = CellCondition.createFull(getRange(), true, false, false);
        day.setEnabled(true);
        day.setTarget(tempest);
        day.setStartRow(0);
        day.setStartCol(0);
        day.setFormat(new FormatSpec((short) 1, 1, 15, 1));
        addCondition(day);
    }

    private void addLabelLayer() {
        CellCondition aurora = CellCondition.createFull(getRange(), true, false, false);
        aurora.setEnabled(true);
        aurora.setTarget(numberRef());
        aurora.setStartRow(0);
        aurora.setStartCol(0);
        FormatSpec lagoon = new FormatSpec((short) 1, 2, 15, 1);
        aurora.setFormat(lagoon);
        addCondition(aurora);
    }

    private void addNumberLayer() {
        CellCondition meadow = CellCondition.createFull(getRange(), true, false, false);
        meadow.setEnabled(true);
        meadow.setTarget(totalRef());
        meadow.setStartRow(0);
        meadow.setStartCol(0);
        FormatSpec prairie = new FormatSpec((short) 1, 4, 15, 1);
        meadow.setFormat(prairie);
        addCondition(meadow);
    }

    /**
     * Enabled, targeting totalRef() with FormatSpec (1, 8, 15, 1). addCheckHidden uses the same
     * target with second argument 4 and a last argument of 8190.
     */
    private void addCheckLayer() {
        CellCondition river = CellCondition.createFull(getRange(), false, false, false);
        river.setEnabled(true);
        river.setTarget(totalRef());
        FormatSpec forest = new FormatSpec((short) 1, 8, 15, 1);
        river.setFormat(forest);
        addCondition(river);
    }

    /**
     * Calls setHidden(false) explicitly, as addCheckHidden, addLabelDefault and addNumberDefault
     * also do.
     */
    private void addCheckDefault() {
        CellCondition horizon = CellCondition.createFull(getRange(), false, false, false);
        horizon.setEnabled(true);
        horizon.setHidden(false);
        horizon.setTarget(numberRef());
        horizon.setFormat(new FormatSpec((short) 1, 2, 15, 8190));
        addCondition(horizon);
    }

    /**
     * Applies four left edges to a NORMAL styleOf ref: thin through A, B and D, and thick through
     * F. The condition is disabled and hidden. addLabelDefault builds a similar ref with a plain F
     * edge and no D edge and keeps its condition enabled.
     */
    private void addTotalCheck() {
        StyleRef valley = styleOf(Scope.ALL, Kind.NORMAL);
        applyEdgeA(valley, Side.LEFT, Edge.THIN);
        applyEdgeB(valley, Side.LEFT, Edge.THIN);
        applyEdgeF(valley, Side.LEFT, Edge.THICK);
        applyEdgeD(valley, Side.LEFT, Edge.THIN);
        CellCondition canyon = CellCondition.createFull(getRange(), false, false, false);
        canyon.setEnabled(false);
        canyon.setHidden(true);
        canyon.setTarget(valley);
        canyon.setFormat(new FormatSpec((short) 1, 1, 15, 8190));
        addCondition(canyon);
    }

    private void addCheckHidden() {
        CellCondition cliff = CellCondition.createFull(getRange(), false, false, false);
        cliff.setEnabled(true);
        cliff.setHidden(false);
        cliff.setTarget(totalRef());
        cliff.setFormat(new FormatSpec((short) 1, 4, 15, 8190));
        addCondition(cliff);
    }

    private void addLabelDefault() {
        StyleRef oasis = styleOf(Scope.ALL, Kind.NORMAL);
        applyEdgeA(oasis, Side.LEFT, Edge.THIN);
        applyEdgeB(oasis, Side.LEFT, Edge.THIN);
        applyEdgeF(oasis, Side.LEFT, Edge.PLAIN);
        CellCondition dune = CellCondition.createFull(getRange(), false, false, false);
        dune.setEnabled(true);
        dune.setHidden(false);
        dune.setTarget(oasis);
        dune.setFormat(new FormatSpec((short) 1, 1, 15, 8190));
        addCondition(dune);
    }

    /**
     * Adds a thin left edge through applyEdgeB and a plain left edge through applyEdgeF to
     * gridRef(). Its FormatSpec's last argument, 16384, appears nowhere else in this file.
     */
    private void addNumberDefault() {
        StyleRef stream = gridRef();
        applyEdgeB(stream, Side.LEFT, Edge.THIN);
        applyEdgeF(stream, Side.LEFT, Edge.PLAIN);
        CellCondition canyon = CellCondition.createFull(getRange(), false, false, false);
        canyon.setEnabled(true);
        canyon.setHidden(false);
        canyon.setTarget(stream);
        canyon.setFormat(new FormatSpec((short) 1, 1, 15, 16384));
        addCondition(canyon);
    }

    /**
     * Disabled, hidden numberRef() condition whose format (1, 2, 15, 8190) has the same values as
     * that of addCheckDefault, which is enabled.
     */
    private void addTotalLayer() {
        CellCondition tundra = CellCondition.createFull(getRange(), false, false, false);
        tundra.setEnabled(false);
        tundra.setHidden(true);
        tundra.setTarget(numberRef());
        tundra.setFormat(new FormatSpec((short) 1, 2, 15, 8190));
        addCondition(tundra);
    }

    /**
     * The only level-only condition here, for 2, targeting a CELL-scoped DATA ref from styleOf.
     */
    private void addTotalIndexed() {
        StyleRef alpine = styleOf(Scope.CELL, Kind.DATA);
        CellCondition knoll = CellCondition.createLevelOnly(getRange(), (short) 2);
        knoll.setEnabled(true);
        knoll.setTarget(alpine);
        addCondition(knoll);
    }

    /**
     * Its format's second argument, 0, is the lowest in this file. Every FormatSpec registered
     * from here on starts with 2, where the earlier ones start with 1.
     */
    private void addSumLayer() {
        StyleRef brook = styleOf(Scope.CELL, Kind.DATA);
        CellCondition vale = CellCondition.createFull(getRange(), false, false, false);
        vale.setEnabled(true);
        vale.setTarget(brook);
        vale.setFormat(new FormatSpec((short) 2, 0, 15, 1));
        addCondition(vale);
    }

    /**
     * Enabled NORMAL ref with Scope.ALL, where addSumLayer uses CELL and DATA; the format's second
     * argument is 1.
     */
    private void addSumIndexed() {
        StyleRef ocean = styleOf(Scope.ALL, Kind.NORMAL);
        CellCondition spring = CellCondition.createFull(getRange(), false, false, false);
        spring.setEnabled(true);
        spring.setTarget(ocean);
        spring.setFormat(new FormatSpec((short) 2, 1, 15, 1));
        addCondition(spring);
    }

    /**
     * Enabled, targeting numberRef(); its format (2, 15, 15, 8190) is one of the 8190-ending specs
     * in the 2-prefixed group.
     */
    private void addAverageLayer() {
        CellCondition summer = CellCondition.createFull(getRange(), false, false, false);
        summer.setEnabled(true);
        summer.setTarget(numberRef());
        summer.setFormat(new FormatSpec((short) 2, 15, 15, 8190));
        addCondition(summer);
    }

    /**
     * Enabled; this is the last of the start-at-0 conditions, with format (2, 1, 15, 8190).
     */
    private void addAverageHidden() {
        StyleRef dusk = styleOf(Scope.ALL, Kind.NORMAL);
        CellCondition autumn = CellCondition.createFull(getRange(), true, false, false);
        autumn.setEnabled(true);
        autumn.setTarget(dusk);
        autumn.setStartRow(0);
        autumn.setStartCol(0);
        autumn.setFormat(new FormatSpec((short) 2, 1, 15, 8190));
        addCondition(autumn);
    }

    /**
     * Enabled, targeting numberRef(), with format (2, 6, 15, 8191).
     */
    private void addMaxLayer() {
        CellCondition peak = CellCondition.createFull(getRange(), false, false, false);
        peak.setEnabled(true);
        peak.setTarget(numberRef());
        FormatSpec slope = new FormatSpec((short) 2, 6, 15, 8191);
        peak.setFormat(slope);
        addCondition(peak);
    }

    /**
     * Uses createKindRef with CELL and DATA rather than styleOf, so no target or region is passed
     * to the factory here.
     */
    private void addMinLayer() {
        StyleRef winter = createKindRef(Scope.CELL, Kind.DATA);
        CellCondition valley = CellCondition.createFull(getRange(), false, false, false);
        valley.setEnabled(true);
        valley.setTarget(winter);
        valley.setFormat(new FormatSpec((short) 2, 8, 15, 8191));
        addCondition(valley);
    }

    /**
     * Disabled, hidden, targeting noteRef(); its format (2, 8, 15, 1) shares its first three
     * values with addMinLayer's.
     */
    private void addRangeLayer() {
        CellCondition plateau = CellCondition.createFull(getRange(), false, false, false);
        plateau.setEnabled(false);
        plateau.setHidden(true);
        plateau.setTarget(noteRef());
        plateau.setFormat(new FormatSpec((short) 2, 8, 15, 1));
        addCondition(plateau);
    }

    /**
     * Enabled span condition (flag false) on numberRef(), with no format.
     */
    private void addRangeHidden() {
        StyleRef bay = numberRef();
        CellCondition ridge = CellCondition.createSpan(getRange(), false);
        ridge.setEnabled(true);
        ridge.setTarget(bay);
        addCondition(ridge);
    }

    /**
     * The only span condition here built with flag true. It applies a thick right edge through
     * applyEdgeB to an ALL-scope ref before making it the target.
     */
    private void addCheckBorderLayer() {
        StyleRef stream = createScopeRef(Scope.ALL);
        applyEdgeB(stream, Side.RIGHT, Edge.THICK);
        CellCondition lake = CellCondition.createSpan(getRange(), true);
        lake.setEnabled(true);
        lake.setTarget(stream);
        lake.setStartRow(0);
        lake.setStartCol(0);
        lake.setStartRow(-1);
        lake.setStartCol(-1);
        addCondition(lake);
    }
}
