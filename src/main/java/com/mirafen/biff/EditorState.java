package com.mirafen.biff;

import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.ui.PopupEditor;
import com.mirafen.ui.TextHost;

import java.util.Locale;

/**
 * The state of the edit of a cell's text in a sheet window: the text as it was when the edit
 * started and as it is now, the text field it is edited in (the formula bar's field, the in-cell
 * popup or a cursor editor), the reference last inserted into a formula (refStart..refEnd), and
 * the format the in-cell editor shows the text with.
 *
 * The text lives in the attached text host while one is attached; the state keeps it when the
 * edit moves from one host to another.
 */
public class EditorState implements EditorDrawable {
    /** true when the edit started by typing: arrow keys end it and move the cell */
    boolean enterMode;

    /** where the reference inserted last starts and ends in the text, -1 for none */
    int refStart = -1;

    int refEnd = -1;

    /** the text field of the formula bar, null when the window has none */
    TextHost primaryHost;

    /** true when the cell's number format is a percentage, so a typed '%' may step over one */
    boolean percentEntry;

    private final EditHost host;

    private final EditHost.EditSnapshot snapshot;

    private TextHost textHost;

    private PopupEditor popup;

    private final StringSink text = new StringSink();

    private String original = "";

    private boolean active;

    private boolean modified;

    private int selectionStart;

    private int selectionEnd;

    private Locale locale = Locale.getDefault();

    private CellFormat font;

    private FormatRuns runs;

    private boolean wrap;

    private int horizontalAlignment = 1;

    private int verticalAlignment;

    EditorState(EditHost host) {
        this.host = host;
        this.snapshot = host.newSnapshot();
    }

    /** the selection, sheets and active sheet when the edit started */
    EditHost.EditSnapshot snapshot() {
        return snapshot;
    }

    /** the window whose cell is edited */
    Grid ownerView() {
        return host.sheetView();
    }

    // ------------------------------------------------------------------ hosts

    TextHost textHost() {
        return textHost;
    }

    void setTextHost(TextHost host) {
        if (textHost != null && textHost != host) {
            syncFromHost();
        }
        textHost = host;
    }

    /**
     * Makes the text be edited in the given host: the text so far moves into it. Null detaches
     * the host and keeps its text. True when the host changed.
     */
    boolean attach(TextHost newHost) {
        if (newHost == textHost) {
            return newHost != null;
        }
        if (textHost != null) {
            syncFromHost();
        }
        textHost = newHost;
        if (newHost != null) {
            String s = text.toString();
            if (!s.equals(newHost.getText())) {
                newHost.setText(s);
            }
            int length = s.length();
            newHost.select(Math.min(selectionStart, length), Math.min(selectionEnd, length));
        }
        return true;
    }

    private void syncFromHost() {
        String s = textHost.getText();
        if (s != null) {
            text.setText(s);
        }
        selectionStart = textHost.getSelectionStart();
        selectionEnd = textHost.getSelectionEnd();
    }

    /** the in-cell editor, null when there is none */
    PopupEditor popup() {
        return popup;
    }

    /**
     * Makes the in-cell editor for the edit; icon is the mark it shows (unused by the default
     * editor) and valueType the kind of value of the cell.
     */
    PopupEditor createPopup(Object icon, int valueType) {
        popup = new PopupEditor(valueType);
        popup.setText(text.toString());
        // the window's controller follows the typing (the edit's changes, auto-complete)
        popup.addListener(host);
        popup.setLineWrap(wrap);
        if (font != null) {
            popup.setFont(font);
        }
        applyAlignment();
        return popup;
    }

    void closePopup() {
        if (popup != null) {
            if (textHost == popup) {
                attach(null);
            }
            popup.destroy();
        }
        popup = null;
    }

    void setActive(boolean active) {
        this.active = active;
        if (!active) {
            modified = false;
        }
    }

    // ------------------------------------------------------------------ text

    /**
     * The text the cell holds: the edit compares its text with it. Before the edit is active it
     * also becomes the text being edited.
     */
    void loadText(String s) {
        original = s == null ? "" : s;
        if (!active) {
            text.setText(original);
            selectionStart = selectionEnd = original.length();
            modified = false;
            if (textHost != null && !original.equals(textHost.getText())) {
                textHost.setText(original);
            }
            if (popup != null && popup != textHost) {
                popup.setText(original);
            }
        }
    }

    /** the text being edited */
    StringSink text() {
        if (textHost != null) {
            String s = textHost.getText();
            if (s != null && !text.contentEquals(new StringSink(s))) {
                text.setText(s);
            }
        }
        return text;
    }

    void select(int start, int end) {
        selectionStart = start;
        selectionEnd = end;
        if (textHost != null) {
            textHost.select(start, end);
        }
    }

    /** true when the text differs from what the cell holds */
    boolean isChanged() {
        return !text().toString().equals(original);
    }

    /** true when the user changed the text in this edit */
    boolean isModified() {
        return modified || isChanged();
    }

    /** the text was changed through the host */
    void textChanged() {
        modified = true;
        text();
    }

    /**
     * True while the edit takes references to cells: the text is a formula. A picked cell is
     * then put into it (or replaces the reference picked last), F4 cycles its reference, and
     * Ctrl+Shift+Enter enters it as an array formula.
     */
    boolean acceptsReference() {
        StringSink s = text();
        if (s.length() == 0) {
            return false;
        }
        char first = s.chars[0];
        return first == '=' || first == '+' || first == '-';
    }

    /**
     * True while the caret waits for an operand: the character before it (or before the reference
     * picked last, when the caret is right behind it) is an operator, a parenthesis, a separator
     * or the leading '='. A cell picked then goes into the formula; otherwise the pick ends the
     * edit.
     */
    boolean waitsForOperand() {
        StringSink s = text();
        int caret = textHost != null ? textHost.getSelectionStart() : selectionStart;
        int caretEnd = textHost != null ? textHost.getSelectionEnd() : selectionEnd;
        if (caret == caretEnd && caret == refEnd && refStart >= 0) {
            caret = refStart;
        }
        int i = Math.min(caret, s.length()) - 1;
        while (i > 0 && s.chars[i] == ' ') {
            i--;
        }
        return i >= 0 && "=+-*/^&(,;:<> ".indexOf(s.chars[i]) >= 0;
    }

    // ------------------------------------------------------------------ format

    void setLocale(Locale locale) {
        if (locale != null) {
            this.locale = locale;
        }
    }

    void setFont(CellFormat font) {
        this.font = font;
        if (popup != null && font != null) {
            popup.setFont(font);
        }
    }

    /** the font of the first run becomes the font of the whole text */
    void applyRun(CellFormat run) {
        runs = null;
        setFont(run);
    }

    void setRuns(FormatRuns runs) {
        this.runs = runs;
        if (runs != null && runs.size() > 0) {
            setFont(runs.run(0));
        }
    }

    /** the font runs of the text, null for one font */
    FormatRuns formatRuns() {
        return runs;
    }

    void setWrap(boolean wrap) {
        this.wrap = wrap;
        if (popup != null) {
            popup.setLineWrap(wrap);
        }
    }

    /** 1 left, 2 center, 3 right */
    void setHorizontalAlignment(int alignment) {
        this.horizontalAlignment = alignment;
        applyAlignment();
    }

    /** 0 top, 1 center, 2 bottom */
    void setVerticalAlignment(int alignment) {
        this.verticalAlignment = alignment;
    }

    private void applyAlignment() {
        if (popup != null) {
            // the text runs left to right whatever the cell's alignment: a right-to-left
            // orientation reorders signs ("-5" shows as "5-") and sends the text area's layout
            // into an endless loop when its text is set (F2 on a number)
            popup.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
        }
    }

    // ------------------------------------------------------------------ EditorDrawable

    public boolean isVisible() {
        return popup != null && popup.isVisible();
    }

    /** the cell text is edited in a plain text field, not in a rich text editor */
    public com.mirafen.ui.TextEditor getStyle() {
        return null;
    }
}
