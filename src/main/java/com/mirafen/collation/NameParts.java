package com.mirafen.collation;

/**
 * The characters of a name as stored (one char per element), readable as text.
 */
public class NameParts implements CharSequence {
    public char[] values;

    public NameParts(String text) {
        values = text == null ? new char[0] : text.toCharArray();
    }

    public int length() {
        return values.length;
    }

    public char charAt(int index) {
        return values[index];
    }

    public CharSequence subSequence(int start, int end) {
        return new String(values, start, end - start);
    }

    @Override
    public String toString() {
        return new String(values);
    }
}
