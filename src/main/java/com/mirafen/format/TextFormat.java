package com.mirafen.format;

/**
 * How the text of a title is formatted: automatically from its source (auto) or as set by the
 * user, and in which mode (0 plain, 1 linked to a cell, 2 edited text).
 */
public class TextFormat
{
    private boolean auto = true;
    private int mode;

    public void setAuto(boolean auto)
    {
        this.auto = auto;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }
}
