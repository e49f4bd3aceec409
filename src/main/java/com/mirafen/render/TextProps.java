package com.mirafen.render;

/**
 * How the text of a chart text element came about: whether it follows the data automatically
 * (a title made from the series name, a label from its value) and where it came from
 * (0 the default text, 1 linked to cells, 2 typed in).
 */
public class TextProps
{
    public static final int DEFAULT = 0;
    private boolean auto = true;
    private int origin = DEFAULT;

    public boolean isAuto()
    {
        return auto;
    }

    public void setAuto(boolean auto)
    {
        this.auto = auto;
    }

    public int getOrigin()
    {
        return origin;
    }

    public void setOrigin(int origin)
    {
        this.origin = origin;
    }

    public void copyFrom(TextProps other)
    {
        auto = other.auto;
        origin = other.origin;
    }
}
