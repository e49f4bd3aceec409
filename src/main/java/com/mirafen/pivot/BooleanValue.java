package com.mirafen.pivot;

/**
 * A boolean item of a cache field.
 */
public class BooleanValue extends CacheItem {
    protected BooleanValue(boolean value) {
        setBoolean(value);
    }

    public boolean isTrue() {
        return number != 0;
    }
}
