/*
 * Sorts numeric values into equal-width buckets between a lower and an upper bound, with one
 * bucket below the range and one above it. The bounds are kept through the average and total
 * accessors of PivotSummary, computeAverage giving the lower bound and computeTotal the upper, and
 * bucketFor maps a value to a bucket from them and the weight.
 */
package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.CopyInfo;
import com.mirafen.numeric.MathUtil;

public class LinearBuckets extends PivotSummary {

    private double minValue;
    private double maxValue;

    public LinearBuckets(Cell field, int bucketCount, int itemCount) {
        super(field, null, bucketCount, itemCount);
        // Marks the field as bucketed; release removes the mark.
        getTarget().setBucketed(true);
    }

    @Override
    public CellArray newInstance(CopyInfo copyInfo) {
        return new LinearBuckets(getTarget().copyWith(copyInfo), bucketCount(), getTarget().getItems().size());
    }

    @Override
    public void copyFrom(CopyableValue source, CopyInfo copyInfo) {
        LinearBuckets other = (LinearBuckets)source;
        minValue = other.minValue;
        maxValue = other.maxValue;
        super.copyFrom(source, copyInfo);
    }

    @Override
    public final double computeAverage() {
        return minValue;
    }

    @Override
    public void setAverage(double value) {
        minValue = value;
    }

    @Override
    public final double computeTotal() {
        return maxValue;
    }

    @Override
    public void setTotal(double value) {
        maxValue = value;
    }

    @Override
    protected CellValue bucketOf(com.mirafen.collation.Cell value, CollationSource settings) {
        // Values that are not numbers fall in no bucket.
        if (value.isNumber() == false) {
            return null;
        } else {
            return bucketFor(value.value);
        }
    }

    @Override
    protected void rebuildBuckets() {
        int count = getTarget().getItems().size();
        setBucketCount(count);
        for (int index = 0; index < count; ++index) {
            setSecondary(index, bucketFor(getBucket(index)
                                           .getValue()));
        }
    }

    protected CellValue bucketFor(double value) {
        if (value < computeAverage()) {
            return bucketAt(0);
        }
        if (value > computeTotal()) {
            return bucketAt(bucketCount() - 1);
        }
        // The upper bound itself goes in the last in-range bucket: with min 0, max 100 and weight
        // 10 the formula below would give 11, which with 12 buckets is the above-range slot, so
        // bucketCount() - 2 is used instead.
        if (value == computeTotal()) {
            return bucketAt(bucketCount() - 2);
        }
        // Offset by 1 to skip the below-range bucket; with min 0 and weight 10, the value 25 gives
        // floor(2.5)+1 = 3.
        return bucketAt((int) MathUtil.roundHalfUpSignificant((value - computeAverage()) / getWeight(), 14) + 1);
    }

    @Override
    protected void release() {
        (isPrimary() ? getTarget() : getSecondary())
        .clearBuckets();
        getTarget().setBucketed(false);
        getTarget().setCache(null);
    }
}
