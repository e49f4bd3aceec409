/*
 * A Color subclass with public, mutable red, green, blue and alpha fields that set overwrites
 * together with a precomputed hash. equals and hashCode read these fields rather than the values
 * passed to Color's constructor, which keep the fields at 0 until set is called.
 */
package com.mirafen.cursors;

import java.awt.Color;

public class FixedColor extends Color
{
    public int red, green, blue, alpha;
    protected int hash;

    protected FixedColor()
    {
        this( 0, 0, 0, 0 );
    }

    public FixedColor( int red, int green, int blue, int alpha )
    {
        super( red, green, blue, alpha );
    }

    public void set( int red1, int green1, int blue1, int alpha1 )
    {
        red = red1;
        green = green1;
        blue = blue1;
        alpha = alpha1;
        // Example for (1,2,3,4): the sum is 10, and 10 ^ 4 ^ 4 ^ 3 gives 9.
        hash = ( red + green + blue + alpha ) ^ ( red << 2 ) ^ ( green << 1 ) ^ blue;
    }

    public void set( FixedColor toCopy )
    {
        set( toCopy.red, toCopy.green, toCopy.blue, toCopy.alpha );
    }

    public int hashCode()
    {
        // A hash of -1 falls back to Color's hashCode.
        return ( ( hash != -1 ) ? hash : super.hashCode() );
    }

    public boolean equals( Object obj )
    {
        if( obj instanceof Color )
        {
            Color toCompare = (Color)obj;
            // This object's side of the comparison uses the public fields, and the other side uses
            // any Color's getters.
            return ( red == toCompare.getRed() ) && ( green == toCompare.getGreen() ) &&
                   ( blue == toCompare.getBlue() ) && ( alpha == toCompare.getAlpha() );
        }
        else
        {
            return false;
        }
    }

}
