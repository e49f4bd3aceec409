/*
 * Registers a fixed list of cell conditions in its constructor; seven of them point at one shared
 * NORMAL body ref, and the rest use refs built per method. The constructor calls StyleBase with
 * the context and fixed flags, creates baseStyle, and only then calls the add methods. Each add
 * method makes one CellCondition over getRange(), sets its flags, target and optional FormatSpec,
 * and passes it to addCondition, so the constructor's call order is the order conditions reach
 * addCondition.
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
public class StatusStyles extends StyleBase {

    /**
     * DATA-scoped VALUE/BODY ref of Kind.NORMAL, created once. The same reference is the target of
     * the first seven registered conditions and of addFrameLayer's.
     */
    private final StyleRef baseStyle;

    /**
     * baseStyle has to be assigned before the add calls, because a method reading it earlier would
     * see null and pass that to setTarget. The second boolean given to StyleBase is true here,
     * where DefaultStyles passes false.
     */
    public StatusStyles(PivotContext moonbeam) {
        super(moonbeam, true, true, Mode.STANDARD);
        baseStyle = createRef(Scope.DATA, Target.VALUE, Region.BODY, Kind.NORMAL);
        addBaseLayer();
        addThinBorder();
        addThickBorder();
        addPlainBorder();
        addHiddenLayer();
        addShadeLayer();
        addDefaultLayer();
        addHeaderLayer();
        addFrameLayer();
        addTextLayer();
        addNoteLayer();
        addLabelLayer();
        addNumberLayer();
        addTotalLayer();
        addSumLayer();
        addCheckLayer();
        addNoteDefault();
        addLabelDefault();
        addNumberDefault();
        addTotalHidden();
    }

    /**
     * Selection condition (flag false) on baseStyle, with no flags or format.
     */
    private void addBaseLayer() {
        CellCondition meadow = CellCondition.createSelection(getRange(), false);
        meadow.setTarget(baseStyle);
        addCondition(meadow);
    }

    /**
     * A level condition with arguments (short) 1 and 15 on baseStyle; no edge is applied.
     */
    private void addThinBorder() {
        CellCondition canyon = CellCondition.createLevel(getRange(), (short) 1, 15);
        canyon.setTarget(baseStyle);
        addCondition(canyon);
    }

    /**
     * Same as addThinBorder, with the short argument 2.
     */
    private void addThickBorder() {
        CellCondition prairie = CellCondition.createLevel(getRange(), (short) 2, 15);
        prairie.setTarget(baseStyle);
        addCondition(prairie);
    }

    /**
     * Span condition (flag false) on baseStyle, with no flags or format.
     */
    private void addPlainBorder() {
        CellCondition savanna = CellCondition.createSpan(getRange(), false);
        savanna.setTarget(baseStyle);
        addCondition(savanna);
    }

    /**
     * Same DATA/VALUE/BODY combination as baseStyle, but with Kind.ACTIVE, on an enabled
     * level-only condition for 2.
     */
    private void addHeaderLayer() {
        StyleRef lagoon = createRef(Scope.DATA, Target.VALUE, Region.BODY, Kind.ACTIVE);

        CellCondition oasis = CellCondition.createLevelOnly(getRange(), (short) 2);
        oasis.setEnabled(true);
        oasis.setTarget(lagoon);
        addCondition(oasis);
    }

    /**
     * The condition is enabled and not hidden: a full condition with startsOpen set, targeting
     * baseStyle.
     */
    private void addHiddenLayer() {
        CellCondition archipelago = CellCondition.createFull(getRange(), false, false, false);
        archipelago.setEnabled(true);
        archipelago.setStartsOpen(true);
        archipelago.setTarget(baseStyle);
        addCondition(archipelago);
    }

    /**
     * Disabled, hidden counterpart of addHiddenLayer, with the second createFull flag true and
     * startsOpen set.
     */
    private void addShadeLayer() {
        CellCondition tundra = CellCondition.createFull(getRange(), false, true, false);
        tundra.setHidden(true);
        tundra.setEnabled(false);
        tundra.setStartsOpen(true);
        tundra.setTarget(baseStyle);
        addCondition(tundra);
    }

    /**
     * Enabled, with endsOpen set and all createFull flags false.
     */
    private void addDefaultLayer() {
        CellCondition steppe = CellCondition.createFull(getRange(), false, false, false);
        steppe.setEnabled(true);
        steppe.setEndsOpen(true);
        steppe.setTarget(baseStyle);
        addCondition(steppe);
    }

    /**
     * First FormatSpec in this file; addTotalHidden's format differs from it only in the last
     * argument, 8190 instead of 8191.
     */
    private void addFrameLayer() {
        CellCondition harbor = CellCondition.createFull(getRange(), false, false, false);
        harbor.setEnabled(true);
        harbor.setTarget(baseStyle);

        FormatSpec habitat = new FormatSpec((short) 2, 15, 15, 8191);
        harbor.setFormat(habitat);
        addCondition(harbor);
    }

    /**
     * Uses Scope.ALL where baseStyle uses Scope.DATA, with Kind.ACTIVE and FormatSpec (2, 8, 15,
     * 1).
     */
    private void addTextLayer() {
        StyleRef fjord = createRef(Scope.ALL, Target.VALUE, Region.BODY, Kind.ACTIVE);
        CellCondition tide = CellCondition.createFull(getRange(), false, false, false);
        tide.setEnabled(true);
        tide.setTarget(fjord);

        FormatSpec marina = new FormatSpec((short) 2, 8, 15, 1);

        tide.setFormat(marina);
        addCondition(tide);
    }

    /**
     * Locked condition on a DATA/VALUE/GROUP EMPTY ref. addCheckLayer registers the same ref
     * combination and FormatSpec disabled and hidden.
     */
    private void addNoteLayer() {
        StyleRef borealis = createRef(Scope.DATA, Target.VALUE, Region.GROUP, Kind.EMPTY);
        CellCondition glacier = CellCondition.createFull(getRange(), false, false, false);
        glacier.setEnabled(true);
        glacier.setTarget(borealis);
        glacier.setLocked(true);
        FormatSpec dune = new FormatSpec((short) 1, 1, 15, 1);
        glacier.setFormat(dune);
        addCondition(glacier);
    }

    /**
     * Applies a thin right edge through applyEdgeB to an ALL/BLANK/DETAIL EMPTY ref.
     * addNoteDefault builds the same combination without that edge, disabled and hidden, with the
     * same FormatSpec (1, 2, 15, 1).
     */
    private void addLabelLayer() {
        StyleRef chinookStyle = createRef(Scope.ALL, Target.BLANK, Region.DETAIL, Kind.EMPTY);
        applyEdgeB(chinookStyle, Side.RIGHT, Edge.THIN);
        CellCondition chinook = CellCondition.createFull(getRange(), false, false, false);
        chinook.setEnabled(true);
        chinook.setTarget(chinookStyle);
        chinook.setLocked(true);
        chinook.setFormat(new FormatSpec((short) 1, 2, 15, 1));
        addCondition(chinook);
    }

    /**
     * Starts from gridRef() and applies three edges: thin bottom edges through applyEdgeA and
     * applyEdgeC, and a double right edge through applyEdgeB. The condition is locked and enabled,
     * with format second argument 4.
     */
    private void addNumberLayer() {
        StyleRef solstice = gridRef();
        applyEdgeA(solstice, Side.BOTTOM, Edge.THIN);
        applyEdgeB(solstice, Side.RIGHT, Edge.DOUBLE);
        applyEdgeC(solstice, Side.BOTTOM, Edge.THIN);
        CellCondition zephyr = CellCondition.createFull(getRange(), false, false, false);
        zephyr.setEnabled(true);
        zephyr.setTarget(solstice);
        zephyr.setLocked(true);
        FormatSpec square = new FormatSpec((short) 1, 4, 15, 1);
        zephyr.setFormat(square);
        addCondition(zephyr);
    }

    /**
     * The only condition here created with the first two createFull flags true, and the only one
     * that sets endRow and endCol, both to 0. Its ref is resolved rather than created.
     */
    private void addTotalLayer() {
        StyleRef caramel = resolveRef(Scope.ALL, Target.VALUE, Region.BODY, Kind.EMPTY);
        CellCondition sprout = CellCondition.createFull(getRange(), true, true, false);
        sprout.setEnabled(true);
        sprout.setTarget(caramel);
        sprout.setEndRow(0);
        sprout.setEndCol(0);
        sprout.setLocked(true);
        FormatSpec grove = new FormatSpec((short) 1, 4, 15, 1);
        sprout.setFormat(grove);
        addCondition(sprout);
    }

    /**
     * Targets accentRef() and is neither locked nor hidden; the format's second argument is 8.
     */
    private void addSumLayer() {
        StyleRef meridian = accentRef();
        CellCondition drizzle = CellCondition.createFull(getRange(), false, false, false);
        drizzle.setEnabled(true);
        drizzle.setTarget(meridian);
        FormatSpec vortex = new FormatSpec((short) 1, 8, 15, 1);
        drizzle.setFormat(vortex);
        addCondition(drizzle);
    }

    private void addCheckLayer() {
        StyleRef zenith = createRef(Scope.DATA, Target.VALUE, Region.GROUP, Kind.EMPTY);
        CellCondition torus = CellCondition.createFull(getRange(), false, false, false);
        torus.setEnabled(false);
        torus.setHidden(true);
        torus.setTarget(zenith);
        torus.setLocked(true);
        FormatSpec lattice = new FormatSpec((short) 1, 1, 15, 1);
        torus.setFormat(lattice);
        addCondition(torus);
    }

    private void addNoteDefault() {
        StyleRef oxbow = createRef(Scope.ALL, Target.BLANK, Region.DETAIL, Kind.EMPTY);
        CellCondition badlands = CellCondition.createFull(getRange(), false, false, false);
        badlands.setEnabled(false);
        badlands.setHidden(true);
        badlands.setTarget(oxbow);
        badlands.setLocked(true);
        FormatSpec canyonrim = new FormatSpec((short) 1, 2, 15, 1);
        badlands.setFormat(canyonrim);
        addCondition(badlands);
    }

    /**
     * Resolves an ALL-scope ref and applies thin bottom edges through three helpers (A, C and D)
     * before the disabled, hidden, locked condition takes it.
     */
    private void addLabelDefault() {
        StyleRef estuary = resolveScopeRef(Scope.ALL);
        applyEdgeA(estuary, Side.BOTTOM, Edge.THIN);
        applyEdgeC(estuary, Side.BOTTOM, Edge.THIN);
        applyEdgeD(estuary, Side.BOTTOM, Edge.THIN);
        CellCondition backwater = CellCondition.createFull(getRange(), false, false, false);
        backwater.setEnabled(false);
        backwater.setHidden(true);
        backwater.setTarget(estuary);
        backwater.setLocked(true);
        backwater.setFormat(new FormatSpec((short) 1, 4, 15, 1));
        addCondition(backwater);
    }

    /**
     * Disabled and hidden, with fontRef() as target and FormatSpec (2, 8, 15, 1), the same values
     * as addTextLayer's format.
     */
    private void addNumberDefault() {
        CellCondition galaxy = CellCondition.createFull(getRange(), false, false, false);
        galaxy.setEnabled(false);
        galaxy.setHidden(true);
        galaxy.setTarget(fontRef());
        galaxy.setFormat(new FormatSpec((short) 2, 8, 15, 1));
        addCondition(galaxy);
    }

    /**
     * Final condition: disabled and hidden, with an EMPTY kind resolved from a null first
     * argument, and FormatSpec (2, 15, 15, 8190).
     */
    private void addTotalHidden() {
        StyleRef nebula = resolveKindRef(null, Kind.EMPTY);
        CellCondition quasar = CellCondition.createFull(getRange(), false, false, false);
        quasar.setEnabled(false);
        quasar.setHidden(true);
        quasar.setTarget(nebula);
        quasar.setFormat(new FormatSpec((short) 2, 15, 15, 8190));
        addCondition(quasar);
    }
}
