package com.mirafen;

/**
 * The format of cells as a View hands it out and takes it: number format, alignment, font, borders,
 * fill pattern and protection.
 *
 * View.getCellFormat reads the format of the active cell of the selection; View.setCellFormat
 * writes the parts of a format that were changed (every setter marks its part) onto every cell of
 * the selection. useAllFormats marks all parts, so that the whole format is written.
 *
 * Colors are palette indexes of the workbook (64 the automatic color). Sizes are in twips (1/20 of
 * a point).
 */
public class CellFormat implements Cloneable {
    /** the parts of a format, as getUsedFormats returns them */
    public static final int NUMBER = 1;
    public static final int ALIGNMENT = 2;
    public static final int FONT = 4;
    public static final int BORDER = 8;
    public static final int PATTERN = 16;
    public static final int PROTECTION = 32;
    public static final int MERGE = 64;
    public static final int ALL = 127;

    /** horizontal alignments */
    public static final short ALIGN_GENERAL = 0;

    /** vertical alignments */
    public static final short VALIGN_BOTTOM = 2;

    /** the edges getBorderStyle and setBorderStyle take; the inside edges lie between the cells */
    public static final int BORDER_LEFT = 0;
    public static final int BORDER_RIGHT = 1;
    public static final int BORDER_TOP = 2;
    public static final int BORDER_BOTTOM = 3;
    public static final int BORDER_INSIDE_HORIZONTAL = 4;
    public static final int BORDER_INSIDE_VERTICAL = 5;

    /** the automatic color */
    public static final int COLOR_AUTOMATIC = 64;

    private int used;

    private String numberFormat;

    private short horizontalAlignment = ALIGN_GENERAL;
    private short verticalAlignment = VALIGN_BOTTOM;
    private boolean wordWrap;
    private int rotation;
    private int indent;
    private boolean shrinkToFit;
    private boolean mergeCells;

    private String fontName;
    private int fontSize = 200;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strikeout;
    private int fontColor = COLOR_AUTOMATIC;

    private int[] borderStyles = new int[6];
    private int[] borderColors = {COLOR_AUTOMATIC, COLOR_AUTOMATIC, COLOR_AUTOMATIC,
        COLOR_AUTOMATIC, COLOR_AUTOMATIC, COLOR_AUTOMATIC};

    private int pattern;
    private int patternForeground = COLOR_AUTOMATIC;
    private int patternBackground = 65;

    private boolean locked = true;
    private boolean hidden;

    public CellFormat() {
    }

    /**
     * A copy of the format, with the same parts marked.
     */
    @Override
    public CellFormat clone() {
        try {
            CellFormat copy = (CellFormat) super.clone();
            copy.borderStyles = borderStyles.clone();
            copy.borderColors = borderColors.clone();
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ parts

    /**
     * Marks every part, so that setCellFormat writes the whole format.
     */
    public void useAllFormats() {
        used = ALL;
    }

    public void setUsedFormats(int parts) {
        used = parts & ALL;
    }

    public boolean isUsed(int part) {
        return (used & part) != 0;
    }

    // ------------------------------------------------------------------ number

    /** the number format code, e.g. "0.00" or "General" */
    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String code) {
        numberFormat = code;
        used |= NUMBER;
    }

    // ------------------------------------------------------------------ alignment

    public short getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(short alignment) {
        horizontalAlignment = alignment;
        used |= ALIGNMENT;
    }

    public short getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(short alignment) {
        verticalAlignment = alignment;
        used |= ALIGNMENT;
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    public void setWordWrap(boolean wrap) {
        wordWrap = wrap;
        used |= ALIGNMENT;
    }

    /**
     * The text rotation: 0 to 90 degrees up, 91 to 180 are 1 to 90 degrees down, 255 letters
     * stacked.
     */
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        used |= ALIGNMENT;
    }

    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
        used |= ALIGNMENT;
    }

    public boolean isShrinkToFit() {
        return shrinkToFit;
    }

    public void setShrinkToFit(boolean shrink) {
        shrinkToFit = shrink;
        used |= ALIGNMENT;
    }

    /** true when the selected cells are one merged cell */
    public boolean isMergeCells() {
        return mergeCells;
    }

    public void setMergeCells(boolean merge) {
        mergeCells = merge;
        used |= MERGE;
    }

    // ------------------------------------------------------------------ font

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String name) {
        fontName = name;
        used |= FONT;
    }

    /** the font size in twips (200 is 10 points) */
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int size) {
        fontSize = size;
        used |= FONT;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        used |= FONT;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        used |= FONT;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
        used |= FONT;
    }

    public boolean isStrikeout() {
        return strikeout;
    }

    public void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
        used |= FONT;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int color) {
        fontColor = color;
        used |= FONT;
    }

    // ------------------------------------------------------------------ borders

    /** the line style of an edge (BORDER_LEFT ...): 0 none, 1 thin, 2 medium, ... 13 */
    public int getBorderStyle(int edge) {
        return borderStyles[edge];
    }

    public void setBorderStyle(int edge, int style) {
        borderStyles[edge] = style;
        used |= BORDER;
    }

    public int getBorderColor(int edge) {
        return borderColors[edge];
    }

    public void setBorderColor(int edge, int color) {
        borderColors[edge] = color;
        used |= BORDER;
    }

    // ------------------------------------------------------------------ pattern

    /** the fill pattern: 0 none, 1 solid, 2 to 18 the hatchings */
    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
        used |= PATTERN;
    }

    public int getPatternForeground() {
        return patternForeground;
    }

    public void setPatternForeground(int color) {
        patternForeground = color;
        used |= PATTERN;
    }

    public int getPatternBackground() {
        return patternBackground;
    }

    public void setPatternBackground(int color) {
        patternBackground = color;
        used |= PATTERN;
    }

    // ------------------------------------------------------------------ protection

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        used |= PROTECTION;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        used |= PROTECTION;
    }
}
