package com.mirafen.color;

/**
 * Helpers for colors: hex formatting of packed values and the sRGB gamma curve.
 */
public final class ColorUtil
{
    private ColorUtil() {
    }
    
    /**
     * Six upper-case hex digits of the RGB part; the high byte is ignored.
     */
    public static String formatRgbHex(final int rgb) {
        return String.format("%06X", rgb & 0xFFFFFF);
    }
    
    /**
     * Eight upper-case hex digits, alpha first.
     */
    public static String formatRgbaHex(final int rgba) {
        return String.format("%08X", rgba);
    }
    
    /**
     * Encodes a linear channel value 0..1 with the sRGB curve.
     */
    public static double gamma(final double value) {
        if (value <= 0.0) {
            return 0.0;
        }
        if (value >= 1.0) {
            return 1.0;
        }
        return (value <= 0.0031308) ? (value * 12.92) : (1.055 * Math.pow(value, 1.0 / 2.4) - 0.055);
    }
    
    /**
     * Decodes an sRGB channel value 0..1 back to linear; the inverse of {@link #gamma(double)}.
     */
    public static double inverseGamma(final double value) {
        if (value <= 0.0) {
            return 0.0;
        }
        if (value >= 1.0) {
            return 1.0;
        }
        return (value <= 0.04045) ? (value / 12.92) : Math.pow((value + 0.055) / 1.055, 2.4);
    }
}
