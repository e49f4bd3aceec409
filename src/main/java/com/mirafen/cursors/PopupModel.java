/*
 * A SheetComponent that acts as a DropdownPopup's model and listens to its popup-menu events.
 * attach must run before the size getters, because they forward to the Events.Listener it stores.
 * When the popup closes, the model tells that listener under the collation source's lock, and
 * dispose detaches everything on its first call only.
 */
package com.mirafen.cursors;

import com.mirafen.biff.Events;
import com.mirafen.collation.CollationSource;

import java.awt.Point;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupModel extends SheetComponent implements PopupMenuListener
{
    DropdownPopup popup;

    Events.Listener layoutSpec;

    Events.Dispatcher layoutHelper;

    @Override
    public void dispose()
    {
        if( popup != null )
        {
            // popup is cleared first, so a second dispose finds null and skips super.dispose.
            DropdownPopup toRelease = popup;
            popup = null;
            toRelease.removePopupMenuListener( this );
            toRelease.removeAll();
            toRelease.menuLayout = null;

            layoutSpec = null;
            layoutHelper = null;
            super.dispose();
        }
    }

    public void attach( DropdownPopup popup1, Events.Listener layoutSpec1,
                        Events.Dispatcher helper )
    {
        super.attachLayout( layoutSpec1, helper );
        popup = popup1;
        layoutSpec = layoutSpec1;
        layoutHelper = helper;
    }

    @Override
    public int getHeight()
    {
        return layoutSpec.getHeight();
    }

    public int getViewWidth()
    {
        return layoutSpec.getViewWidth();
    }

    public Point getViewPosition()
    {
        return layoutSpec.getViewPosition();
    }

    public int initCursors()
    {
        return layoutSpec.getViewHeight();
    }

    public void popupMenuCanceled( PopupMenuEvent e )
    {
    }

    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
    {
        CollationSource p = getSource();
        // The lock is held around popupClosed and released in finally; layoutSpec may already be
        // null after dispose.
        p.lock();
        try
        {
            if( layoutSpec != null )
            {
                layoutSpec.popupClosed();
            }
        }
        finally
        {
            p.unlock();
        }
    }

    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {
    }

    @Override
    public void setVisible( boolean value )
    {
        // Needs an attached popup, and popup is null after dispose.
        popup.setVisible( value );
    }

    public void scrollTo( int row )
    {
        popup.scrollToRow( row );
    }
}
