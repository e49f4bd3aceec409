/*
 * A popup menu that shows a scrollable RowTable list under a cell's dropdown button. The
 * constructor creates a PopupModel, which the superclass keeps as sheet. build then links an
 * Events listener and dispatcher to the model, sizes the list from the model and the cell bounds,
 * shows the popup, and afterwards has the model refresh colors and schedule a cursor update.
 * scrollToRow moves the viewport in rows of 13 pixels.
 */
package com.mirafen.cursors;

import com.mirafen.RowTable;
import com.mirafen.biff.CellEditor;
import com.mirafen.biff.Events;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class DropdownPopup extends CellPopupMenu
{
    protected transient PopupModel model;

    public DropdownPopup( CellEditor.DropDownButton menu )
    {
        super( new PopupModel() );
        // The superclass stores the model it was given in sheet; the cast gets it back as a
        // PopupModel.
        model = (PopupModel)sheet;
        model.setContainer( this );
        build( menu );
    }

    protected void build( CellEditor.DropDownButton menu )
    {
        Events.Listener spec = listener = new Events.Listener( menu, model );
        Events.Dispatcher helper = new Events.Dispatcher( spec );
        spec.setDispatcher( helper );
        model.attach( this, spec, helper );
        menuLayout = new Events( spec, helper );

        // The top sits one pixel above the cell's bottom edge, so the popup covers that edge.
        int menuTop = menu.factory.getCellBounds().bottom - 1;
        // The height is at least 13, one row.
        int height = Math.max( model.getHeight(), 13 );
        int width = Math.max(
                model.getViewWidth(),
                menu.factory.getCellBounds().right - menu.factory.getCellBounds().left );

        // The popup is right-aligned with the cell: a cell spanning 100..180 with a width of 120
        // gives left 60. The 2 pixels removed afterwards are the one-pixel line border on each
        // side.
        int menuLeft = menu.factory.getCellBounds().right - width;
        width -= 2;

        RowTable table = new RowTable( model, model.getViewWidth() );
        table.setPreferredSize( new Dimension( width, height ) );
        scroller = new JScrollPane( table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        // The viewport height comes from the model's view height, so a taller table scrolls
        // vertically.
        scroller.setPreferredSize( new Dimension( width, model.initCursors() ) );
        scroller.setBorder( BorderFactory.createEmptyBorder() );
        scroller.getViewport().setViewPosition( model.getViewPosition() );
        add( scroller );
        addPopupMenuListener( model );

        Container parent = ( (SheetComponent)menu.factory.getView() ).getContainer();
        setBorder( BorderFactory.createLineBorder( new Color( model.getFormatCache().getRgb( 4 ) ) ) );

        PopupModel.getSharedResources().setFocusable( this, false );
        PopupModel.getSharedResources().setFocusable( ( (JComponent)parent ).getRootPane(), false );

        show( parent, menuLeft, menuTop );
        // the model takes the shown list's size (its hit test and paint use it) under its lock,
        // and the palette's colors for its items
        model.refreshColors();
        model.scheduleCursorUpdate();
        if ( model.acquireLock() )
            model.releaseLock();

    }

    public Events menuLayout;

    private JScrollPane scroller;

    public void scrollToRow( int row )
    {
        // Rows count from 1: row 1 scrolls to y 0 and row 5 to y 52.
        Point viewPos = new Point( 0, ( row - 1 ) * 13 );
        scroller.getViewport().setViewPosition( viewPos );
    }
}
