package com.mirafen.biff;

import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.FormatRuns;

/**
 * The font of the text of the selected shapes as a font dialog sees it: each attribute (name,
 * size, bold, italic, underline, strikeout, color) is defined while every run read so far agrees
 * on it. A font set through setFont marks the attributes it sets as changed; applyTo then puts
 * them on the font of each run.
 */
public class RunLayout {
    private static final int NAME = 1;
    private static final int SIZE = 2;
    private static final int BOLD = 4;
    private static final int ITALIC = 8;
    private static final int UNDERLINE = 16;
    private static final int STRIKEOUT = 32;
    private static final int COLOR = 64;
    private static final int ALL = 127;

    private final DocumentView owner;
    private final CellFormat font = new CellFormat();
    /** the attributes all runs agree on */
    private int defined;
    /** the attributes set through setFont */
    private int modified;
    private boolean empty = true;

    public RunLayout(DocumentView owner) {
        this.owner = owner;
    }

    /** Starts over with the runs of one shape. */
    public void capture(Object context, FormatRuns runs) {
        this.empty = true;
        this.defined = 0;
        this.modified = 0;
        this.compare(context, runs);
    }

    /** Starts over with the runs first..last of one shape. */
    public void captureRange(Object context, FormatRuns runs, int first, int last) {
        this.empty = true;
        this.defined = 0;
        this.modified = 0;
        for (int i = Math.max(0, first); i <= last && i < runs.size(); i++) {
            this.take(runs.get(i));
        }
    }

    /** Reads the runs of one more shape: an attribute they disagree on becomes undefined. */
    public void compare(Object context, FormatRuns runs) {
        if (runs == null) {
            return;
        }
        for (int i = 0; i < runs.size(); i++) {
            this.take(runs.get(i));
        }
    }

    private void take(CellFormat run) {
        if (run == null) {
            return;
        }
        if (this.empty) {
            this.font.setFormat(run);
            this.defined = ALL;
            this.empty = false;
            return;
        }
        if (!equal(this.font.name, run.name)) {
            this.defined &= ~NAME;
        }
        if (this.font.getFontSize() != run.getFontSize()) {
            this.defined &= ~SIZE;
        }
        if (this.font.bold != run.bold) {
            this.defined &= ~BOLD;
        }
        if (this.font.italic != run.italic) {
            this.defined &= ~ITALIC;
        }
        if (this.font.underline != run.underline) {
            this.defined &= ~UNDERLINE;
        }
        if (this.font.strikeout != run.strikeout) {
            this.defined &= ~STRIKEOUT;
        }
        if (this.font.getColor().getIndex() != run.getColor().getIndex()) {
            this.defined &= ~COLOR;
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** true when the runs agree on some attribute */
    public boolean isDefined() {
        return this.defined != 0;
    }

    /** true when setFont changed some attribute */
    public boolean isModified() {
        return this.modified != 0;
    }

    /** Puts the changed attributes on the font of a run. */
    public void applyTo(CellFormat run) {
        if ((this.modified & NAME) != 0) {
            run.setFontName(this.font.name);
        }
        if ((this.modified & SIZE) != 0) {
            run.setFontSize((short) this.font.getFontSize());
        }
        if ((this.modified & BOLD) != 0) {
            run.setBold(this.font.bold);
        }
        if ((this.modified & ITALIC) != 0) {
            run.setItalic(this.font.italic);
        }
        if ((this.modified & UNDERLINE) != 0) {
            run.setUnderline(this.font.underline);
        }
        if ((this.modified & STRIKEOUT) != 0) {
            run.setStrikeout(this.font.strikeout);
        }
        if ((this.modified & COLOR) != 0) {
            run.setColor(new ColorIndex(this.font.getColor().getIndex()));
        }
    }
}
