package com.mirafen.text;

/**
 * A growable run of characters written into a record (a link's encoded file path).
 */
public class TextBuffer implements CharSequence
{
    private final StringBuilder chars = new StringBuilder();

    public TextBuffer()
    {
    }

    /**
     * Empties the buffer and starts it with the character.
     */
    public void reset(char first)
    {
        chars.setLength(0);
        chars.append(first);
    }

    public TextBuffer append(char c)
    {
        chars.append(c);
        return this;
    }

    public TextBuffer appendString(String text)
    {
        if (text != null)
            chars.append(text);
        return this;
    }

    public int length()
    {
        return chars.length();
    }

    public char charAt(int index)
    {
        return chars.charAt(index);
    }

    public CharSequence subSequence(int start, int end)
    {
        return chars.subSequence(start, end);
    }

    @Override
    public String toString()
    {
        return chars.toString();
    }
}
