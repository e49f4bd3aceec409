package com.mirafen;

import java.util.EventListener;

/**
 * Told when the selection of a View changes: another range or object is selected, the active cell
 * moves or another sheet becomes the active one.
 */
public interface SelectionChangedListener extends EventListener {
    void selectionChanged(SelectionChangedEvent event);
}
