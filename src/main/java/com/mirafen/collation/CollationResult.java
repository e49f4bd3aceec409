package com.mirafen.collation;

/**
 * The evaluated values of a chart's data source as one list, with whether they were taken raw
 * (as entered) or formatted.
 */
public class CollationResult {
    private final ValueList values;
    private final boolean raw;

    public CollationResult(ValueList values, boolean raw) {
        this.values = values;
        this.raw = raw;
    }

    public ValueList getValues() {
        return values;
    }

    public boolean isRaw() {
        return raw;
    }
}
