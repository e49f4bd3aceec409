package com.mirafen.biff;

import com.mirafen.cursors.DropdownPopup;

import java.awt.Component;

/**
 * The drop-down list of a control's button while it is open: the popup shows the items of the
 * control below its cell; picking an item or closing the list ends the session.
 */
public class EventSession {
    private final CellEditor.DropDownButton button;
    private DropdownPopup popup;

    EventSession(CellEditor.DropDownButton button) {
        this.button = button;
    }

    /**
     * Shows the list below the button's cell.
     */
    void open() {
        popup = new DropdownPopup(button);
        Object host = button.grid != null ? button.grid.getComponent() : null;
        Component invoker = host instanceof com.mirafen.cursors.SheetComponent
            ? ((com.mirafen.cursors.SheetComponent) host).getContainer() : null;
        if (invoker != null && invoker.isShowing()) {
            com.mirafen.textlayout.Rect cell = button.factory.getCellBounds();
            popup.show(invoker, cell.left, cell.bottom);
        }
    }

    public boolean isOpen() {
        return popup != null && popup.isVisible();
    }

    /** closes the list without picking an item */
    public void close() {
        if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
        button.active = false;
    }

    public CellEditor.DropDownButton getButton() {
        return button;
    }
}
