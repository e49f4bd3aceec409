/*
 * Keeps lines of text, splitting each added text at '\n', and wraps a requested line in a new
 * StringSink.
 */
package com.mirafen.collation;

/**
 * Lines of text to draw, e.g. a message shown in place of a chart.
 */
public class StringList implements TextLines {
    private final java.util.ArrayList lines = new java.util.ArrayList();

    public void addText(String text) {
        if (text == null)
            return;
        int start = 0;
        // Running to i == length adds the last piece: "a\nb" gives "a" and "b", "a\n" gives "a"
        // and "", and "" gives one empty line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.add(text.substring(start, i));
                start = i + 1;
            }
        }
    }

    public void clear() {
        lines.clear();
    }

    public int lineCount() {
        return lines.size();
    }

    public StringSink line(int i) {
        return new StringSink((String) lines.get(i));
    }
}
