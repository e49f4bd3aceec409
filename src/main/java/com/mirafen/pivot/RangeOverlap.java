/*
 * One bucket of a numeric grouping, stored as a text cache item whose label is built once in the
 * constructor from its bounds. holds tests whether a number belongs to the bucket, and
 * compareValue orders buckets by lower bound with the open-start bucket first.
 */
package com.mirafen.pivot;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;

/**
 * An item of a numeric group: the values from the start up to the end. The first and last items
 * of a grouping are open: below the start and above the end.
 */
public class RangeOverlap extends CacheItem {
    private final double start;
    private final double end;
    private final boolean openStart;
    private final boolean openEnd;

    public RangeOverlap(double start, double end, boolean openStart, boolean openEnd) {
        this.start = start;
        this.end = end;
        this.openStart = openStart;
        this.openEnd = openEnd;
        kind = TEXT;
        text = new StringSink();
        appendText(text, null);
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public boolean isOpenEnd() {
        return openEnd;
    }

    /**
     * True when the number falls in the item.
     */
    public boolean holds(double value) {
        // openStart is tested before openEnd, so a bucket with both flags set takes every value
        // below end; with end 10, 9.5 falls in and 10 does not.
        if (openStart) {
            return value < end;
        }
        if (openEnd) {
            return value > start;
        }
        // The interval includes start and excludes end: start 10 and end 20 take 10 and 19.9 but
        // not 20, which falls in the next bucket, 20-30.
        return value >= start && value < end;
    }

    @Override
    protected void appendText(StringSink out, CollationSource source) {
        if (openStart) {
            out.append('<');
            out.append(formatNumber(end));
        } else if (openEnd) {
            out.append('>');
            out.append(formatNumber(start));
        } else {
            out.append(formatNumber(start));
            out.append('-');
            out.append(formatNumber(end));
        }
    }

    @Override
    public int compareValue(CollationSource source, CellValue other, boolean ignoreCase, boolean byKind) {
        if (other instanceof RangeOverlap) {
            RangeOverlap o = (RangeOverlap) other;
            // An open-start bucket sorts as negative infinity, so it comes first whatever value
            // its start field holds.
            double a = openStart ? Double.NEGATIVE_INFINITY : start;
            double b = o.openStart ? Double.NEGATIVE_INFINITY : o.start;
            return Double.compare(a, b);
        }
        return super.compareValue(source, other, ignoreCase, byKind);
    }

    @Override
    public boolean isGroupValue() {
        return true;
    }
}
