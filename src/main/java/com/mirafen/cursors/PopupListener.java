/*
 * Callbacks for when a popup is shown and when it is hidden.
 */
package com.mirafen.cursors;

import java.util.EventListener;

public interface PopupListener extends EventListener
{
    public void popupShown( PopupEvent event );

    public void popupHidden( PopupEvent event );
}
