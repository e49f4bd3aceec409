package com.mirafen.util;

import com.mirafen.collation.StringSink;

/**
 * Reads a text one character at a time converting between full-width and half-width forms:
 * mode 1 (ASC) gives the half-width form of full-width letters, digits, signs and the
 * ideographic space; mode 2 (JIS/DBCS) the full-width form of half-width ones. next() gives '\0'
 * at the end.
 */
public class CharConverter
{
    private StringSink text;
    private final short mode;
    private int pos;

    public CharConverter(StringSink text, short mode)
    {
        this.text = text;
        this.mode = mode;
    }

    public char next()
    {
        if (text == null || pos >= text.length())
            return '\0';
        char c = text.chars[pos++];
        if (mode == 1)
        {
            if (c >= '\uFF01' && c <= '\uFF5E')
                return (char) (c - 0xFEE0);
            if (c == '\u3000')
                return ' ';
        }
        else if (mode == 2)
        {
            if (c >= '!' && c <= '~')
                return (char) (c + 0xFEE0);
            if (c == ' ')
                return '\u3000';
        }
        return c;
    }

    public void clear()
    {
        text = null;
        pos = 0;
    }
}
