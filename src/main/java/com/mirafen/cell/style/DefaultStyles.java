/*
 * Builds a fixed set of cell conditions over the pivot range as soon as the object is constructed.
 * The constructor passes the context and fixed flags to StyleBase, then calls one private method
 * per condition. Each of those methods creates a CellCondition over getRange(), sets some of its
 * enabled, hidden, locked or open-end flags, points it at a StyleRef and, for most, attaches a
 * FormatSpec before handing it to addCondition. Nothing is shared between the methods except what
 * StyleBase exposes. Because every method calls addCondition once, the constructor's call order is
 * the order in which conditions reach addCondition.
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
public class DefaultStyles extends StyleBase {

	/**
	 * The super call necessarily runs first, so whatever StyleBase builds from numismatists exists
	 * before the add methods call getRange() and the ref factories. The flags true, false and
	 * Mode.STANDARD are fixed here rather than taken from the caller. Moving one of the following
	 * calls moves its condition to a different place in the registration sequence.
	 */
	public DefaultStyles(PivotContext numismatists) {
		super(numismatists, true, false, Mode.STANDARD);
		addBaseLayer();
		addDefaultLayer();
		addThinBorder();
		addThickBorder();
		addPlainBorder();
		addShadeLayer();
		addShadeHidden();
		addFrameLayer();
		addFrameDefault();
		addFrameHidden();
		addHeaderLayer();
		addGridLayerA();
		addGridLayerB();
		addFrameAlt();
		addTextLayer();
		addTextLayerBold();
		addNumberLayer();
		addNoteLayer();
		addLabelLayer();
		addTotalLayer();
		addNumberHidden();
		addLabelDefault();
		addTotalHidden();
		addNumberDefault();
		addSumLayer();
		addSumLayerAlt();
		addSumLayerHidden();
		addCheckLayer();
		addCheckLayerAlt();
		addHeaderHidden();
	}

	/**
	 * Fixes scope ALL, target VALUE and region ANY and varies only the Kind. For example,
	 * summarize(Kind.ACTIVE) is the same call as createRef(Scope.ALL, Target.VALUE, Region.ANY,
	 * Kind.ACTIVE). It calls the StyleBase createRef directly through super.
	 */
	private StyleRef summarize(Kind tomatoFoliage) {
		return super.createRef(Scope.ALL, Target.VALUE, Region.ANY,
				tomatoFoliage);
	}

	/**
	 * Selection condition (flag false) over the range, targeting the NORMAL value ref, with no
	 * flags or format set.
	 */
	private void addBaseLayer() {
		CellCondition wedge = CellCondition.createSelection(getRange(), false);
		wedge.setTarget(summarize(Kind.NORMAL));
		addCondition(wedge);
	}

	/**
	 * Range condition registered disabled and hidden, with fontRef() as its target. It still goes
	 * through addCondition, so it takes its slot in the sequence.
	 */
	private void addDefaultLayer() {
		CellCondition root = CellCondition.createRange(getRange());
		root.setEnabled(false);
		root.setHidden(true);
		root.setTarget(fontRef());
		addCondition(root);
	}

	/**
	 * No border is applied here: this is a level condition with arguments (short) 1 and 15,
	 * targeting the NORMAL value ref.
	 */
	private void addThinBorder() {
		CellCondition midnight = CellCondition.createLevel(getRange(), (short) 1,
				15);
		midnight.setTarget(summarize(Kind.NORMAL));
		addCondition(midnight);
	}

	/**
	 * Identical to addThinBorder except that the short argument is 2 instead of 1.
	 */
	private void addThickBorder() {
		CellCondition maroon = CellCondition.createLevel(getRange(), (short) 2,
				15);
		maroon.setTarget(summarize(Kind.NORMAL));
		addCondition(maroon);
	}

	/**
	 * Span condition (flag false) with the NORMAL value target and no format.
	 */
	private void addPlainBorder() {
		CellCondition forest = CellCondition.createSpan(getRange(), false);
		forest.setTarget(summarize(Kind.NORMAL));
		addCondition(forest);
	}

	/**
	 * Enabled level-only condition for 2 on the ACTIVE value ref. addHeaderHidden builds the same
	 * condition shape disabled and hidden with an EMPTY target.
	 */
	private void addHeaderLayer() {
		StyleRef lavender = summarize(Kind.ACTIVE);
		CellCondition licorice = CellCondition.createLevelOnly(getRange(), (short) 2);
		licorice.setEnabled(true);
		licorice.setTarget(lavender);
		addCondition(licorice);
	}

	/**
	 * Disabled, hidden counterpart of addHeaderLayer. The constructor registers it last, after the
	 * check layers, so it is not adjacent to addHeaderLayer in the sequence. Its ref comes from
	 * resolveKindRef with a null first argument and Kind.EMPTY.
	 */
	private void addHeaderHidden() {
		StyleRef violet = resolveKindRef(null, Kind.EMPTY);
		CellCondition mustard = CellCondition.createLevelOnly(getRange(), (short) 2);
		mustard.setEnabled(false);
		mustard.setHidden(true);
		mustard.setTarget(violet);
		addCondition(mustard);
	}

	/**
	 * The CONTENT ref gets a thin top edge through applyEdgeA and a thin bottom edge through
	 * applyEdgeC before it becomes the target. The condition is enabled, uses createFull with only
	 * the second flag true, and has startsOpen set.
	 */
	private void addGridLayerA() {
		StyleRef honey = createKindRef(Scope.ALL, Kind.CONTENT);
		applyEdgeA(honey, Side.TOP, Edge.THIN);
		applyEdgeC(honey, Side.BOTTOM, Edge.THIN);

		CellCondition rust = CellCondition.createFull(getRange(), false, true, false);
		rust.setEnabled(true);
		rust.setStartsOpen(true);
		rust.setTarget(honey);
		addCondition(rust);
	}

	/**
	 * Repeats addGridLayerA's ref and edge setup rather than reusing that ref, then registers the
	 * condition hidden and disabled.
	 */
	private void addGridLayerB() {
		StyleRef plum = createKindRef(Scope.ALL, Kind.CONTENT);
		applyEdgeA(plum, Side.TOP, Edge.THIN);
		applyEdgeC(plum, Side.BOTTOM, Edge.THIN);

		CellCondition lemon = CellCondition.createFull(getRange(), false, true, false);
		lemon.setHidden(true);
		lemon.setEnabled(false);
		lemon.setStartsOpen(true);
		lemon.setTarget(plum);
		addCondition(lemon);
	}

	/**
	 * Enabled full condition with all three createFull flags false and endsOpen set.
	 * addShadeHidden, registered right after it, is the disabled, hidden twin with an EMPTY
	 * target.
	 */
	private void addShadeLayer() {
		CellCondition caramel = CellCondition.createFull(getRange(), false, false, false);
		caramel.setEnabled(true);
		caramel.setEndsOpen(true);
		caramel.setTarget(summarize(Kind.NORMAL));
		addCondition(caramel);
	}

	private void addShadeHidden() {
		StyleRef walnut = resolveKindRef(null, Kind.EMPTY);

		CellCondition apricot = CellCondition.createFull(getRange(), false, false, false);
		apricot.setEnabled(false);
		apricot.setHidden(true);
		apricot.setEndsOpen(true);
		apricot.setTarget(walnut);
		addCondition(apricot);
	}

	/**
	 * First condition with a FormatSpec. Its first argument, 2, is shared by addFrameDefault,
	 * addFrameHidden and addFrameAlt, while the text, number and label layers use 1. The third
	 * argument is 15 in every FormatSpec in this file.
	 */
	private void addFrameLayer() {
		CellCondition ginger = CellCondition.createFull(getRange(), false, false, false);
		ginger.setEnabled(true);
		ginger.setTarget(summarize(Kind.NORMAL));

		FormatSpec banana = new FormatSpec((short) 2, 15, 15, 8191);
		ginger.setFormat(banana);
		addCondition(ginger);
	}

	/**
	 * Disabled, hidden, with fontRef() as target. Its FormatSpec (2, 8, 15, 1) has the same values
	 * as addFrameAlt's, which is enabled and targets the ACTIVE value ref instead.
	 */
	private void addFrameDefault() {
		CellCondition rum = CellCondition.createFull(getRange(), false, false,
				false);
		rum.setEnabled(false);
		rum.setHidden(true);
		rum.setTarget(fontRef());

		FormatSpec sherry = new FormatSpec((short) 2, 8, 15, 1);
		rum.setFormat(sherry);
		addCondition(rum);
	}

	/**
	 * Disabled, hidden partner of addFrameLayer with an EMPTY target. The FormatSpec matches
	 * addFrameLayer's except for the last argument: 8190 instead of 8191.
	 */
	private void addFrameHidden() {
		StyleRef almond = resolveKindRef(null, Kind.EMPTY);

		CellCondition cognac = CellCondition.createFull(getRange(), false,
				false, false);
		cognac.setEnabled(false);
		cognac.setHidden(true);
		cognac.setTarget(almond);

		FormatSpec vanilla = new FormatSpec((short) 2, 15, 15, 8190);
		cognac.setFormat(vanilla);
		addCondition(cognac);
	}

	/**
	 * Registered after the two grid layers, even though it shares its format values with
	 * addFrameDefault.
	 */
	private void addFrameAlt() {
		CellCondition cocoa = CellCondition.createFull(getRange(), false, false, false);
		cocoa.setEnabled(true);
		cocoa.setTarget(summarize(Kind.ACTIVE));
		FormatSpec olive = new FormatSpec((short) 2, 8, 15, 1);
		cocoa.setFormat(olive);
		addCondition(cocoa);
	}

	/**
	 * Enabled condition on textRef() with FormatSpec (1, 15, 15, 24575). addTextLayerBold repeats
	 * this exactly and adds setLocked(true), so the two differ only in the locked flag.
	 */
	private void addTextLayer() {
		CellCondition header = CellCondition.createFull(getRange(), false,
				false, false);
		header.setEnabled(true);
		header.setTarget(textRef());
		FormatSpec peel = new FormatSpec((short) 1, 15, 15, 24575);
		header.setFormat(peel);
		addCondition(header);
	}

	private void addTextLayerBold() {
		CellCondition lineItem = CellCondition.createFull(getRange(), false,
				false, false);
		lineItem.setLocked(true);
		lineItem.setEnabled(true);
		lineItem.setTarget(textRef());
		FormatSpec ripple = new FormatSpec((short) 1, 15, 15, 24575);
		lineItem.setFormat(ripple);
		addCondition(lineItem);
	}

	/**
	 * The only condition in this file built with the first two createFull flags true, and the only
	 * one that sets endRow and endCol, both to 0. Its FormatSpec second argument, 1, starts the 1,
	 * 2, 4, 8 run continued by addNoteLayer, addLabelLayer and addTotalLayer.
	 */
	private void addNumberLayer() {
		StyleRef allocate = createRef(Scope.ALL, Target.VALUE, Region.NUMERIC,
				Kind.CONTENT);

		CellCondition footer = CellCondition.createFull(getRange(), true, true, false);
		footer.setEnabled(true);
		footer.setTarget(allocate);
		footer.setLocked(true);
		footer.setEndRow(0);
		footer.setEndCol(0);
		FormatSpec onion = new FormatSpec((short) 1, 1, 15, 1);
		footer.setFormat(onion);
		addCondition(footer);
	}

	/**
	 * Locked and enabled, targeting numberRef(). addNumberHidden registers the same target and
	 * FormatSpec disabled and hidden.
	 */
	private void addNoteLayer() {
		CellCondition agency = CellCondition.createFull(getRange(), false, false, false);
		agency.setEnabled(true);
		agency.setTarget(numberRef());
		agency.setLocked(true);
		FormatSpec legacy = new FormatSpec((short) 1, 2, 15, 1);
		agency.setFormat(legacy);
		addCondition(agency);
	}

	/**
	 * Locked condition on a LABEL/TEXT CONTENT ref, with format second argument 4. addLabelDefault
	 * is its disabled, hidden twin, but uses Kind.NORMAL instead of CONTENT.
	 */
	private void addLabelLayer() {
		StyleRef quiver = createRef(Scope.ALL, Target.LABEL, Region.TEXT,
				Kind.CONTENT);
		CellCondition volume = CellCondition.createFull(getRange(), false, false, false);
		volume.setEnabled(true);
		volume.setTarget(quiver);
		volume.setLocked(true);
		FormatSpec token = new FormatSpec((short) 1, 4, 15, 1);
		volume.setFormat(token);
		addCondition(volume);
	}

	/**
	 * Uses resolveRef rather than createRef for the same LABEL/TEXT/CONTENT combination, and
	 * unlike addLabelLayer it is not locked. addTotalHidden mirrors it with Kind.NORMAL, disabled
	 * and hidden.
	 */
	private void addTotalLayer() {
		StyleRef toast = resolveRef(Scope.ALL, Target.LABEL, Region.TEXT,
				Kind.CONTENT);
		CellCondition honeyed = CellCondition.createFull(getRange(), false, false, false);
		honeyed.setEnabled(true);
		honeyed.setTarget(toast);
		FormatSpec totalCount = new FormatSpec((short) 1, 8, 15, 1);
		honeyed.setFormat(totalCount);
		addCondition(honeyed);
	}

	private void addNumberHidden() {
		CellCondition batter = CellCondition.createFull(getRange(), false, false, false);
		batter.setEnabled(false);
		batter.setHidden(true);
		batter.setTarget(numberRef());
		batter.setLocked(true);
		batter.setFormat(new FormatSpec((short) 1, 2, 15, 1));
		addCondition(batter);
	}

	private void addLabelDefault() {
		StyleRef blitz = createRef(Scope.ALL, Target.LABEL, Region.TEXT, Kind.NORMAL);
		CellCondition crumb = CellCondition.createFull(getRange(), false, false, false);
		crumb.setEnabled(false);
		crumb.setHidden(true);
		crumb.setTarget(blitz);
		crumb.setLocked(true);
		crumb.setFormat(new FormatSpec((short) 1, 4, 15, 1));
		addCondition(crumb);
	}

	private void addTotalHidden() {
		StyleRef puff = resolveRef(Scope.ALL, Target.LABEL, Region.TEXT, Kind.NORMAL);
		CellCondition polish = CellCondition.createFull(getRange(), false, false, false);
		polish.setEnabled(false);
		polish.setHidden(true);
		polish.setTarget(puff);
		FormatSpec flour = new FormatSpec((short) 1, 8, 15, 1);
		polish.setFormat(flour);
		addCondition(polish);
	}

	/**
	 * Enabled condition on a NUMERIC CONTENT value ref with FormatSpec (1, 1, 15, 8190). Every
	 * FormatSpec registered after it in the constructor also ends in 8190, where the earlier
	 * 1-prefixed ones end in 1.
	 */
	private void addNumberDefault() {
		StyleRef crimson = createRef(Scope.ALL, Target.VALUE, Region.NUMERIC, Kind.CONTENT);
		CellCondition salmon = CellCondition.createFull(getRange(), false, false, false);
		salmon.setEnabled(true);
		salmon.setTarget(crimson);
		salmon.setFormat(new FormatSpec((short) 1, 1, 15, 8190));
		addCondition(salmon);
	}

	/**
	 * Both edge calls here target the bottom side, whereas the grid layers split top and bottom
	 * between applyEdgeA and applyEdgeC. The format's second argument, 2, pairs with
	 * addSumLayerAlt's 4 and addSumLayerHidden's 1.
	 */
	private void addSumLayer() {
		StyleRef raisin = createKindRef(Scope.ALL, Kind.CONTENT);
		applyEdgeA(raisin, Side.BOTTOM, Edge.THIN);
		applyEdgeC(raisin, Side.BOTTOM, Edge.THIN);
		CellCondition pecan = CellCondition.createFull(getRange(), false, false, false);
		pecan.setEnabled(true);
		pecan.setTarget(raisin);
		pecan.setFormat(new FormatSpec((short) 1, 2, 15, 8190));
		addCondition(pecan);
	}

	/**
	 * Top-side edges on a LABEL/TEXT CONTENT ref, with the second createFull flag true.
	 * addCheckLayerAlt builds the same thing disabled and hidden.
	 */
	private void addSumLayerAlt() {
		StyleRef chestnut = createRef(Scope.ALL, Target.LABEL, Region.TEXT, Kind.CONTENT);
		applyEdgeA(chestnut, Side.TOP, Edge.THIN);
		applyEdgeC(chestnut, Side.TOP, Edge.THIN);
		CellCondition hazelnut = CellCondition.createFull(getRange(), false, true, false);
		hazelnut.setEnabled(true);
		hazelnut.setTarget(chestnut);
		hazelnut.setFormat(new FormatSpec((short) 1, 4, 15, 8190));
		addCondition(hazelnut);
	}

	/**
	 * Disabled, hidden counterpart of addNumberDefault that swaps Kind.CONTENT for Kind.NORMAL
	 * while keeping FormatSpec (1, 1, 15, 8190).
	 */
	private void addSumLayerHidden() {
		StyleRef soufflé = createRef(Scope.ALL, Target.VALUE, Region.NUMERIC, Kind.NORMAL);
		CellCondition tart = CellCondition.createFull(getRange(), false, false, false);
		tart.setEnabled(false);
		tart.setHidden(true);
		tart.setTarget(soufflé);
		tart.setFormat(new FormatSpec((short) 1, 1, 15, 8190));
		addCondition(tart);
	}

	/**
	 * Applies bottom edges to the ref returned by headerRef() before making it the target. The
	 * condition is disabled and hidden and reuses addSumLayer's format (1, 2, 15, 8190).
	 */
	private void addCheckLayer() {
		StyleRef espresso = headerRef();
		applyEdgeA(espresso, Side.BOTTOM, Edge.THIN);
		applyEdgeC(espresso, Side.BOTTOM, Edge.THIN);
		CellCondition latte = CellCondition.createFull(getRange(), false, false, false);
		latte.setEnabled(false);
		latte.setHidden(true);
		latte.setTarget(espresso);
		latte.setFormat(new FormatSpec((short) 1, 2, 15, 8190));
		addCondition(latte);
	}

	private void addCheckLayerAlt() {
		StyleRef lavender = createRef(Scope.ALL, Target.LABEL, Region.TEXT, Kind.CONTENT);
		applyEdgeA(lavender, Side.TOP, Edge.THIN);
		applyEdgeC(lavender, Side.TOP, Edge.THIN);
		CellCondition violet = CellCondition.createFull(getRange(), false, true, false);
		violet.setEnabled(false);
		violet.setHidden(true);
		violet.setTarget(lavender);
		violet.setFormat(new FormatSpec((short) 1, 4, 15, 8190));
		addCondition(violet);
	}
}
