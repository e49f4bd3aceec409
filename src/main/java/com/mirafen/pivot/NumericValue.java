package com.mirafen.pivot;

/**
 * A cache item whose value is a number the data fields can add up.
 */
public class NumericValue extends CacheItem {
    protected NumericValue(double value) {
        setNumber(value);
    }
}
