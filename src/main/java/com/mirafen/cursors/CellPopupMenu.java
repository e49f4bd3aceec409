/*
 * A Swing popup menu that acts as an editor component of a sheet. It uses no layout manager,
 * always reports itself as focused and takes its bounds from the sheet. It ignores clip-based
 * positioning and destroy.
 */
package com.mirafen.cursors;

import com.mirafen.biff.Events;
import com.mirafen.ui.EditorComponent;
import com.mirafen.textlayout.ClipRect;

import javax.swing.JPopupMenu;

public class CellPopupMenu extends JPopupMenu implements EditorComponent {
    protected transient SheetComponent sheet;

    protected transient Events.Listener listener;

    protected CellPopupMenu(SheetComponent editor) {
        this.bindSheet(editor);
    }

    /**
     * With a null layout, any child added to the menu must be positioned explicitly.
     */
    protected void bindSheet(SheetComponent editor) {
        this.setLayout(null);
        this.sheet = editor;
    }

    public boolean isFocus() {
        return true;
    }

    public void setBoundsWithClip(int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY,
                                  int width, int height) {
    }

    public void getBounds(ClipRect clipRect) {
        this.sheet.copyBounds(clipRect);
    }

    public void destroy() {
        return;
    }
}
