package com.mirafen.core;

/**
 * Where the values or the categories of a series come from: the series and the part of its
 * data (0 name, 1 values, 2 categories), so that labels can show the number format of the
 * source cells.
 */
public class ValueRef {
    public static final int VALUES = 1;
    public static final int CATEGORIES = 2;

    private final int series;
    private final int part;
    private final String formula;

    public ValueRef(int series, int part, String formula) {
        this.series = series;
        this.part = part;
        this.formula = formula;
    }
}
