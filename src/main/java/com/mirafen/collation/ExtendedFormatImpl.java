/*
 * Keeps one style's text rotation, alignments, fill pattern, pattern colors and linked style, each
 * with a defined flag held by FlaggedRecord. setAlignment and the fill setters define values, and
 * checkAlignment, called with each further cell read, undefines the ones that differ. The fill
 * values share the alignment flags, so defining or undefining one changes the other's flag too.
 * copy and compare handle these fields together with the base's flags.
 */
package com.mirafen.collation;

import com.mirafen.core.FormatOwner;
import com.mirafen.textlayout.ColorIndex;

/**
 * The extended format values a style state collects and writes, each defined once set or while
 * all cells read agree on it.
 */
public class ExtendedFormatImpl extends FlaggedRecord implements ExtendedFormat {
	private short rotation;
	/**
	 * FlaggedRecord's constructor calls initDefaults before this initializer runs, so the 2 here
	 * matches what initDefaults set and a new record agrees with a reset one.
	 */
	private short verticalAlignment = 2;
	private short horizontalAlignment;
	private short fillPattern;
	private ColorIndex patternForeground;
	private ColorIndex patternBackground;
	private Object value;

	public ExtendedFormatImpl(FormatOwner owner) {
		super(owner);
	}

	protected ExtendedFormatImpl(ExtendedFormatImpl source, CopyInfo info) {
		super(source, info);
	}

	@Override
	public CellArray newInstance(CopyInfo info) {
		return new ExtendedFormatImpl(this, info);
	}

	@Override
	public void checkKind(Keyed.IdSource key) throws BadArgumentException {
		// Refusing other kinds makes setDefined with another record's key throw
		// UncheckedCellException in FlaggedRecord.
		if (!(key instanceof Key))
			throw new BadArgumentException();
	}

	@Override
	public void initDefaults() {
		// The base clears every defined flag first, so after this no value counts as set.
		super.initDefaults();
		rotation = 0;
		verticalAlignment = 2;
		horizontalAlignment = 0;
		fillPattern = 0;
		patternForeground = null;
		patternBackground = null;
		value = null;
	}

	public short getRotation() {
		return rotation;
	}

	public short getVerticalAlignment() {
		return verticalAlignment;
	}

	public short getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * Takes the rotation and both alignments and defines them.
	 */
	public void setAlignment(short rotation, short verticalAlignment, short horizontalAlignment) {
		this.rotation = rotation;
		this.verticalAlignment = verticalAlignment;
		this.horizontalAlignment = horizontalAlignment;
		setDefined(ROTATION, true);
		setDefined(VERTICAL, true);
		setDefined(HORIZONTAL, true);
	}

	/**
	 * Undefines each alignment value the cell differs in.
	 */
	public void checkAlignment(short rotation, short verticalAlignment, short horizontalAlignment) {
		// E.g. with rotation 0 held and a cell at 45, ROTATION becomes undefined while the others
		// stay; a later cell at 0 does not define it again.
		if (this.rotation != rotation)
			setDefined(ROTATION, false);
		if (this.verticalAlignment != verticalAlignment)
			setDefined(VERTICAL, false);
		if (this.horizontalAlignment != horizontalAlignment)
			setDefined(HORIZONTAL, false);
	}

	public short getFillPattern() {
		return fillPattern;
	}

	public void setFillPattern(short pattern) {
		fillPattern = pattern;
		// The pattern shares the ROTATION flag, so an alignment mismatch in checkAlignment also
		// undefines it.
		setDefined(ROTATION, true);
	}

	public ColorIndex getPatternForeground() {
		return patternForeground;
	}

	public void setPatternForeground(ColorIndex color) {
		patternForeground = color;
		setDefined(VERTICAL, true);
	}

	public ColorIndex getPatternBackground() {
		return patternBackground;
	}

	public void setPatternBackground(ColorIndex color) {
		patternBackground = color;
		setDefined(HORIZONTAL, true);
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Links the cells to a style and defines the link; null removes it.
	 */
	public void setValue(Object value) {
		this.value = value;
		// A null value undefines LINK instead of defining an empty link.
		setDefined(LINK, value != null);
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info) {
		// The source must be an ExtendedFormatImpl; any other kind fails the cast with
		// ClassCastException.
		ExtendedFormatImpl other = (ExtendedFormatImpl) source;
		rotation = other.rotation;
		verticalAlignment = other.verticalAlignment;
		horizontalAlignment = other.horizontalAlignment;
		fillPattern = other.fillPattern;
		patternForeground = other.patternForeground;
		patternBackground = other.patternBackground;
		value = other.value;
		// The base copy runs last and takes over the defined flags and the dirty state.
		super.copy(source, info);
	}

	@Override
	public int compare(CopyableValue value, CopyInfo info) {
		// Records whose defined flags differ give 1 here without their values being read.
		int result = super.compare(value, info);
		if (result != 0)
			return result;
		ExtendedFormatImpl other = (ExtendedFormatImpl) value;
		// Colors are compared through BaseValue.equals and the linked style by identity; any
		// difference gives 1, so the result tells only equal or not, never an order.
		return rotation == other.rotation && verticalAlignment == other.verticalAlignment
				&& horizontalAlignment == other.horizontalAlignment && fillPattern == other.fillPattern
				&& BaseValue.equals((Object) patternForeground, (Object) other.patternForeground)
				&& BaseValue.equals((Object) patternBackground, (Object) other.patternBackground)
				&& this.value == other.value ? 0 : 1;
	}
}
