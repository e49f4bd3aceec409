package com.mirafen.biff;

import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

/**
 * A pane of a sheet window that shows the note (comment) of the active cell, in a framed box.
 */
public class CommentPane extends com.mirafen.grid.SelectionModel {
    private final Grid grid;
    private final StringSink text = new StringSink();
    private final ClipRect box = new ClipRect();

    public CommentPane(Grid grid) {
        super(grid, grid.getPrintSource());
        this.grid = grid;
    }

    /** the note of the active cell, empty when it has none */
    public String getNote() {
        return grid.activeSheet().getCellNote(grid.activeRow(), grid.activeCol());
    }

    @Override
    public void paintContent(SizeProvider sp, int x, int y, int w, int h) {
        String note = getNote();
        if (note == null || note.length() == 0) {
            return;
        }
        getBounds(box);
        sp.fillRect(box.left, box.top, box.width, box.height, 68);
        sp.setColor(8);
        sp.drawRect(box.left, box.top, box.width, box.height);
        text.setText(note);
        sp.drawText(text, new Rect(box.left + 3, box.top + 2, box.left + box.width - 3, box.top + box.height - 2), SizeProvider.WORD_WRAP | SizeProvider.LINE_BREAKS | SizeProvider.ALIGN_LEFT);
    }
}
