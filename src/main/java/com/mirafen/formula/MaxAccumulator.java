/*
 * MAX-style aggregation that tracks the largest value, how many values were counted and the first
 * error code seen. accumulateCell handles evaluated argument cells and accumulateValue handles
 * stored cells. writeResult then picks an error, zero or the maximum.
 */
package com.mirafen.formula;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Cell;

class MaxAccumulator extends Accumulator {
    double max;
    int count;
    short firstError;

    public void accumulate(FormulaEvaluator evaluator, CellRange[] cells, int index, int argumentCount) {
        evaluator.aggregateCells(this, argumentCount, index, true);
    }

    @Override
    void reset() {
        // Starts at the most negative finite double, so the first counted value always replaces
        // it.
        this.max = -1.7976931348623157E308D;
        this.count = 0;
        this.firstError = 0;
    }

    @Override
    void accumulateCell(FormulaEvaluator evaluator, CellRange cell) {
        if (!cell.isNumber()) {
            if (cell.isString() || cell.isBoolean()) {
                // Strings and booleans are converted by evaluateInto; on failure, the cell's value
                // is taken as the error code.
                if (!cell.evaluateInto(evaluator)) {
                    if (this.firstError == 0) {
                        this.firstError = (short) ((int) cell.value);
                    }

                    return;
                }
            } else {
                if (cell.isError()) {
                    if (this.firstError == 0) {
                        this.firstError = (short) ((int) cell.value);
                    }

                    return;
                }

                // Types other than number, string, boolean, error and empty are skipped without
                // counting; an empty cell counts as 0.
                if (!cell.isEmpty()) {
                    return;
                }

                cell.value = 0.0D;
            }
        }

        if (cell.value > this.max) {
            this.max = cell.value;
        }

        ++this.count;
    }

    @Override
    void accumulateValue(CollationSource source, Cell cell) {
        if (cell.isNumber()) {
            if (cell.value > this.max) {
                this.max = cell.value;
            }

            ++this.count;
        } else if (cell.isString()) {
            // A string counts as 0 here, so it lifts max to 0 only while max is below 0.
            if (this.max < 0.0D) {
                this.max = 0.0D;
            }

            ++this.count;
        } else if (cell.isBoolean()) {
            if (cell.value > this.max) {
                this.max = cell.value;
            }

            ++this.count;
        } else if (cell.isError() && this.firstError == 0) {
            this.firstError = (short) ((int) cell.value);
        }

    }

    @Override
    void writeResult(CellRange result) {
        if (!result.isError()) {
            // An error already on result is left alone; otherwise the first recorded error wins
            // over any maximum.
            if (this.firstError != 0) {
                result.setErrorCode(this.firstError);
            } else {
                // With nothing counted, the result is 0 rather than the initial
                // -1.7976931348623157E308.
                if (this.count == 0) {
                    result.setResult(0.0D);
                    return;
                }

                result.setResult(this.max);
            }
        }

    }
}
