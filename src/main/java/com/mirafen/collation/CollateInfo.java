package com.mirafen.collation;

/**
 * How values are compared when they are sorted or matched: the source whose collation orders
 * text. prepare makes the collator ahead of a run of comparisons.
 */
public class CollateInfo {
    private final CollationSource source;
    private StringCollator collator;

    public CollateInfo(CollationSource source) {
        this.source = source;
    }

    public CollationSource getSource() {
        return source;
    }

    /** Makes the collator once, before many comparisons. */
    public void prepare() {
        if (collator == null && source != null) {
            collator = source.getCollator();
        }
    }
}
