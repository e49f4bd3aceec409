/*
 * A Transferable and ClipboardOwner that holds one ClipData under exactly one DataFlavor.
 * ClipboardAccess places it for content other than text and images, and with both values null it
 * uses it to empty the clipboard. If either value is null, it offers no flavors and rejects every
 * request.
 */
package com.mirafen.cursors;

import com.mirafen.grid.ClipData;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardContent implements ClipboardOwner, Transferable
{
    private ClipData data;
    private DataFlavor flavor;

    ClipboardContent( ClipData data, DataFlavor flavor )
    {
        this.data = data;
        this.flavor = flavor;
    }

    @Override
    public Object getTransferData( DataFlavor flavor )
            throws IOException, UnsupportedFlavorException
    {
        // DataFlavor.equals compares MIME type and representation class, so a flavor built
        // separately for the same kind still matches.
        if( !isEmpty() && flavor.equals( this.flavor ) )
        {
            return data;
        }
        else
        {
            throw new UnsupportedFlavorException( flavor );
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        if( isEmpty() )
        {
            return new DataFlavor[0];
        }
        else
        {
            DataFlavor[] flavors = new DataFlavor[1];
            flavors[0] = flavor;
            return flavors;
        }
    }

    @Override
    public boolean isDataFlavorSupported( DataFlavor flavor )
    {
        return !isEmpty() && flavor.equals( this.flavor );
    }

    /**
     * There is nothing to release when another owner takes the clipboard.
     */
    @Override
    public void lostOwnership( Clipboard clip, Transferable xfer )
    {
        //throw away
    }

    private boolean isEmpty()
    {
        return flavor == null || data == null;
    }
}
