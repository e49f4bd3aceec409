package com.mirafen.graphics;

import com.mirafen.textlayout.ClipRect;

/**
 * The box of a pie: its rectangle, and the width and height of the pie's ellipse in it, which
 * the labels and leader lines are placed around.
 */
public class Rect extends ClipRect
{
    public int boxWidth;
    public int boxHeight;

    public Rect()
    {
    }

    /** Sets the rectangle; the pie fills it. */
    @Override
    public void set(int left, int top, int width, int height)
    {
        super.set(left, top, width, height);
        boxWidth = width;
        boxHeight = height;
    }

    public int centerX()
    {
        return left + boxWidth / 2;
    }

    public int centerY()
    {
        return top + boxHeight / 2;
    }

    public int halfWidth()
    {
        return boxWidth / 2;
    }

    public int halfHeight()
    {
        return boxHeight / 2;
    }
}
