/*
 * Holds one cell's formatting as groups of values, each behind its own set flag, and converts
 * between that state and a workbook CellStyle. readFrom first clears the six group flags. Then,
 * for each part the style defines (number format, font, alignment, borders, fill, line state), it
 * records per-attribute flags and values and raises that part's group flag as the OR of them.
 * toRecord walks the same groups in the same order and writes an attribute into a new partial
 * CellStyle only where its group flag and its own flag are both true. newInstance, copy and
 * copyFrom duplicate the state, possibly into another sheet, and both conversions reach the
 * workbook through the sheet passed to the constructor.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NumberFormat;
import com.mirafen.textlayout.ColorIndex;

/**
* Cell format state.
*
* Holds a group of cell style attributes together with flags telling
* which of them are set.
*
 */
public class CellFormatState  extends AbstractArray {

    /**
     * The containing sheet.
     */
    private final transient Sheet2 sheet;

    /**
     * Create an instance in a specific sheet.
     *
     * @param sheet
     */
    public CellFormatState(Sheet2 sheet) {
        // The sheet is the only way to reach the Workbook: getModel, toRecord and readFrom all
        // depend on it. It is never reassigned, so a copy can move to another sheet only through
        // newInstance.
        this.sheet = sheet;
    }

    @Override
    public CellArray newInstance(CopyInfo copyInfo) {
        // The CopyInfo passed here must really be a CopyContext; any other implementation fails
        // with a ClassCastException before an instance is made.
        CopyContext context = (CopyContext) copyInfo;
        // A context that carries a sheet moves the new instance to that sheet. Without one, the
        // new instance stays in this instance's sheet.
        Sheet2 newSheet = context.hasSheet() ? context.getSheet() : sheet;
        // The new instance starts with default field values; the attribute values arrive later
        // through copy.
        return new CellFormatState(newSheet);
    }

    @Override
    public void copy(CopyableValue copyableValue, CopyInfo copyInfo) {
        // The source must be a CellFormatState, or the cast throws.
        final CellFormatState state = (CellFormatState) copyableValue;
        // Only attribute values move across. The sheet of this instance stays whatever newInstance
        // or the constructor gave it.
        copyFrom(state);
    }

    /**
     * The borders are copied into this instance's own Borders object. ColorIndex and NumberFormat
     * references are shared with the source, and fields not listed keep their current values.
     */
    public void copyFrom(CellFormatState state) {
        // Fields are assigned directly rather than through the setters, so setWrapped and
        // setDistributed do not force struck and justified to true here; both take the source's
        // values. italic, underline, strikeout, indentWidth and shadow are not in the list below.
        this.bold = state.bold;
        this.underlined = state.underlined;
        this.struck = state.struck;
        this.wrapped = state.wrapped;
        this.justified = state.justified;
        this.distributed = state.distributed;
        this.fillSet = state.fillSet;
        this.borderSet = state.borderSet;
        this.fontChanged = state.fontChanged;
        this.formatChanged = state.formatChanged;
        this.fontColor = state.fontColor;
        this.fontStyle = state.fontStyle;
        this.numberFormatSet = state.numberFormatSet;
        this.numberFormat = state.numberFormat;
        this.lineSet = state.lineSet;
        this.protectedFlag = state.protectedFlag;
        this.shadowSet = state.shadowSet;
        this.patternSet = state.patternSet;
        this.diagonal = state.diagonal;
        // borders is final, so it cannot be pointed at the source's object. After the copy, a
        // later fbr.set in readFrom on either state leaves the other's borders unchanged.
        this.borders.copyFrom(state.borders);
        this.angled = state.angled;
        this.vertical = state.vertical;
        this.stacked = state.stacked;
        this.trimmed = state.trimmed;
        this.textAlign = state.textAlign;
        this.leftBorderRange = state.leftBorderRange;
        this.rightBorderRange = state.rightBorderRange;
        this.rotated = state.rotated;
        this.verticalAlign = state.verticalAlign;
        this.indented = state.indented;
        this.textRotation = state.textRotation;
        this.merged = state.merged;
        this.wrapText = state.wrapText;
        this.locked = state.locked;
        this.hidden = state.hidden;
        this.fontSize = state.fontSize;
        this.shrink = state.shrink;
        this.alignment = state.alignment;
        this.printable = state.printable;
        this.clipped = state.clipped;
        this.pattern = state.pattern;
        this.enabled = state.enabled;
        this.quotePrefix = state.quotePrefix;
        this.ignoreErrors = state.ignoreErrors;
        this.invertColors = state.invertColors;
        this.hyphenated = state.hyphenated;
        this.rtl = state.rtl;
    }

    @Override
    public boolean equals(CopyableValue copyableValue) {
        // A null argument also fails the instanceof test, so equals(null) returns false without
        // throwing.
        if (!(copyableValue instanceof CellFormatState)) {
            return false;
        }
        final CellFormatState state = (CellFormatState) copyableValue;

        // Only the font, border and fill groups take part here, and in the font group fontColor
        // and formatChanged are left out. Two states that differ only in the number-format,
        // alignment or line-state groups, in enabled, or in fontColor or formatChanged compare
        // equal.
        return  this.bold == state.bold &&
                this.underlined == state.underlined &&
                this.struck == state.struck &&
                this.wrapped == state.wrapped &&
                this.justified == state.justified &&
                this.distributed == state.distributed &&
                this.fillSet == state.fillSet &&
                this.borderSet == state.borderSet &&
                this.fontChanged == state.fontChanged &&
                this.fontStyle == state.fontStyle &&
                this.numberFormatSet == state.numberFormatSet &&
                java.util.Objects.equals(this.numberFormat, state.numberFormat) &&
                this.lineSet == state.lineSet &&
                this.protectedFlag == state.protectedFlag &&
                this.shadowSet == state.shadowSet &&
                this.patternSet == state.patternSet &&
                this.diagonal == state.diagonal &&
                this.borders.equalTo(state.borders) &&
                this.angled == state.angled &&
                this.vertical == state.vertical &&
                this.stacked == state.stacked &&
                this.trimmed == state.trimmed &&
                this.textAlign == state.textAlign &&
                java.util.Objects.equals(this.leftBorderRange, state.leftBorderRange) &&
                java.util.Objects.equals(this.rightBorderRange, state.rightBorderRange);
    }

    // Fields

    /**
     * Borders.
     */
    private final com.mirafen.textlayout.Borders borders = new com.mirafen.textlayout.Borders();
    /**
     * Enabled.
     */
    private boolean enabled;
    /**
     * Locked.
     */
    private boolean locked;
    /**
     * Hidden.
     */
    private boolean hidden;
    /**
     * Shrink.
     */
    private boolean shrink;
    /**
     * Merged.
     */
    private boolean merged;
    /**
     * Rotated.
     */
    private boolean rotated;
    /**
     * Indented.
     */
    private boolean indented;
    /**
     * Italic.
     */
    private boolean italic;
    /**
     * Underline.
     */
    private boolean underline;
    /**
     * Strikeout.
     */
    private boolean strikeout;
    /**
     * Font size.
     */
    private int fontSize;
    /**
     * Alignment.
     */
    private int alignment;
    /**
     * Wrap text.
     */
    private boolean wrapText;
    /**
     * Vertical alignment.
     */
    private int verticalAlign;
    /**
     * Text rotation.
     */
    private int textRotation;
    /**
     * Indent width.
     */
    private int indentWidth;


    /**
     * Shadow.
     */
    private boolean shadow;

    /**
     * Printable.
     */
    private boolean printable;

    /**
     * Clipped.
     */
    private boolean clipped;

    /**
     * The format entry.
     */
    private NumberFormat pattern;

    // Flag Fields

    /**
    * Bold.
    */
    private boolean bold;
    /**
    * Underlined.
    */
    private boolean underlined;
    /**
    * Struck.
    */
    private boolean struck;
    /**
    * Wrapped.
    */
    private boolean wrapped;
    /**
    * Justified.
    */
    private boolean justified;
    /**
    * Distributed.
    */
    private boolean distributed;
    /**
    * Fill Set.
    */
    private boolean fillSet;
    /**
    * Border Set.
    */
    private boolean borderSet;
    /**
    * Font Changed.
    */
    private boolean fontChanged;
    /**
    * Format Changed.
    */
    private boolean formatChanged;
    /**
    * Font Color.
    */
    private int fontColor;
    /**
    * Font Style.
    */
    private short fontStyle;
    /**
    * Number Format Set.
    */
    private boolean numberFormatSet;
    /**
    * Number Format.
    */
    private ColorIndex numberFormat = new ColorIndex(0);
    /**
    * Line Set.
    */
    private boolean lineSet;
    /**
    * Protected.
    */
    private boolean protectedFlag;
    /**
    * Shadow Set.
    */
    private boolean shadowSet;
    /**
    * Pattern Set.
    */
    private boolean patternSet;
    /**
    * Diagonal.
    */
    private boolean diagonal;
    /**
    * Angled.
    */
    private boolean angled;
    /**
    * Vertical.
    */
    private boolean vertical;
    /**
    * Stacked.
    */
    private boolean stacked;
    /**
    * Trimmed.
    */
    private boolean trimmed;
    /**
    * Text Alignment.
    */
    private byte textAlign;
    /**
    * Left Border Range.
    */
    private ColorIndex leftBorderRange = new ColorIndex(0);
    /**
    * Right Border Range.
    */
    private ColorIndex rightBorderRange = new ColorIndex(0);
    /**
    * Quote Prefix.
    */
    private boolean quotePrefix;
    /**
    * Ignore Errors.
    */
    private boolean ignoreErrors;
    /**
    * Invert Colors.
    */
    private boolean invertColors;
    /**
    * Hyphenated.
    */
    private boolean hyphenated;
    /**
    * Rtl.
    */
    private boolean rtl;



    public com.mirafen.textlayout.Borders getBorders() {
        // The live Borders object is returned, not a copy. readFrom fills it through set and
        // toRecord reads its sides, so a caller's changes show up in the next toRecord.
        return borders;
    }





    /**
     * Get containing sheet.
     */
    public Sheet2 getSheet() {
        return sheet;
    }

    /**
     * Get model.
     */
    public Workbook getModel() {
        // Reads the sheet's workbook field directly. toRecord and readFrom both start here, so a
        // state built with a null sheet fails at this point.
        return getSheet().workbook;
    }




    /**
     * Is enabled
     *
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set enabled.
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        // enabled is never reset by readFrom. Only when it is true does toRecord mark the built
        // style complete.
        this.enabled = enabled;
    }

    /**
     * Set locked.
     *
     * @param locked
     */
    public void setLocked(boolean locked) {
        // locked is the alignment group flag. readFrom sets it to hidden OR shrink OR merged OR
        // rotated, and when it is false toRecord skips all four alignment values.
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Set hidden.
     *
     * @param hidden
     */
    public void setHidden(boolean hidden) {
        // hidden gates the font size in the alignment group. When it is true, toRecord copies
        // fontSize into the CellFormatImpl.
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Set shrink.
     *
     * @param shrink
     */
    public void setShrink(boolean shrink) {
        // shrink gates the horizontal alignment. toRecord writes alignment, narrowed to short,
        // only when this flag and locked are both true.
        this.shrink = shrink;
    }

    public boolean isShrink() {
        return shrink;
    }

    /**
     * Set merged.
     *
     * @param merged
     */
    public void setMerged(boolean merged) {
        // merged gates wrapText in the alignment group, in both readFrom and toRecord.
        this.merged = merged;
    }

    public boolean isMerged() {
        return merged;
    }

    /**
     * Set rotated.
     *
     * @param rotated
     */
    public void setRotated(boolean rotated) {
        // rotated gates verticalAlign. applyAlignmentDefaults sets it to true.
        this.rotated = rotated;
    }

    public boolean isRotated() {
        return rotated;
    }

    /**
     * Set indented.
     *
     * @param indented
     */
    public void setIndented(boolean indented) {
        this.indented = indented;
    }

    /**
     * Set italic.
     *
     * @param italic
     */
    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isItalic() {
        return italic;
    }

    /**
     * Set underline.
     *
     * @param underline
     */
    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isUnderline() {
        return underline;
    }

    /**
     * Set strikeout.
     *
     * @param strikeout
     */
    public void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
    }

    public boolean isStrikeout() {
        return strikeout;
    }

    /**
     * Set font size.
     *
     * @param fontSize
     */
    public void setFontSize(int fontSize) {
        // toRecord narrows the value to short, so only values from -32768 to 32767 reach the style
        // unchanged.
        this.fontSize = fontSize;
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * Set alignment.
     *
     * @param alignment
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getAlignment() {
        return alignment;
    }

    /**
     * Set wrap text.
     *
     * @param wrapText
     */
    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    /**
     * Set vertical align.
     *
     * @param verticalAlign
     */
    public void setVerticalAlign(int verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public int getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * Set text rotation.
     *
     * @param textRotation
     */
    public void setTextRotation(int textRotation) {
        this.textRotation = textRotation;
    }

    public int getTextRotation() {
        return textRotation;
    }

    /**
     * Set indent width.
     *
     * @param indentWidth
     */
    public void setIndentWidth(int indentWidth) {
        this.indentWidth = indentWidth;
    }

    public int getIndentWidth() {
        return indentWidth;
    }

    /**
     * Set shadow.
     *
     * @param shadow
     */
    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public boolean isShadow() {
        return shadow;
    }

    /**
     * Set printable.
     *
     * @param printable
     */
    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    public boolean isPrintable() {
        return printable;
    }

    /**
     * Set clipped.
     *
     * @param clipped
     */
    public void setClipped(boolean clipped) {
        this.clipped = clipped;
    }

    public boolean isClipped() {
        return clipped;
    }

    /**
     * Set pattern.
     *
     * @param pattern
     */
    public void setPattern(NumberFormat pattern) {
        // pattern holds the number-format entry. toRecord writes it only when printable is true,
        // and readFrom stores it only when the style's format is non-null.
        this.pattern = pattern;
    }

    public NumberFormat getPattern() {
        return pattern;
    }

    /**
     * Set bold.
     *
     * @param bold
     */
    public void setBold(boolean bold) {
        // bold is the font group flag. readFrom sets it to underlined OR fillSet OR fontChanged OR
        // numberFormatSet, and when it is false toRecord skips the whole font block.
        this.bold = bold;
    }

    public boolean isBold() {
        return bold;
    }

    /**
     * Set underlined.
     *
     * @param underlined
     */
    public void setUnderlined(boolean underlined) {
        // underlined gates both the italic step, under struck, and the bold step, under justified,
        // in toRecord.
        this.underlined = underlined;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    /**
     * Set struck.
     *
     * @param struck
     */
    public void setStruck(boolean struck) {
        // struck gates writing italic from wrapped. Within the font group it is the only value
        // whose setter can be reached indirectly, through setWrapped.
        this.struck = struck;
    }

    public boolean isStruck() {
        return struck;
    }

    /**
     * Set wrapped.
     *
     * @param wrapped
     */
    public void setWrapped(boolean wrapped) {
        // wrapped holds the italic value that toRecord writes to the font.
        this.wrapped = wrapped;
        // struck becomes true whatever the argument is. After setWrapped(false), struck is true,
        // so toRecord, with bold and underlined set, writes italic as false rather than skipping
        // it.
        setStruck(true); // also marks struck as set.
    }

    public boolean isWrapped() {
        return wrapped;
    }

    /**
     * Set justified.
     *
     * @param justified
     */
    public void setJustified(boolean justified) {
        // justified gates writing the bold value, which is taken from distributed.
        this.justified = justified;
    }

    public boolean isJustified() {
        return justified;
    }

    /**
     * Set distributed.
     *
     * @param distributed
     */
    public void setDistributed(boolean distributed) {
        // distributed holds the bold value that toRecord writes to the font.
        this.distributed = distributed;
        // As with setWrapped, the gate flag is forced to true for either argument.
        // setDistributed(false) therefore still makes toRecord write bold as false.
        setJustified(true); // also marks justified as set.
    }

    public boolean isDistributed() {
        return distributed;
    }

    /**
     * Set fill set.
     *
     * @param fillSet
     */
    public void setFillSet(boolean fillSet) {
        // fillSet gates csr.setUnderline, whose value comes from borderSet.
        this.fillSet = fillSet;
    }

    public boolean isFillSet() {
        return fillSet;
    }

    /**
     * Set border set.
     *
     * @param borderSet
     */
    public void setBorderSet(boolean borderSet) {
        // borderSet holds the underline value read from csr.isUnderline.
        this.borderSet = borderSet;
    }

    public boolean isBorderSet() {
        return borderSet;
    }

    /**
     * Set font changed.
     *
     * @param fontChanged
     */
    public void setFontChanged(boolean fontChanged) {
        // fontChanged gates the strikeout step that is derived from fontStyle.
        this.fontChanged = fontChanged;
    }

    public boolean isFontChanged() {
        return fontChanged;
    }

    /**
     * Set format changed.
     *
     * @param formatChanged
     */
    public void setFormatChanged(boolean formatChanged) {
        // formatChanged gates writing the font height. readFrom sets it from whether the font has
        // its HEIGHT property set.
        this.formatChanged = formatChanged;
    }

    public boolean isFormatChanged() {
        return formatChanged;
    }

    /**
     * Set fontColor color.
     *
     * @param fontColor
     */
    public void setFontColor(int fontColor) {
        // fontColor holds the value that toRecord passes to the font's setHeight and that readFrom
        // fills from getHeight.
        this.fontColor = fontColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    /**
     * Set the font size by points instead of twips.
     * @param points
     */
    public void setFontPoints(double points) {
        // Multiplies by 20 and adds 0.5 before truncating, which rounds non-negative inputs to the
        // nearest whole unit. For example, 11.5 gives 230.5 and stores 230, and 10.03 gives 201.1
        // and stores 201. The result goes into fontColor, the field toRecord writes as height.
        setFontColor((int)(points * 20 + 0.5));
    }

    /**
     * Set font style.
     *
     * @param fontStyle
     */
    public void setFontStyle(short fontStyle) {
        // toRecord writes strikeout as fontStyle != 0. readFrom stores 1 for strikeout and 0
        // otherwise, so any nonzero value set here acts like 1.
        this.fontStyle = fontStyle;
    }

    public short getFontStyle() {
        return fontStyle;
    }

    /**
     * Set number format set.
     *
     * @param numberFormatSet
     */
    public void setNumberFormatSet(boolean numberFormatSet) {
        // numberFormatSet gates the font color. readFrom raises it from property id 6.
        this.numberFormatSet = numberFormatSet;
    }

    public boolean isNumberFormatSet() {
        return numberFormatSet;
    }

    /**
     * Set number format.
     *
     * @param numberFormat
     */
    public void setNumberFormat(ColorIndex numberFormat) {
        // numberFormat holds the font's ColorIndex, not a number-format entry. toRecord passes it
        // to the font's setColor, and readFrom fills it from getFont().getColor().
        this.numberFormat = numberFormat;
    }

    public ColorIndex getNumberFormat() {
        return numberFormat;
    }

    /**
     * Set line set.
     *
     * @param lineSet
     */
    public void setLineSet(boolean lineSet) {
        // lineSet is the border group flag. readFrom sets it to the OR of the four side flags, and
        // when it is false toRecord writes no border side.
        this.lineSet = lineSet;
    }

    public boolean isLineSet() {
        return lineSet;
    }

    /**
     * Set protected.
     *
     * @param protectedFlag
     */
    public void setProtectedFlag(boolean protectedFlag) {
        // protectedFlag controls the RIGHT border side. When it is true, toRecord writes that
        // side's style and resolved color.
        this.protectedFlag = protectedFlag;
    }

    public boolean isProtectedFlag() {
        return protectedFlag;
    }

    /**
     * Set shadow set.
     *
     * @param shadowSet
     */
    public void setShadowSet(boolean shadowSet) {
        // shadowSet controls the LEFT border side.
        this.shadowSet = shadowSet;
    }

    public boolean isShadowSet() {
        return shadowSet;
    }

    /**
     * Set pattern set.
     *
     * @param patternSet
     */
    public void setPatternSet(boolean patternSet) {
        // patternSet controls the BOTTOM border side.
        this.patternSet = patternSet;
    }

    public boolean isPatternSet() {
        return patternSet;
    }

    /**
     * Set diagonal set.
     *
     * @param diagonal
     */
    public void setDiagonal(boolean diagonal) {
        // diagonal controls the TOP border side, not the diagonal line. readFrom fills it from
        // BorderFormat.TOP.
        this.diagonal = diagonal;
    }

    public boolean isDiagonal() {
        return diagonal;
    }

    /**
     * Set angled.
     *
     * @param angled
     */
    public void setAngled(boolean angled) {
        // angled is the fill group flag. Each of the three fill steps in toRecord checks it
        // together with its own flag.
        this.angled = angled;
    }

    public boolean isAngled() {
        return angled;
    }

    /**
     * Set vertical.
     *
     * @param vertical
     */
    public void setVertical(boolean vertical) {
        // vertical gates the fill pattern, whose value is kept in textAlign.
        this.vertical = vertical;
    }

    public boolean isVertical() {
        return vertical;
    }

    /**
     * Set stacked.
     *
     * @param stacked
     */
    public void setStacked(boolean stacked) {
        // stacked gates the foreground color, whose value is kept in leftBorderRange.
        this.stacked = stacked;
    }

    public boolean isStacked() {
        return stacked;
    }

    /**
     * Set trimmed.
     *
     * @param trimmed
     */
    public void setTrimmed(boolean trimmed) {
        // trimmed gates the background color, whose value is kept in rightBorderRange.
        this.trimmed = trimmed;
    }

    public boolean isTrimmed() {
        return trimmed;
    }

    /**
     * Set text align.
     *
     * @param textAlign
     */
    public void setTextAlign(byte textAlign) {
        // textAlign holds the fill pattern as a byte. readFrom fills it from getFillPattern and
        // toRecord widens it to short for setFillPattern.
        this.textAlign = textAlign;
    }

    public byte getTextAlign() {
        return textAlign;
    }

    /**
     * Set left border range.
     *
     * @param leftBorderRange
     */
    public void setLeftBorderRange(ColorIndex leftBorderRange) {
        // leftBorderRange holds the foreground fill color. toRecord hands this same object to both
        // setPatternForeground and setForegroundColor.
        this.leftBorderRange = leftBorderRange;
    }

    public ColorIndex getLeftBorderRange() {
        return leftBorderRange;
    }

    /**
     * Set right border range.
     *
     * @param rightBorderRange
     */
    public void setRightBorderRange(ColorIndex rightBorderRange) {
        // rightBorderRange holds the background fill color and is written to both pattern
        // background and background color.
        this.rightBorderRange = rightBorderRange;
    }

    public ColorIndex getRightBorderRange() {
        return rightBorderRange;
    }

    /**
     * Set quote prefix.
     *
     * @param quotePrefix
     */
    public void setQuotePrefix(boolean quotePrefix) {
        // quotePrefix is the line-state group flag. readFrom sets it to ignoreErrors OR
        // invertColors.
        this.quotePrefix = quotePrefix;
    }

    public boolean isQuotePrefix() {
        return quotePrefix;
    }

    /**
     * Set hyphenated.
     *
     * @param hyphenated
     */
    public void setHyphenated(boolean hyphenated) {
        // hyphenated is read from the counter's isPreview and written back through setCancelled
        // when ignoreErrors is set.
        this.hyphenated = hyphenated;
    }

    public boolean isHyphenated() {
        return hyphenated;
    }

    /**
     * Set rtl.
     *
     * @param rtl
     */
    public void setRtl(boolean rtl) {
        // rtl is read from the counter's isPrintable and written back through setPrinting when
        // invertColors is set.
        this.rtl = rtl;
    }

    public boolean isRtl() {
        return rtl;
    }

    /**
     * Set ignore errors.
     *
     * @param ignoreErrors
     */
    public void setIgnoreErrors(boolean ignoreErrors) {
        // ignoreErrors gates the hyphenated value and comes from property id 33.
        this.ignoreErrors = ignoreErrors;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    /**
     * Set invert colors.
     *
     * @param invertColors
     */
    public void setInvertColors(boolean invertColors) {
        // invertColors gates the rtl value and comes from property id 32.
        this.invertColors = invertColors;
    }

    public boolean isInvertColors() {
        return invertColors;
    }

    /**
     * Builds a cell style from this state.
     *
     * @return
     */
    public CellStyle toRecord() {
        // This call and the constructor below sit outside the try, so a failure here reaches the
        // caller. Failures in later steps do not.
        Workbook model = getModel();

        CellStyle csr = new CellStyle(model);
        try {
            // The style is marked partial before anything is written and is only marked complete
            // at the end when enabled is set. A failure part way through therefore leaves a
            // partial, incomplete style.
            csr.setPartial(true);

            // styleSource is fetched once and used only to resolve the colors of the border sides
            // written below.
            com.mirafen.textlayout.LayoutSettings styleSource = model.getStyleFromIndex();

            if (isPrintable()) {

                // Apply the stored format entry.
                csr.setNumberFormat(getPattern());

            }

            if (isBold()) {

                // The style's own FontInfo is changed in place; height, italic, bold and color all
                // go into this one object.
                com.mirafen.textlayout.FontInfo fr = csr.getFont();
                if (isFormatChanged()) {

                    fr.setHeight(getFontColor());
                }

                // Italic and bold are written only under underlined, mirroring readFrom, which
                // sets wrapped and distributed only inside its underlined branch.
                if (isUnderlined()) {
                    if (isStruck()) {

                        fr.setItalic(isWrapped());
                    }
                    if (isJustified()) {

                        fr.setBold(isDistributed());
                    }
                }

                if (isFillSet()) {

                    // The underline value comes from borderSet, gated by fillSet; readFrom fills
                    // the pair from csr.isUnderline and property id 5.
                    csr.setUnderline(isBorderSet());
                }

                if (isFontChanged()) {

                    // Set font style.
                    csr.setStrikeout(getFontStyle() != 0);
                }

                if (isNumberFormatSet()) {

                    fr.setColor(getNumberFormat());
                }
            }
            if (isLocked()) {

                // getAlignment must return a CellFormatImpl. Any other type throws a
                // ClassCastException, which the catch swallows, so all later groups, including the
                // complete flag, are skipped.
                CellFormatImpl cfr = (CellFormatImpl) csr.getAlignment();

                if (isHidden()) {

                    // Set font size;
                    cfr.setFontSize((short) getFontSize());
                }

                if (isShrink()) {

                    // Set horizontal alignment.
                    cfr.setHorizontalAlignment((short) getAlignment());
                }

                if (isMerged()) {

                    cfr.setWrapText(isWrapText());
                }

                if (isRotated()) {

                    // Set vertical alignment.
                    cfr.setVerticalAlignment((short) getVerticalAlign());
                }
            }
            if (isLineSet()) {

                // Only the four sides named by the flags are written, even though readFrom also
                // stores diagonal styles and colors in the same Borders object.
                com.mirafen.textlayout.Borders fbr = getBorders();

                // Apply the border sides that are set.
                if (isProtectedFlag()) {

                    // Each side's style is narrowed to short, and its color is passed through
                    // styleSource.resolve with that color as both arguments.
                    csr.getAttributeMap().setStyle(
                            BorderFormat.RIGHT,
                            (short) fbr.rightStyle);

                    csr.getAttributeMap().setColor(
                            BorderFormat.RIGHT,
                            styleSource.resolve(fbr.rightColor, fbr.rightColor));
                }
                if (isShadowSet()) {

                    csr.getAttributeMap().setStyle(
                            BorderFormat.LEFT, (short) fbr.leftStyle);

                    csr.getAttributeMap().setColor(
                            BorderFormat.LEFT,
                            styleSource.resolve(fbr.leftColor, fbr.leftColor));
                }

                if (isPatternSet()) {

                    csr.getAttributeMap().setStyle(
                            BorderFormat.BOTTOM,
                            (short) fbr.bottomStyle);

                    csr.getAttributeMap().setColor(
                            BorderFormat.BOTTOM,
                            styleSource.resolve(fbr.bottomColor, fbr.bottomColor));
                }

                if (isDiagonal()) {

                    csr.getAttributeMap().setStyle(
                            BorderFormat.TOP,
                            (short) fbr.topStyle);

                    csr.getAttributeMap().setColor(
                            BorderFormat.TOP,
                            styleSource.resolve(fbr.topColor, fbr.topColor));
                }
            }
            // Each fill step needs angled plus its own flag. For example, angled with only trimmed
            // writes just the background pair and leaves the fill pattern and foreground as the
            // new style has them.
            if (isAngled() && isVertical()) {
                csr.setFillPattern((short)getTextAlign());
            }
            if (isAngled() && isStacked()) {
                csr.setPatternForeground(getLeftBorderRange());
                csr.setForegroundColor(getLeftBorderRange());
            }
            if (isAngled() && isTrimmed()) {
                csr.setPatternBackground(getRightBorderRange());
                csr.setBackgroundColor(getRightBorderRange());
            }
            if (isQuotePrefix()) {

                // The counter is changed in place on the style being built.
                Counter counter = csr.getLineState();

                if (isIgnoreErrors()) {

                    counter.setCancelled(isHyphenated());
                }

                if (isInvertColors()) {

                    counter.setPrinting(isRtl());
                }
            }


            // This is the only place the result is marked complete, and it depends only on
            // enabled, not on which groups were written.
            if (isEnabled()) {
                csr.setComplete(true);

            }
        } catch (Throwable ignored) {
            // a partially built style is still returned
        }
        // The style comes back even after any Throwable, including errors, has been caught; steps
        // after the failing one are missing from it.
        return csr;
    }



   /**
    * Reads the state from the given cell style.
    *
    * @param csr
    * @throws CellException
    */
    public void readFrom(CellStyle csr)
        throws CellException {

        // The model is needed for the format table length used in the clipped test below.
        Workbook model = getModel();

        // refreshState runs before any hasX, isSpecified or getter call, so every value below is
        // read from refreshed state.
        csr.refreshState();

        // Clear all group flags.
        {
            {
                // Only the six group flags are cleared. Values and per-attribute flags from an
                // earlier read stay, but toRecord ignores them while their group flag is false;
                // for example, a style with no font leaves bold false, so old underline data is
                // never written.
                setPrintable(false);
                setBold(false);
                setLocked(false);
                setLineSet(false);
                setAngled(false);
                setQuotePrefix(false);
            }
        }        
        if (csr.hasNumberFormat()) {

            NumberFormat pattern = csr.getNumberFormat();
            // A null format clears printable, so pattern and clipped keep their earlier values but
            // are not written by toRecord.
            setPrintable(pattern != null);
            // clipped is true when the format's index is not below the table's entry count. With
            // 10 entries, index 10 gives true and index 9 gives false.
            if (isPrintable()) {

                // Store the format entry.
                setPattern(pattern);
                
                // Clipped when the index lies past the workbook's format table.
                setClipped(pattern.getIndex() >= model.getStyleTable()
                		.getFormatTable().entries.length);
                
            }
        }
        if (csr.hasFont()) {
            // Get font properties.
            com.mirafen.textlayout.FontInfo fr = csr.getFont();
            
            {
                // The HEIGHT flag decides whether fontColor is refreshed; otherwise it keeps its
                // earlier value and formatChanged stops toRecord from writing it.
                setFormatChanged(fr.isSet(FontProperty.HEIGHT));

                if (isFormatChanged()) {

                    setFontColor(fr.getHeight());
                }

                // Get underlined
                setUnderlined(
                    csr.isSpecified((short)2) |
                    csr.isSpecified((short)3));

                // For example, with only id 2 specified and the style bold: underlined is true,
                // wrapped becomes false but forces struck true, and distributed becomes true and
                // forces justified true. toRecord then writes italic false and bold true.
                if (isUnderlined()) {
                    // Get wrapped
                    setWrapped(csr.isItalic() && csr.isSpecified((short)3));

                    // Get distributed
                    setDistributed(csr.isBold() &&
                    csr.isSpecified((short)2));
                }

                // Get Fill
                setFillSet(csr.isSpecified((short)5));

                // Both sides of the underlined test use bitwise OR, so isSpecified runs for ids 2
                // and 3 even when the first is true.
                if (isFillSet()) {
                    // Get Border
                    setBorderSet(csr.isUnderline());
                }

                // fontChanged comes from property id 4 and gates storing the strikeout value as
                // fontStyle 1 or 0.
                setFontChanged(csr.isSpecified((short)4));

                // Get font style
                if (isFontChanged()) {

                    // Get font style.
                    setFontStyle((short)(csr.isStrikeout() ? 1 : 0));
                }

                // Get number format
                setNumberFormatSet(csr.isSpecified((short)6));

                // The color is fetched again through csr.getFont() and not through fr; it stores
                // the font's color object, not a copy made here.
                if (isNumberFormatSet()) {

                    // Get numberformat
                    setNumberFormat(csr.getFont().getColor());
                }

                // Combine the group flags.
                setBold(
                    isUnderlined() |
                    isFillSet() |
                    isFontChanged() |
                    isNumberFormatSet());

            }
        }

        if (csr.hasAlignment()) {
            // Get the cell format properties.
            CellFormatImpl cfr = (CellFormatImpl) csr.getAlignment();

            // The four CellFormat2 flags become hidden, shrink, merged and rotated. Each value
            // below is copied only when its flag is set, so unset values keep what an earlier read
            // left.
            setHidden(cfr.isSet(CellFormat2.FONT_SIZE));
            setShrink(cfr.isSet(CellFormat2.ALIGNMENT));
            setMerged(cfr.isSet(CellFormat2.WRAP_TEXT));
            setRotated(cfr.isSet(CellFormat2.VERTICAL_ALIGNMENT));

            {
                // Combine the group flags.
                setLocked(
                    isHidden() ||
                    isShrink() ||
                    isMerged() ||
                    isRotated());

                // Take the size, alignment, wrap and vertical alignment values the style defines.
                if (isHidden()) {
                    setFontSize(cfr.getFontSize());
                }
                if (isShrink()) {
                    setAlignment(cfr.getHorizontalAlignment());
                }
                if (isMerged()) {
                    setWrapText(cfr.isWrapText());
                }
                if (isRotated()) {
                    setVerticalAlign(cfr.getVerticalAlignment());
                }
            }
        }

        // The border part is read only when the attribute map has any side set. Otherwise lineSet
        // stays false from the reset above.
        if (csr.getAttributeMap().hasAny()) {

            // Get border color and border style
            setProtectedFlag(csr.getAttributeMap().isSet(BorderFormat.RIGHT));
            setShadowSet(csr.getAttributeMap().isSet(BorderFormat.LEFT));
            setPatternSet(csr.getAttributeMap().isSet(BorderFormat.BOTTOM));
            setDiagonal(csr.getAttributeMap().isSet(BorderFormat.TOP));
            setLineSet(
                isProtectedFlag() ||
                isShadowSet() ||
                isPatternSet() ||
                isDiagonal());

            com.mirafen.textlayout.Borders fbr = getBorders();

            // The styles go in the order left, right, top, bottom, diagonal, followed by the five
            // colors in the same order and then the two diagonal flags. This replaces whatever the
            // Borders object held before.
            fbr.set(
                csr.getAttributes().getStyle(BorderFormat.LEFT).getCode(),
                csr.getAttributes().getStyle(BorderFormat.RIGHT).getCode(),
                csr.getAttributes().getStyle(BorderFormat.TOP).getCode(),
                csr.getAttributes().getStyle(BorderFormat.BOTTOM).getCode(),
                csr.getAttributes().getStyle(BorderFormat.DIAGONAL).getCode(),
                new ColorIndex(csr.getAttributes().getColor(BorderFormat.LEFT)),
                new ColorIndex(csr.getAttributes().getColor(BorderFormat.RIGHT)),
                new ColorIndex(csr.getAttributes().getColor(BorderFormat.TOP)),
                new ColorIndex(csr.getAttributes().getColor(BorderFormat.BOTTOM)),
                new ColorIndex(csr.getAttributes().getColor(BorderFormat.DIAGONAL)),
                csr.getAttributeMap().isSet(BorderFormat.DIAGONAL),
                csr.getAttributeMap().isSet(BorderFormat.DIAGONAL_UP));

        }
        // The fill part uses property ids 13, 14 and 15 for pattern, foreground and background,
        // then raises angled as their OR.
        if (csr.hasFill()) {
            // Get vertical
            setVertical(csr.isSpecified((short)13));

            if (isVertical()) {
                setTextAlign((byte)csr.getFillPattern());

            }

            // Get stacked
            setStacked(csr.isSpecified((short)14));
            if (isStacked()) {

                // The pattern foreground is preferred. The plain foreground color is used only
                // when the pattern foreground is null, and that fallback may itself be null.
                ColorIndex ir = csr.getPatternForeground();
                if (ir == null) {
                    ir = csr.getForegroundColor();
                }

                setLeftBorderRange(ir);
            }

            // Get trimmed
            setTrimmed(csr.isSpecified((short)15));
            if (isTrimmed()) {
                // This uses the same fallback as the foreground: the pattern background, or the
                // background color when that is null.
                ColorIndex ir = csr.getPatternBackground();
                if (ir == null) {
                    ir = csr.getBackgroundColor();
                }
                setRightBorderRange(ir);
            }

            // Get angled
            setAngled(isVertical() ||
                isStacked() ||
                isTrimmed());
        }

        // The counter is fetched on every call, but its values are read only when it reports
        // changes; otherwise quotePrefix stays false from the reset.
        Counter counter = csr.getLineState();
        if (counter.hasChanges()) {

            // Get ignore errors
            setIgnoreErrors(csr.isSpecified((short)33));

            if (isIgnoreErrors()) {
                setHyphenated(counter.isPreview());
            }
            // Get invert colors
            setInvertColors(csr.isSpecified((short)32));

            if (isInvertColors()) {
                setRtl(counter.isPrintable());
            }

            setQuotePrefix(isIgnoreErrors() ||
                isInvertColors());
        }

        // enabled is only raised here, never cleared, so a state that was already enabled stays
        // enabled after reading a style that is not complete.
        if (csr.isComplete()) {
            setEnabled(true);
        }
    }

    /**
    * Marks the alignment group and its rotated part as set and takes the
    * hidden flag from the default cell format.
    */
    public void applyAlignmentDefaults() {


        // Set alignment state.
        {
            // Raising locked and rotated makes toRecord write the current verticalAlign. shrink
            // and merged keep their values, so their steps run only if they were already set.
            setLocked(true);
            setRotated(true);

            // hidden follows whether the default CellFormat2 has its font size set, which decides
            // whether toRecord also writes fontSize.
            setHidden(CellFormat2.DEFAULT.isFontSizeSet());
        }



    }

    @Override
    public String toString() {
        // Delegates to the inherited toString; none of this class's fields appear in the text.
        return super.toString();
    }
}
