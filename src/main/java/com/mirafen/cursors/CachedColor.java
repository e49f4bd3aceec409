package com.mirafen.cursors;

import java.awt.Color;

/**
 * A color kept in a component's color cache. The same class is the probe the cache is searched
 * with: set fills the probe's key, and only the key takes part in equals and hashCode, so a probe
 * finds the cached color with the same red, green, blue and alpha.
 */
public class CachedColor extends Color
{
    private int red;
    private int green;
    private int blue;
    private int alpha;

    /** an empty probe */
    public CachedColor() {
        super(0, 0, 0, 0);
    }

    public CachedColor(int red, int green, int blue, int alpha) {
        super(red, green, blue, alpha);
        set(red, green, blue, alpha);
    }

    public void set(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public void copyFrom(CachedColor key) {
        set(key.red, key.green, key.blue, key.alpha);
    }

    @Override
    public int hashCode() {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CachedColor)) {
            return false;
        }
        CachedColor key = (CachedColor) other;
        return key.red == red && key.green == green && key.blue == blue && key.alpha == alpha;
    }
}
