package com.mirafen.chart;

/**
 * What a data label shows and where: the parts of its text (contents: 2 the category, 4 the
 * value, 8 the percent, 10 category and percent, 16 the bubble size, 0 nothing), the separator
 * between them, the position next to the point (0 the default place to 9), and a text of its
 * own when the label was typed in.
 */
public class LabelFormat
{
    public short contents;
    public String separator;
    public short position;
    private String text;
    private boolean autoText = true;

    public void copyFrom(LabelFormat other)
    {
        contents = other.contents;
        separator = other.separator;
        position = other.position;
        text = other.text;
        autoText = other.autoText;
    }

    /**
     * The text of the label; with auto the text follows the data and this one is only kept.
     */
    public void setText(String text, boolean auto)
    {
        this.text = text;
        this.autoText = auto;
    }

    public String getText()
    {
        return text;
    }

    public boolean isAutoText()
    {
        return autoText;
    }
}
