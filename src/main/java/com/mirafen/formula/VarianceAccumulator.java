/*
 * Computes the sum of squared deviations from the mean in two passes over the same cells.
 * accumulateRange asks the evaluator to collect the cells twice, and reset, accept and writeResult
 * branch on inSecondPass. The first pass sums and counts, and writeResult turns that into the mean
 * and flips the flag. The second pass adds squared deviations and writes their sum; for 1, 2 and 3
 * the mean is 2 and the result is 2.
 */
package com.mirafen.formula;

class VarianceAccumulator extends Accumulator2 {
    int count;
    double sum;

    boolean inSecondPass;

    public void accumulateRange(FormulaEvaluator eval, CellRange[] args,
            int i, int limit) {
        // The second collection runs only if the first left no error in args[i].
        inSecondPass = false;
        eval.collectCells(this, limit, i);
        if (!args[i].isError())
            eval.collectCells(this, limit, i);
    }

    @Override
    void reset() {
        // During the second pass count must keep its first-pass value, because writeResult checks
        // it before writing the sum.
        if (!inSecondPass) {
            count = 0;
            sum = 0;
        }
    }

    @Override
    void accept(double value) {
        if (inSecondPass) {
            value -= mean;
            sum += value * value;
        } else {
            sum += value;
            count++;
        }
    }

    @Override
    void writeResult(CellRange range) {
        // The first call with values stores the mean and zeroes sum for the squares, and a later
        // call writes that sum; no values gives error 2.
        if (!inSecondPass && count != 0) {
            mean = sum / count;
            inSecondPass = true;
            sum = 0;
        } else if (count != 0) {
            range.setNumber(sum);
        } else {
            range.setError((short) 2);
        }
    }

    double mean;
}
