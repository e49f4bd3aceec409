/*
 * Maps values to pixel offsets on a linear axis that accepts only value type 1. offsetOf does the
 * conversion, and the other offset methods route through it, most with clamping on.
 * offsetFromValue truncates its value to an index first.
 */
package com.mirafen.chart;

import com.mirafen.numeric.MathUtil;

class LinearAxis extends Axis {

    LinearAxis(AxisHost hook0) {
        super(hook0);
    }

    @Override
    public boolean supportsType(short type) {
        return type == 1;
    }

    @Override
    public AxisModel createModel() {
        return new LinearAxisModel(this);
    }

    @Override
    int startOffset(double item) {
        return 0;
    }

    @Override
    int getDefaultSize() {
        return 20;
    }

    @Override
    int offsetFromValue(double fill) {
        return offsetOfIndex((int) fill, true);
    }

    @Override
    int getMaxOffset() {
        return offsetOf(scale.getMax(), true);
    }

    @Override
    int offsetOf(double item, boolean calc) {
        // Adding 0.5 before the int cast rounds the scaled value. For example, 0.25 × 200 + 0.5 =
        // 50.5 becomes 50, and on an unreversed horizontal axis with bounds.min 10 the result is
        // 60.
        int managed = (int) (scale.convertValue(item, calc) * getPixelScale() + 0.5);

        if (reversed) {
            // Reversed axes measure from bounds.start when vertical and back from bounds.end
            // otherwise, and calc clamps the result into that pair.
            managed = vertical ? bounds.start + managed : bounds.end - managed;

            if (calc) {
                managed = MathUtil.clampInt(bounds.start, managed, bounds.end);
            }
        } else {
            managed = vertical ? bounds.max - managed : bounds.min + managed;

            if (calc) {
                managed = MathUtil.clampInt(bounds.min, managed, bounds.max);
            }
        }

        return managed;
    }

    @Override
    int offsetOfCell(int managed, int scaleValue) {
        return offsetOfIndex(managed, true);
    }

    @Override
    int offsetOfIndex(int managed, boolean calc) {
        // calc reads the scale cell's number for the index, otherwise scale.getOffset. Either way,
        // offsetOf is called with clamping on.
        return offsetOf(calc ? scale.getCell(0, managed).getNumber() : scale.getOffset(managed), true);
    }

    @Override
    int offsetOfClamped(double item) {
        return offsetOf(item, true);
    }

}
