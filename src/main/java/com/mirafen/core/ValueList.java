package com.mirafen.core;

/**
 * A growing list of double values, e.g. the tick label values of an axis.
 */
public class ValueList extends com.mirafen.collation.NestedArray {
    public ValueList() {
        super(Double.class);
    }

    public void add(double value) {
        super.add(Double.valueOf(value));
    }

    public int count() {
        return size();
    }
}
