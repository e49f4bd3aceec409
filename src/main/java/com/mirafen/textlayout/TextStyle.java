package com.mirafen.textlayout;

/**
 * How a text is drawn into its box: horizontal alignment (0 general, 1 left, 2 centre, 3 right),
 * vertical alignment, font size in points and wrapping.
 */
public class TextStyle
{
    public static final int LEFT = 1;
    public static final int CENTER = 2;
    public static final int RIGHT = 3;

    private int align;
    private int verticalAlign = 1;
    private int size = 10;
    private boolean wrap;
    private boolean clipped = true;

    public void copy(TextStyle other, Object info)
    {
        align = other.align;
        verticalAlign = other.verticalAlign;
        size = other.size;
        wrap = other.wrap;
    }

    public boolean isRightAligned()
    {
        return align == RIGHT;
    }

    public int getAlign()
    {
        return align;
    }

    public void setAlign(int align)
    {
        this.align = align;
    }

    public int getVerticalAlign()
    {
        return verticalAlign;
    }

    public void setVerticalAlign(int verticalAlign)
    {
        this.verticalAlign = verticalAlign;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public boolean isWrap()
    {
        return wrap;
    }

    public void setWrap(boolean wrap)
    {
        this.wrap = wrap;
    }

    /** Whether the text is cut at its box. */
    public boolean isClipped()
    {
        return clipped;
    }

    public void setClipped(boolean clipped)
    {
        this.clipped = clipped;
    }
}
