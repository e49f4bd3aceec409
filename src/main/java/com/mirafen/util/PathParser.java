package com.mirafen.util;

/**
 * A cursor over a file path or URL, read a character at a time (the formula codec encodes link
 * paths with it).
 */
public class PathParser
{
    private String text = "";

    /** Position of the current character. */
    public int index;

    public PathParser()
    {
    }

    public void reset(String text)
    {
        this.text = text == null ? "" : text;
        this.index = 0;
    }

    public boolean atEnd()
    {
        return index >= text.length();
    }

    /**
     * The character at the position, or 0 past the end.
     */
    public char current()
    {
        return peek(0);
    }

    /**
     * The character at the given distance from the position, or 0 outside the text.
     */
    public char peek(int offset)
    {
        int i = index + offset;
        return i >= 0 && i < text.length() ? text.charAt(i) : 0;
    }

    public void advance()
    {
        index++;
    }
}
