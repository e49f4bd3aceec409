package com.mirafen.cursors;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.ValueFactory;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * Keeps up to 16 fonts, most recently used first. FACTORY makes one cache per CollationSource.
 */
public class FontCache implements Runnable
{
    FontEntry[] fonts; //most recently used fonts first

    private int lastIndex = -1;

    private int size = 0;

    Point2D.Double scratchPoint = new Point2D.Double();

    private static ValueFactory FACTORY = new ValueFactory()
    {
        @Override
        protected Object create( CollationSource source )
        {
            return new FontCache();
        }
    };

    private FontCache()
    {
        fonts = new FontEntry[16];
        lastIndex = -1;
        size = 0;
    }

    static FontCache getInstance( CollationSource p )
    {
        return (FontCache)FACTORY.get( p );
    }

    /**
     * Returns a matching entry and moves it to the front. On a miss it builds the font and its
     * metrics and puts that entry at the front.
     */
    public FontEntry lookupFont( String i_name, int i_size, boolean i_bold,
                                 boolean i_italic )
    {
        //Look for font in font list, shift list down if font is found.
        // That is array[i] becomes array[i-1]
        for( int i = 0; i < size; i++ )
        {
            FontEntry currentFont = fonts[i];
            // Size and style are compared first, so the string comparison runs only on entries
            // whose size and style already match.
            if( ( i_size == currentFont.size ) && ( i_bold == currentFont.bold ) &&
                ( i_italic == currentFont.italic ) )
            {
                if( ( i_name.equals( currentFont.name ) ) )
                {
                    // Moves entries 0..i-1 down by one, which overwrites slot i with its
                    // neighbour; the hit then goes into slot 0.
                    for( int i1 = i; i1-- > 0; )
                    {
                        fonts[i1 + 1] = fonts[i1];
                    }
                    fonts[0] = currentFont;
                    return currentFont;
                }
            }
        }

        //font not found in list
        FontEntry newFont = null;

        if( size < fonts.length )
        {
            newFont = new FontEntry();
            size++;
        }
        else
        {
            // When all 16 slots are full, the last (least recently used) entry is reused and all
            // of its fields are overwritten below.
            newFont = fonts[size - 1];
        }

        //shift list down
        for( int i = size - 1; i > 0; i-- )
        {
            fonts[i] = fonts[i - 1];
        }

        //insert the new font at index 0
        fonts[0] = newFont;
        newFont.name = i_name;
        newFont.size = i_size;
        newFont.bold = i_bold;
        newFont.italic = i_italic;

        int fontflags = Font.PLAIN;
        if( i_bold )
        {
            fontflags |= Font.BOLD;
        }
        if( i_italic )
        {
            fontflags |= Font.ITALIC;
        }
        newFont.font = new Font( i_name, fontflags, i_size );
        newFont.metrics = Toolkit.getDefaultToolkit().getFontMetrics( newFont.font );

        return newFont;

    }

    public void run()
    {

        //Not needed at the moment
    }

    /**
     * Returns the name of the first cached font, in most-recently-used order, that can display all
     * of text. Returns null when no cached font can.
     */
    public String findFallbackFamily( String text, Font font )
    {
        // optimisation to avoid looking through all our fonts all the time
        String name = font.getFontName();
        // Answers are remembered by the requested font's name only; a remembered fallback is
        // reused only when it can still display the given text.
        if( fontNames.containsKey( name ) )
        {
            String cached = (String)fontNames.get( name );
            for( int i = 0; i < size; i++ )
            {
                Font cf = fonts[i].font;
                if( cf.getFontName().equals( cached ) && cf.canDisplayUpTo( text ) == -1 )
                {
                    return cached;
                }
            }
        }

        for( int i = 0; i < size; i++ )
        {
            FontEntry fe = fonts[i];
            if( fe.font.canDisplayUpTo( text ) == -1 )
            {
                String fallback = fe.font.getFontName();
                fontNames.put( name, fallback );
                return fallback;
            }
        }

        return null;
    }

    private HashMap fontNames = new HashMap();

}
