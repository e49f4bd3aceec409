/*
 * Connects the program's clipboard service to an AWT Clipboard, converting between ClipData values
 * and AWT transferables. A flavor listener sets externalChange when the clipboard's flavors change
 * more than three seconds after the last recorded change. getContent, setContent and clear remove
 * that listener around their own clipboard access so their changes are not counted, then add it
 * back. setContent resets the flag and records its own time, and clear does nothing while the flag
 * is set. getClipboard picks the clipboard lazily and registers the listener, so the finally
 * blocks' direct use of the field depends on getClipboard having run earlier in the same method.
 */
package com.mirafen.cursors;

import com.mirafen.ImageConverter;
import com.mirafen.collation.ClipboardException;
import com.mirafen.grid.ClipboardService;
import com.mirafen.grid.ClipData;
import com.mirafen.grid.DataKind;
import com.mirafen.grid.ImageData;
import com.mirafen.grid.TextData;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardAccess implements ClipboardService
{
    /**
     * Set only by the listener and cleared only by setContent; clear and isExternalChange read it.
     */
    private boolean externalChange = false;
    /**
     * Milliseconds of the last flavor change or setContent; starts at 0, so the first flavor event
     * after construction always sets externalChange.
     */
    private long lastChangeTime = 0;
    private Clipboard clipboard;
    private FlavorListener flavorListener;

    public ClipboardAccess()
    {
        flavorListener = new FlavorListener()
        {
            @Override
            public void flavorsChanged( FlavorEvent flavorEvent )
            {
                long now = System.currentTimeMillis();
                // Each event moves lastChangeTime, so a burst keeps extending the window: events
                // at 1000, 2500 and 5000 ms set the flag only at 1000, while one at 9000 sets it
                // again.
                if (now - lastChangeTime > 3000)
                {
                    externalChange = true;
                }
                lastChangeTime = now;
            }
        };
    }

    public boolean isExternalChange()
    {
        return externalChange;
    }

    @Override
    public boolean hasFormat( DataKind kind )
    {
        Transferable clip = getClipboard().getContents( this );
        if( clip != null )
        {
            return clip.isDataFlavorSupported( toDataFlavor( kind ) );
        }
        else
        {
            return false;
        }
    }


    @Override
    public void clear()
    {
        if( externalChange )
            return; // skip clearing if the clipboard has just been externally updated.

        getClipboard().removeFlavorListener(flavorListener);
        try
        {
            // With null data and flavor the content offers no flavors, so placing it leaves
            // nothing readable; the same object is both the contents and the owner.
            ClipboardContent empty = new ClipboardContent(null, null);
            getClipboard().setContents( empty, empty );
        }
        finally
        {
            // Re-adding in finally keeps the listener registered even if setContents throws, for
            // example IllegalStateException when the system clipboard is busy.
            clipboard.addFlavorListener( flavorListener );
        }
    }

    @Override
    public ClipData getContent( DataKind kind ) throws ClipboardException
    {
        getClipboard().removeFlavorListener(flavorListener); // ignore this change.
        try
        {
            Transferable clipboardContents = getClipboard().getContents( this );
            if( clipboardContents != null )
            {
                DataFlavor flavor = null;
                try {
                    flavor = toDataFlavor(kind);
                    Object item = clipboardContents.getTransferData( flavor );
                    // The flavor returned by toDataFlavor picks the conversion: for TEXT it is the
                    // stringFlavor constant itself, so identity matches, and for other kinds it is
                    // a new DataFlavor that never equals stringFlavor by identity.
                    if ( flavor == DataFlavor.stringFlavor ) {
                        TextData textData = new TextData();
                        textData.setText( String.valueOf(item) );
                        return textData;
                    }
                    else if ( flavor == GraphicsHelper.getInstance().getImageFlavor() ) {
                        ImageData imageData = new ImageData();
                        Image image = (Image) item;
                        imageData.setImage( new ImageConverter().convert( image ) );
                        return imageData;
                    }
                    else
                    {
                        // Other kinds are expected to hold the ClipData that setContent stored in
                        // a ClipboardContent.
                        return (ClipData) item;
                    }
                }
                catch (UnsupportedFlavorException e) {
                    // An unsupported flavor, an I/O failure and an empty clipboard all end in a
                    // ClipboardException that carries no cause.
                    throw new ClipboardException();
                }
                catch ( IOException e )
                {
                    throw new ClipboardException();
                }
            }
            else
            {
                throw new ClipboardException();
            }
        }
        finally
        {
            clipboard.addFlavorListener( flavorListener );
        }
    }

    @Override
    public void setContent( ClipData content )
    {
        // The time is taken before writing so that lastChangeTime, set in finally, covers the
        // notification of this very write.
        long now = System.currentTimeMillis();
        getClipboard().removeFlavorListener(flavorListener); // ignore this change.
        try
        {
            DataKind kind = content.getKind();
            if (kind == DataKind.TEXT) {
                // Text is copied as a plain string.
                TextData clipData = (TextData)content;
                StringSelection stringSelection = new StringSelection( clipData.getText() );
                getClipboard().setContents( stringSelection, stringSelection );
            } else if(kind != DataKind.IMAGE){
                // Image content is not placed on the clipboard.
                ClipboardContent clipboardContent =
                        new ClipboardContent( content, toDataFlavor( kind ) );
                getClipboard().setContents( clipboardContent, clipboardContent );
            }
        }
        finally
        {
            clipboard.addFlavorListener( flavorListener );
            // Clearing the flag lets a later clear() empty the clipboard again.
            externalChange = false;
            // Flavor events within 3000 ms after this write will not count as external.
            lastChangeTime = now;
        }

    }

    /**
     * IMAGE uses the helper's image flavor; other kinds build a flavor from their MIME type and
     * presentable name, and DataFlavor throws IllegalArgumentException if that MIME type cannot be
     * parsed.
     */
    private static DataFlavor toDataFlavor( DataKind kind )
    {
        if (kind == DataKind.TEXT) {
            return DataFlavor.stringFlavor;
        } else if (kind == DataKind.IMAGE) {
            return GraphicsHelper.getInstance().getImageFlavor();
        } else {
            return new DataFlavor( kind.getMimeType(), kind.getPresentableName() );
        }
    }

    public Clipboard getClipboard()
    {
        if( clipboard == null )
        {

            try
            {
                // getSystemClipboard can throw, for example HeadlessException; any Throwable is
                // ignored and a private named clipboard is used instead.
                clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            }
            catch( Throwable t )
            {
            }
            if( clipboard == null )
            {
                clipboard = new Clipboard( "com.jxcel" ); // $NON-NLS-1$
            }
            // Registered once, when the clipboard is first chosen.
            clipboard.addFlavorListener(flavorListener);
        }
        return clipboard;
    }

    /**
     * Replaces the clipboard every method uses; passing null makes the next getClipboard call
     * choose one again.
     */
    public void setClipboard(Clipboard clipboard)
    {
        this.clipboard = clipboard;
    }

}
