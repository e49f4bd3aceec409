/*
 * Computes the mean absolute deviation of the collected cells in two passes over the same
 * arguments through evaluator.collectCells, using hasPrevious to tell the passes apart.
 */
package com.mirafen.formula;

class AverageAccumulator extends Accumulator2 {
    double sum;
    int count;
    boolean hasPrevious;
    double previous;

    public void accumulate(FormulaEvaluator evaluator, CellRange[] cells, int index, int argumentCount) {
        // Cleared here because a finished call leaves hasPrevious true, and reset would then keep
        // the old mean and count.
        this.hasPrevious = false;
        // First pass computes the mean, second pass sums absolute deviations from it.
        evaluator.collectCells(this, argumentCount, index);
        // The second pass runs only when the first left no error in cells[index].
        if (!cells[index].isError()) {
            evaluator.collectCells(this, argumentCount, index);
        }

    }

    @Override
    void reset() {
        // During the second pass, count and the stored mean survive, so the deviation sum is
        // divided by the count from the first pass.
        if (!this.hasPrevious) {
            this.count = 0;
            this.sum = 0.0D;
            this.previous = 0.0D;
        }

    }

    @Override
    void accept(double value) {
        if (this.hasPrevious) {
            // Example: values 1, 2 and 6 give a mean of 3 on the first pass. The deviations 2, 1
            // and 3 then sum to 6, and 6 / 3 = 2.
            this.sum += Math.abs(value - this.previous);
        } else {
            this.sum += value;
            ++this.count;
        }

    }

    @Override
    void writeResult(CellRange result) {
        // When no values were counted, error code 6 is set instead of dividing by zero.
        if (!this.hasPrevious && this.count != 0) {
            this.previous = this.sum / this.count;
            this.hasPrevious = true;
            this.sum = 0.0D;
        } else if (this.count != 0) {
            result.setResult(this.sum / this.count);
        } else {
            result.setErrorCode((short) 6);
        }

    }
}
