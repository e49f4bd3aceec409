package com.mirafen.biff;

import com.mirafen.cursors.DropdownPopup;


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
        // the popup places and shows itself below the cell
        popup = new DropdownPopup(button);
    }
}
