package com.mirafen.cursors;

import java.awt.Component;

/**
 * Hands the input of the AWT components of a sheet component to the sheet component (see
 * EventForwarder), including the drags that come over them.
 */
public interface Forwarder extends DragDropListener
{
    void setHandler(SheetComponent sheet);

    void register(Component component);

    void unregister(Component component);
}
