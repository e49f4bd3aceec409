/*
 * An event that carries only the source of a popup notification.
 */
package com.mirafen.cursors;

public class PopupEvent extends java.util.EventObject
{

    public PopupEvent( Object source )
    {
        super( source );
    }
}
