/*
 * Holds one conditional format's differential format: six part flags (number format, font,
 * alignment, borders, pattern, protection), the values of each part and, for most attributes, a
 * changed or set flag. A reader fills it through the setters, then one of the two applyTo methods
 * hands it on. applyTo(CellFormatState) copies values and flags into the rule's state under that
 * state's own setter names and derives one group flag per part. applyTo(CellStyle2, Workbook)
 * overwrites attributes of a style copy, mostly only those whose flag is on. Both methods skip a
 * part whose part flag is false, whatever its values and flags hold.
 */
package com.mirafen.biff;

import com.mirafen.collation.NumberFormat;
import com.mirafen.textlayout.Borders;
import com.mirafen.textlayout.ColorIndex;

/**
 * A differential format as a conditional format record (CF) holds it: the parts of a cell format
 * it sets (number format, font, alignment, borders, pattern, protection), each part's values and
 * for each attribute whether the format changes it. applyTo hands the parts to the rule's format
 * state.
 */
public class DifferentialFormat
{
	/**
	 * Part flags: a false one makes both applyTo methods skip the whole part, even if its values
	 * and changed flags are set.
	 */
	private boolean hasNumberFormat;
	private boolean hasFont;
	private boolean hasAlignment;
	private boolean hasBorder;
	private boolean hasPattern;
	private boolean hasProtection;

	private boolean userNumberFormat;
	/**
	 * Applied only together with hasNumberFormat; a null format leaves the number format untouched
	 * even when that flag is on.
	 */
	private NumberFormat numberFormat;

	/**
	 * Gates fontHeight: without it the height is never applied in either path.
	 */
	private boolean fontHeightSet;
	private int fontHeight;
	private boolean italic;
	private boolean strikeout;
	private boolean bold;
	private short underline;
	/**
	 * Gates fontColor; the style path also needs fontColor to be non-null.
	 */
	private boolean fontColorSet;
	private ColorIndex fontColor;
	/**
	 * Per-attribute changed flags; in the style path fontStyleChanged lets italic and bold through
	 * together, as italicChanged or boldChanged does for its own attribute.
	 */
	private boolean italicChanged;
	private boolean strikeoutChanged;
	private boolean underlineChanged;
	private boolean boldChanged;
	private boolean fontStyleChanged;

	private int horizontalAlignment;
	private boolean wrap;
	private int verticalAlignment;
	private int rotation;
	private int indent;
	private boolean shrink;
	private boolean horizontalAlignmentChanged;
	private boolean verticalAlignmentChanged;
	private boolean wrapChanged;
	private boolean rotationChanged;
	/**
	 * justifyLastChanged has no value of its own here; it only counts toward the grouped flags of
	 * applyTo(CellFormatState).
	 */
	private boolean justifyLastChanged;
	private boolean indentChanged;
	private boolean shrinkChanged;

	/**
	 * Owned by this format and filled through getBorders; both applyTo methods copy its contents
	 * with copyFrom rather than handing the object on.
	 */
	private final Borders borders = new Borders();
	/**
	 * The side flags are read only by applyTo(CellFormatState); the style path copies all sides
	 * whenever hasBorder is on.
	 */
	private boolean leftBorderChanged;
	private boolean rightBorderChanged;
	private boolean topBorderChanged;
	private boolean bottomBorderChanged;

	private byte pattern;
	/**
	 * A changed flag paired with a null colour is ignored by both applyTo methods.
	 */
	private ColorIndex patternColor;
	private ColorIndex backgroundColor;
	private boolean patternChanged;
	private boolean patternColorChanged;
	private boolean backgroundColorChanged;

	private boolean locked;
	private boolean hidden;
	private boolean lockedChanged;
	private boolean hiddenChanged;

	// ------------------------------------------------------------------ parts

	public void setHasNumberFormat(boolean value) { hasNumberFormat = value; }
	public boolean hasNumberFormat() { return hasNumberFormat; }
	public void setHasFont(boolean value) { hasFont = value; }
	public boolean hasFont() { return hasFont; }
	public void setHasAlignment(boolean value) { hasAlignment = value; }
	public boolean hasAlignment() { return hasAlignment; }
	public void setHasBorder(boolean value) { hasBorder = value; }
	public boolean hasBorder() { return hasBorder; }
	public void setHasPattern(boolean value) { hasPattern = value; }
	public boolean hasPattern() { return hasPattern; }
	public void setHasProtection(boolean value) { hasProtection = value; }
	public boolean hasProtection() { return hasProtection; }

	// ------------------------------------------------------------------ number format

	/** whether the format carries its own number format code rather than a built-in index */
	public void setUserNumberFormat(boolean value) { userNumberFormat = value; }
	public boolean isUserNumberFormat() { return userNumberFormat; }
	public void setNumberFormat(NumberFormat format) { numberFormat = format; }

	// ------------------------------------------------------------------ font

	public void setFontHeightSet(boolean value) { fontHeightSet = value; }
	public boolean isFontHeightSet() { return fontHeightSet; }
	public void setFontHeight(int height) { fontHeight = height; }
	public void setItalic(boolean value) { italic = value; }
	public void setStrikeout(boolean value) { strikeout = value; }
	public void setBold(boolean value) { bold = value; }
	public void setUnderline(short value) { underline = value; }
	public void setFontColorSet(boolean value) { fontColorSet = value; }
	public boolean isFontColorSet() { return fontColorSet; }
	public void setFontColor(ColorIndex color) { fontColor = color; }
	public void setItalicChanged(boolean value) { italicChanged = value; }
	public void setStrikeoutChanged(boolean value) { strikeoutChanged = value; }
	public void setUnderlineChanged(boolean value) { underlineChanged = value; }
	public void setBoldChanged(boolean value) { boldChanged = value; }
	public void setFontStyleChanged(boolean value) { fontStyleChanged = value; }
	/** whether the posture (italic) changes */
	public boolean isPostureChanged() { return italicChanged; }
	/** whether the weight (bold) changes */
	public boolean isWeightChanged() { return boldChanged; }

	// ------------------------------------------------------------------ alignment

	public void setHorizontalAlignment(int value) { horizontalAlignment = value; }
	public void setWrap(boolean value) { wrap = value; }
	public void setVerticalAlignment(int value) { verticalAlignment = value; }
	public void setRotation(int value) { rotation = value; }
	public void setIndent(int value) { indent = value; }
	public void setShrink(boolean value) { shrink = value; }
	public void setHorizontalAlignmentChanged(boolean value) { horizontalAlignmentChanged = value; }
	public void setVerticalAlignmentChanged(boolean value) { verticalAlignmentChanged = value; }
	public void setWrapChanged(boolean value) { wrapChanged = value; }
	public void setRotationChanged(boolean value) { rotationChanged = value; }
	public void setJustifyLastChanged(boolean value) { justifyLastChanged = value; }
	public void setIndentChanged(boolean value) { indentChanged = value; }
	public void setShrinkChanged(boolean value) { shrinkChanged = value; }

	// ------------------------------------------------------------------ borders

	public Borders getBorders() { return borders; }
	public void setLeftBorderChanged(boolean value) { leftBorderChanged = value; }
	public void setRightBorderChanged(boolean value) { rightBorderChanged = value; }
	public void setTopBorderChanged(boolean value) { topBorderChanged = value; }
	public void setBottomBorderChanged(boolean value) { bottomBorderChanged = value; }

	// ------------------------------------------------------------------ pattern

	public void setPattern(byte value) { pattern = value; }
	/** whether a fill pattern other than none is set */
	public boolean hasPatternStyle() { return pattern != 0; }
	public void setPatternColor(ColorIndex color) { patternColor = color; }
	public void setBackgroundColor(ColorIndex color) { backgroundColor = color; }
	/**
	 * A colour object that is present but isEmpty counts as no background colour.
	 */
	public boolean hasBackgroundColor() { return backgroundColor != null && !backgroundColor.isEmpty(); }
	public void setPatternChanged(boolean value) { patternChanged = value; }
	public void setPatternColorChanged(boolean value) { patternColorChanged = value; }
	public void setBackgroundColorChanged(boolean value) { backgroundColorChanged = value; }

	// ------------------------------------------------------------------ protection

	public void setLocked(boolean value) { locked = value; }
	public void setHidden(boolean value) { hidden = value; }
	public void setLockedChanged(boolean value) { lockedChanged = value; }
	public void setHiddenChanged(boolean value) { hiddenChanged = value; }

	/**
	 * Gives the format state of a rule the parts this format changes, under the names the
	 * state keeps them (see CellFormatState.readFrom, which fills the same state from a cell
	 * style).
	 */
	public void applyTo(CellFormatState state)
	{
		// A null number format counts as none even with the part flag on; setPrintable is set only
		// when a format is handed over.
		if (hasNumberFormat && numberFormat != null)
		{
			state.setPrintable(true);
			state.setPattern(numberFormat);
		}
		if (hasFont)
		{
			// the font height, posture and weight, underline, strikeout and colour groups
			state.setFormatChanged(fontHeightSet);
			if (fontHeightSet)
				state.setFontColor(fontHeight);
			// One flag covers the italic/bold group: any of the three changed flags turns it on,
			// and only then are italic and bold copied (to setWrapped and setDistributed).
			state.setUnderlined(italicChanged || boldChanged || fontStyleChanged);
			if (state.isUnderlined())
			{
				state.setWrapped(italic);
				state.setDistributed(bold);
			}
			// The underline value is reduced to a boolean, any nonzero value meaning on; for
			// example underline 2 gives true, 0 gives false.
			state.setFillSet(underlineChanged);
			if (underlineChanged)
				state.setBorderSet(underline != 0);
			state.setFontChanged(strikeoutChanged);
			if (strikeoutChanged)
				state.setFontStyle((short) (strikeout ? 1 : 0));
			state.setNumberFormatSet(fontColorSet);
			if (fontColorSet)
				state.setNumberFormat(fontColor);
			// The font's group flag is on when any of the four flags set above is on; it reads
			// them back from the state, so those calls must come first. fontHeightSet does not
			// count toward it.
			state.setBold(state.isUnderlined() || state.isFillSet() || state.isFontChanged() || state.isNumberFormatSet());
		}
		if (hasAlignment)
		{
			// Horizontal, vertical and wrap each get a flag of their own; rotation, indent, shrink
			// and justifyLast share one, and setLocked is on when any of the seven changed.
			state.setHidden(horizontalAlignmentChanged);
			state.setShrink(verticalAlignmentChanged);
			state.setMerged(wrapChanged);
			state.setRotated(rotationChanged || indentChanged || shrinkChanged || justifyLastChanged);
			state.setLocked(horizontalAlignmentChanged || verticalAlignmentChanged || wrapChanged
					|| rotationChanged || indentChanged || shrinkChanged || justifyLastChanged);
			// These values are copied whether or not their changed flag is on; the flags set above
			// tell the state which of them count.
			state.setAlignment(horizontalAlignment);
			state.setVerticalAlign(verticalAlignment);
			state.setWrapText(wrap);
			state.setTextRotation(rotation);
			state.setIndentWidth(indent);
		}
		if (hasBorder)
		{
			// The border lines are copied whole; each side's changed flag goes to its own setter,
			// and setLineSet is on when any side changed.
			state.getBorders().copyFrom(borders);
			state.setProtectedFlag(rightBorderChanged);
			state.setShadowSet(leftBorderChanged);
			state.setPatternSet(bottomBorderChanged);
			state.setDiagonal(topBorderChanged);
			state.setLineSet(leftBorderChanged || rightBorderChanged || topBorderChanged || bottomBorderChanged);
		}
		if (hasPattern)
		{
			// The pattern value goes over only when patternChanged is on.
			state.setVertical(patternChanged);
			if (patternChanged)
				state.setTextAlign(pattern);
			// A colour counts only with a non-null value: patternColorChanged with patternColor
			// null leaves setStacked false and the colour unset.
			state.setStacked(patternColorChanged && patternColor != null);
			if (state.isStacked())
				state.setLeftBorderRange(patternColor);
			state.setTrimmed(backgroundColorChanged && backgroundColor != null);
			if (state.isTrimmed())
				state.setRightBorderRange(backgroundColor);
			// The pattern group flag reads the three flags back from the state, so it must come
			// after them.
			state.setAngled(state.isVertical() || state.isStacked() || state.isTrimmed());
		}
		if (hasProtection)
		{
			// Each protection value goes over only when its changed flag is on; setQuotePrefix is
			// on when either one changed.
			state.setIgnoreErrors(lockedChanged);
			if (lockedChanged)
				state.setHyphenated(locked);
			state.setInvertColors(hiddenChanged);
			if (hiddenChanged)
				state.setRtl(hidden);
			state.setQuotePrefix(lockedChanged || hiddenChanged);
		}
	}

	/**
	 * Gives a cell style (a copy the caller made) the parts this format changes: the font, the
	 * number format, the alignment, the borders, the fill and the protection. The style of a
	 * pivot area format is made this way.
	 */
	public void applyTo(CellStyle2 style, Workbook book)
	{
		if (hasNumberFormat && numberFormat != null)
			style.numberFormat = numberFormat;
		if (hasFont)
		{
			// The font starts as a copy of the style's current format, so attributes not marked
			// changed keep the style's values; the style then receives what book.internFont
			// returns for it.
			com.mirafen.textlayout.CellFormat font = new com.mirafen.textlayout.CellFormat(style.format);
			if (fontHeightSet)
				font.fontSize = fontHeight;
			// fontStyleChanged alone is enough to apply both italic and bold, even when the other
			// flag of either is off.
			if (italicChanged || fontStyleChanged)
				font.italic = italic;
			if (boldChanged || fontStyleChanged)
				font.bold = bold;
			// Any nonzero underline value turns underline on; 0 turns it off.
			if (underlineChanged)
				font.underline = underline != 0;
			if (strikeoutChanged)
				font.strikeout = strikeout;
			// A set flag with a null colour leaves the style's colour as it was.
			if (fontColorSet && fontColor != null)
				font.setColor(fontColor);
			style.setFont(book.internFont(font));
		}
		if (hasAlignment)
		{
			// The values are narrowed to the style's field types: the alignments to short and
			// rotation to byte.
			if (horizontalAlignmentChanged)
				style.horizontalAlignment = (short) horizontalAlignment;
			if (verticalAlignmentChanged)
				style.verticalAlignment = (short) verticalAlignment;
			if (wrapChanged)
				style.wrapText = wrap;
			if (rotationChanged)
				style.rotation = (byte) rotation;
			if (indentChanged)
				style.indent = indent;
			if (shrinkChanged)
				style.shrinkToFit = shrink;
		}
		// Unlike the other parts, borders ignore the per-side changed flags here: all sides are
		// copied whenever the part is present.
		if (hasBorder)
			style.borders.copyFrom(borders);
		if (hasPattern)
		{
			if (patternChanged)
				style.pattern = pattern;
			// A colour goes over only when its changed flag is on and the colour is non-null;
			// otherwise the style keeps its own.
			if (patternColorChanged && patternColor != null)
				style.patternForeground = patternColor;
			if (backgroundColorChanged && backgroundColor != null)
				style.patternBackground = backgroundColor;
		}
		if (hasProtection)
		{
			// The locked and hidden values go over only when their changed flags are on, so an
			// unchanged flag keeps the style's protection.
			if (lockedChanged)
				style.locked = locked;
			if (hiddenChanged)
				style.hidden = hidden;
		}
	}
}
