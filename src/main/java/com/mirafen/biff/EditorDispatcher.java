package com.mirafen.biff;

import com.mirafen.textlayout.LayoutBox;
import com.mirafen.textlayout.Rect;
import com.mirafen.ui.EditorComponent;
import com.mirafen.ui.PopupEditor;

/**
 * Hands the edits of a sheet window to their editors: the text of a text box is edited in place
 * by an InlineTextEditor laid out in the box given with setLayout; the cell text by the window's
 * in-cell editor.
 */
public class EditorDispatcher {
    private final EditHost host;
    private final InlineTextEditor inline;
    private final Rect layout = new Rect();
    private boolean visible = true;

    EditorDispatcher(EditHost host) {
        this.host = host;
        this.inline = new InlineTextEditor(host);
    }

    /** true while a text box is being edited */
    boolean isOpen() {
        return inline.isEditing();
    }

    /** true when no text box is being edited */
    public boolean isIdle() {
        return !inline.isEditing();
    }

    /** the in-cell editor of the window, null when there is none */
    public PopupEditor popup() {
        return host.editorState().popup();
    }

    public PopupEditor editor() {
        return popup();
    }

    /**
     * Showing the editors again after a commit; hiding them ends the edit of a text box and keeps
     * its text.
     */
    void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible && inline.isEditing()) {
            inline.finish(true);
        }
    }

    /**
     * Starts editing the text of the text box in the layout box set last; true when the edit
     * started (or already runs on it).
     */
    boolean handle(TextObject textObject) {
        if (textObject == null) {
            return false;
        }
        if (inline.isTargeting(textObject)) {
            return true;
        }
        inline.start(textObject, new Rect(layout));
        return inline.isEditing();
    }

    /** true when the component is the editor of the text box being edited */
    boolean dispatch(EditorComponent component) {
        return inline.isEditing() && component instanceof com.mirafen.ui.EditorOwner
            && inline.isOwnedBy((com.mirafen.ui.EditorOwner) component);
    }

    /** the box the next text box edit is laid out in; a running edit moves there */
    void setLayout(LayoutBox box) {
        layout.set(box);
        if (inline.isEditing()) {
            inline.setBounds(layout);
        }
    }

    void handleWithLayout(TextObject textObject, LayoutBox box) {
        setLayout(box);
        handle(textObject);
    }
}
