package com.mirafen.collation;

/**
 * The evaluation context of a chart's data source: the collation its texts and numbers are
 * read with, and the flags of the evaluation (0 for the values as entered).
 */
public class CollationResult {
    private final CollationSource source;
    private final int flags;

    public CollationResult(CollationSource source, int flags) {
        this.source = source;
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }
}
