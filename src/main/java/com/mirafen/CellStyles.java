/*
 * Converts between a cell's internal style record and the public CellFormat. read fills a new
 * CellFormat from a style, falling back to the workbook default style for null, and its setters
 * mark each part they fill. write goes the other way: it starts from a copy of the old style and
 * overwrites only the parts the CellFormat marks as used. For borders, write also takes where the
 * cell sits in its block, so outer edges get the outline and inner edges the inside borders. Fonts
 * and number formats go through the workbook's intern methods before they are stored.
 */
package com.mirafen;

import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.NumberFormat;
import com.mirafen.textlayout.Borders;
import com.mirafen.textlayout.ColorIndex;

/**
 * Turns the style record of a cell (biff.CellStyle2) into the public CellFormat and back.
 */
final class CellStyles {
    private CellStyles() {
    }

    /** the format of a cell with the given style; every edge of the cell is an outer edge */
    static CellFormat read(Workbook workbook, CellStyle2 style) {
        // Each setter below marks its part, so the result marks NUMBER, ALIGNMENT, PATTERN and
        // PROTECTION, plus FONT and BORDER when the style has them; MERGE is never marked.
        CellFormat format = new CellFormat();
        if (style == null) {
            style = workbook.getDefaultStyle();
        }
        NumberFormat number = style.getFormatRef();
        // A style without a number format reports built-in code 0.
        format.setNumberFormat(number != null ? number.getCode() : NumberFormat.builtInCode(0));

        format.setHorizontalAlignment(style.horizontalAlignment);
        format.setVerticalAlignment(style.verticalAlignment);
        format.setWordWrap(style.wrapText);
        // The mask turns the signed byte back into 0 to 255: stacked text stored as byte -1 reads
        // as 255.
        format.setRotation(style.rotation & 0xff);
        format.setIndent(style.indent);
        format.setShrinkToFit(style.shrinkToFit);

        com.mirafen.textlayout.CellFormat font = style.getFont();
        // With no font the FONT part stays unmarked and the font fields keep CellFormat's
        // defaults.
        if (font != null) {
            format.setFontName(font.getFontName());
            format.setFontSize(font.getFontSize());
            format.setBold(font.isBold());
            format.setItalic(font.isItalic());
            format.setUnderline(font.isUnderline());
            format.setStrikeout(font.isStrikeThrough());
            ColorIndex color = font.getColor();
            format.setFontColor(color == null || color.isEmpty() ? CellFormat.COLOR_AUTOMATIC : color.getIndex());
        }

        // Only the four outer edges are filled; the inside edges stay at style 0 and automatic
        // color.
        Borders borders = style.borders;
        if (borders != null) {
            setEdge(format, CellFormat.BORDER_LEFT, borders.leftStyle, borders.leftColor);
            setEdge(format, CellFormat.BORDER_RIGHT, borders.rightStyle, borders.rightColor);
            setEdge(format, CellFormat.BORDER_TOP, borders.topStyle, borders.topColor);
            setEdge(format, CellFormat.BORDER_BOTTOM, borders.bottomStyle, borders.bottomColor);
        }

        format.setPattern(style.pattern);
        format.setPatternForeground(colorOf(style.patternForeground, CellFormat.COLOR_AUTOMATIC));
        // 65 is also CellFormat's own starting background, so an unset background reads back the
        // same.
        format.setPatternBackground(colorOf(style.patternBackground, 65));

        format.setLocked(style.locked);
        format.setHidden(style.hidden);
        return format;
    }

    /**
     * A copy of style with the used parts of format written into it. The cell lies at the top,
     * left, bottom or right edge of its block as the flags say: an outer edge takes the outline
     * border of format, an inner one its inside border.
     */
    static CellStyle2 write(Workbook workbook, CellStyle2 style, CellFormat format, boolean top, boolean left,
        boolean bottom, boolean right) throws CellException {
        CellStyle2 result = new CellStyle2();
        // Writes go into a new style filled by copy, so every part the format leaves unmarked
        // keeps the old style's value.
        result.copy(style != null ? style : workbook.getDefaultStyle(), new CopyInfo());
        result.dirtyStyle = true;

        // A marked but null number format leaves the old one in place.
        if (format.isUsed(CellFormat.NUMBER) && format.getNumberFormat() != null) {
            result.setNumberFormat(workbook.internFormat(new NumberFormat(format.getNumberFormat())));
        }
        if (format.isUsed(CellFormat.ALIGNMENT)) {
            result.horizontalAlignment = format.getHorizontalAlignment();
            result.verticalAlignment = format.getVerticalAlignment();
            result.wrapText = format.isWordWrap();
            result.rotation = (byte) format.getRotation();
            result.indent = format.getIndent();
            result.shrinkToFit = format.isShrinkToFit();
            result.applyAlignment = true;
        }
        if (format.isUsed(CellFormat.FONT)) {
            // Starts from the current font so a null font name keeps the existing name; every
            // other font field is overwritten.
            com.mirafen.textlayout.CellFormat font = result.getFont() != null
                ? new com.mirafen.textlayout.CellFormat(result.getFont()) : new com.mirafen.textlayout.CellFormat();
            if (format.getFontName() != null) {
                font.setFontName(format.getFontName());
            }
            font.fontSize = format.getFontSize();
            font.bold = format.isBold();
            font.italic = format.isItalic();
            font.underline = format.isUnderline();
            font.strikeout = format.isStrikeout();
            font.setColor(new ColorIndex(format.getFontColor()));
            result.setFont(workbook.internFont(font));
            result.applyFont = true;
        }
        if (format.isUsed(CellFormat.BORDER)) {
            Borders borders = new Borders();
            if (result.borders != null) {
                borders.copyFrom(result.borders);
            }
            // Example for the top-left cell of a 2x2 block (top and left true, bottom and right
            // false): left and top take the outline edges, right takes the inside vertical edge,
            // bottom the inside horizontal one. A single cell has all four flags true and takes
            // only the outline.
            int leftEdge = left ? CellFormat.BORDER_LEFT : CellFormat.BORDER_INSIDE_VERTICAL;
            int rightEdge = right ? CellFormat.BORDER_RIGHT : CellFormat.BORDER_INSIDE_VERTICAL;
            int topEdge = top ? CellFormat.BORDER_TOP : CellFormat.BORDER_INSIDE_HORIZONTAL;
            int bottomEdge = bottom ? CellFormat.BORDER_BOTTOM : CellFormat.BORDER_INSIDE_HORIZONTAL;
            borders.leftStyle = format.getBorderStyle(leftEdge);
            borders.leftColor = format.getBorderColor(leftEdge);
            borders.rightStyle = format.getBorderStyle(rightEdge);
            borders.rightColor = format.getBorderColor(rightEdge);
            borders.topStyle = format.getBorderStyle(topEdge);
            borders.topColor = format.getBorderColor(topEdge);
            borders.bottomStyle = format.getBorderStyle(bottomEdge);
            borders.bottomColor = format.getBorderColor(bottomEdge);
            result.borders = borders;
            result.applyBorder = true;
        }
        if (format.isUsed(CellFormat.PATTERN)) {
            result.pattern = (byte) format.getPattern();
            result.patternForeground = new ColorIndex(format.getPatternForeground());
            result.patternBackground = new ColorIndex(format.getPatternBackground());
            result.applyFill = true;
        }
        // All four flags true means the cell is its block alone, so it is never marked merged.
        if (format.isUsed(CellFormat.MERGE)) {
            // a range of more than one cell is drawn as one
            result.merged = format.isMergeCells() && !(top && left && bottom && right);
        }
        if (format.isUsed(CellFormat.PROTECTION)) {
            result.locked = format.isLocked();
            result.hidden = format.isHidden();
            result.applyProtection = true;
        }
        return result;
    }

    private static void setEdge(CellFormat format, int edge, int style, int color) {
        format.setBorderStyle(edge, style);
        // A color of 0 or below is reported as the automatic color 64.
        format.setBorderColor(edge, color > 0 ? color : CellFormat.COLOR_AUTOMATIC);
    }

    private static int colorOf(ColorIndex color, int automatic) {
        // A null or empty index reports the caller's automatic value: 64 for foregrounds, 65 for
        // backgrounds.
        return color == null || color.isEmpty() ? automatic : color.getIndex();
    }
}
