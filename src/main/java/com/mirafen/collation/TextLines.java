package com.mirafen.collation;

/**
 * Text broken into lines for drawing.
 */
public interface TextLines {
    int lineCount();

    String getLine(int i);
}
