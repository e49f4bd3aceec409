package com.mirafen.collation;

/**
 * The text a number format gives for a cell, with what the format asks of the painter besides the
 * characters: a fill character repeated to fill the cell ("*x" in the format), a color ("[Red]"),
 * spaces the width of a character ("_x"), and whether the text may be shrunk to fit.
 */
public class TextBuffer extends StringSink {
    /** A space as wide as a character, at a position of the text. */
    public static class Run {
        /** Index of the character the space stands before. */
        public int position;
        /** The character whose width the space takes. */
        public char symbol;
        /** Width of the text before the space (set by the painter). */
        public int width;
        /** Width of the space (set by the painter). */
        public int symbolWidth;
    }

    /** The character repeated to fill the cell, or 0. */
    public char fillChar;
    /** Where the fill characters go. */
    public int fillPosition;
    /** True when the format named a color. */
    public boolean hasColor;
    /** The palette index of the format's color. */
    public int color;
    /** True when the text may be shrunk until it fits the cell. */
    public boolean autoShrink;
    /** Scale of the text in percent while it is shrunk to fit. */
    public int shrinkScale = 100;
    /** The spaces, runCount of them. */
    public Run[] runs = new Run[0];
    public int runCount;

    public TextBuffer() {
    }

    public TextBuffer(String text) {
        super(text);
    }

    /** Empties the text and forgets the fill character, color, spaces and shrinking. */
    public void reset() {
        clear();
        fillChar = 0;
        fillPosition = 0;
        hasColor = false;
        color = 0;
        autoShrink = false;
        shrinkScale = 100;
        runCount = 0;
    }

    /** Resets the buffer for the next cell. */
    public void prepare() {
        reset();
    }

    @Override
    public void setText(String text) {
        reset();
        super.setText(text);
    }

    /** The text (this buffer). */
    public StringSink getText() {
        return this;
    }

    /** Adds a space as wide as symbol before the character at position. */
    public void addRun(char symbol, int position) {
        if (runCount == runs.length) {
            Run[] grown = new Run[runCount * 2 + 4];
            System.arraycopy(runs, 0, grown, 0, runCount);
            runs = grown;
        }
        Run run = runs[runCount];
        if (run == null) {
            run = runs[runCount] = new Run();
        }
        run.symbol = symbol;
        run.position = position;
        run.width = 0;
        run.symbolWidth = 0;
        runCount++;
    }

    /** Inserts the fill character count times at the fill position. */
    public void repeatFill(int count) {
        if (fillChar == 0 || count <= 0) {
            return;
        }
        char[] fill = new char[count];
        java.util.Arrays.fill(fill, fillChar);
        insert(fill, 0, fillPosition, count);
        for (int i = 0; i < runCount; i++) {
            if (runs[i].position >= fillPosition) {
                runs[i].position += count;
            }
        }
        fillChar = 0;
    }

    /** Appends a copy of count characters from start. */
    public void duplicate(int start, int count) {
        copyRun(start, count);
    }

    /** Makes the text one step smaller; false once it is as small as it gets. */
    public boolean shrinkStep() {
        if (shrinkScale <= 10) {
            return false;
        }
        shrinkScale -= 10;
        return true;
    }
}
