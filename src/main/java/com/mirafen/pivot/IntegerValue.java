package com.mirafen.pivot;

/**
 * A whole number item of a cache field (SXINT); its value object is an Integer.
 */
public class IntegerValue extends NumericValue {
    public IntegerValue(int value) {
        super(value);
    }

    @Override
    public Object getValue() {
        return Integer.valueOf((int) number);
    }
}
