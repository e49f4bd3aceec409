/*
 * Recolors images for display on a dark background. themeImage returns the image unchanged when
 * the background is light; otherwise it runs the image through this RGBImageFilter. The filter
 * turns near-black pixels white, inverts greys and dims other colors, and it changes pixels only
 * when the constructor's color passes the same darkness test.
 */
package com.mirafen.cursors;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * Filter used to invert greyscale images.
 */
public class DarkThemeFilter extends RGBImageFilter
{
    private boolean dark;

    public static Image themeImage( Image baseImage, Color backgroundColor )
    {
        if( isDarkColor( backgroundColor ) )
        {
            DarkThemeFilter filter = new DarkThemeFilter( backgroundColor );
            FilteredImageSource producer = new FilteredImageSource( baseImage.getSource(), filter );
            return Toolkit.getDefaultToolkit().createImage( producer );
        }

        return baseImage;
    }

    public static boolean isDarkColor( Color color )
    {
        // The integer mean of red, green and blue is compared with 0x55 (85), and alpha is
        // ignored: (60,80,100) averages 80 and counts as dark, while (90,90,90) does not.
        int average = ( color.getRed() + color.getGreen() + color.getBlue() ) / 3;

        return average < 0x55;
    }

    public DarkThemeFilter( Color backgroundColor )
    {
        dark = (
                isDarkColor( backgroundColor ) );
    }

    /** Adjusts pixels for display on a dark background. */
    public int filterRGB( int x, int y, int rgb )
    {
        if( dark )
        {
            int red = ( rgb >> 16 ) & 0xff;
            int green = ( rgb >> 8 ) & 0xff;
            int blue = rgb & 0xff;
            int average = ( red + blue + green ) / 3;

            // return white for dark colours
            if( average < 0x55 )
            {
                // Setting all RGB bits keeps alpha: 0xFF102030 becomes 0xFFFFFFFF and 0x80000000
                // becomes 0x80FFFFFF.
                return rgb | 0xFF_FF_FF;
            }

            // invert greys
            if( red == green && red == blue )
            {
                // Only greys averaging 85 or more reach this point, so 0xFFC0C0C0 becomes
                // 0xFF3F3F3F and light greys turn dark.
                int inverted = 0xFF - red;
                return ( rgb & 0xFF_00_00_00 ) | ( inverted << 16 ) |
                       ( inverted << 8 ) | inverted;
            }
            else
            {
                // reduce intensity of all non-greys
                return ( rgb & 0xFF_00_00_00 ) | ( ( ( red * 9 / 10 ) << 16 ) &
                                                   0x00_FF_00_00 ) | ( ( ( green * 9 / 10 ) << 8 ) &
                                                                       0x00_00_FF_00 ) | ( ( blue * 9 / 10 ) & 0x00_00_00_FF );
            }
        }

        return rgb;
    }
}
