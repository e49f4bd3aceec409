package com.mirafen.render;

/**
 * A measured size in pixels, filled in by the measuring code (for example a labelled editor's
 * preferred size).
 */
public class SizeValue
{
    public int width;
    public int height;

    public SizeValue()
    {
    }

    public SizeValue(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void set(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString()
    {
        return "SizeValue(" + width + ", " + height + ")";
    }
}
