package com.mirafen.collation;

/**
 * Text broken into lines for drawing.
 */
public interface TextLines {
    int lineCount();

    StringSink line(int i);
}
