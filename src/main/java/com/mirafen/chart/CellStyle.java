package com.mirafen.chart;

import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ChartFont;
import com.mirafen.textlayout.TextFormat;

/**
 * The frame and text style of the chart area as the view draws it: fill and border (from the
 * chart's layout element), the font as a cell format, its colour, and the text settings.
 */
public class CellStyle extends Bounds2
{
    private final StyleSource source;
    private final CellFormat format = new CellFormat();

    public CellStyle(Config config)
    {
        super(config);
        source = new StyleSource(config);
    }

    public StyleSource getStyleSource()
    {
        return source;
    }

    /** The font of the chart area. */
    public CellFormat getFormat()
    {
        ChartFont font = config.rootText != null ? config.rootText.getCellContent() : null;
        if (font != null)
        {
            format.name = font.name;
            format.fontSize = font.height;
            format.bold = font.bold;
            format.italic = font.italic;
            format.underline = font.underline;
        }
        return format;
    }

    /** The RGB colour of the text. */
    public int getTextColor()
    {
        ChartFont font = config.rootText != null ? config.rootText.getCellContent() : null;
        return font != null ? config.getColorTable().getColor(font.getColor().getIndex()) : 0;
    }

    public TextFormat getTextFormat()
    {
        return config.rootText != null ? config.rootText.getStyleInfo() : new TextFormat();
    }

    public boolean isShrinkToFit()
    {
        return getTextFormat().isShrink();
    }

    public boolean isWrapText()
    {
        return getTextFormat().isWrapped();
    }

    @Override
    public RowFormat getRowFormat()
    {
        return config.rootText != null ? config.rootText.getRowFormat() : super.getRowFormat();
    }

    @Override
    public ColumnFormat getColumnFormat()
    {
        return config.rootText != null ? config.rootText.getColumnFormat() : super.getColumnFormat();
    }
}
