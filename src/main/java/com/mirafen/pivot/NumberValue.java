package com.mirafen.pivot;

/**
 * A number item of a cache field (SXNUM).
 */
public class NumberValue extends NumericValue {
    public NumberValue(double value) {
        super(value);
    }
}
