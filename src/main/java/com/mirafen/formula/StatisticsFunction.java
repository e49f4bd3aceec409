/*
 * Computes database-style statistics over the rows a filter picks, with one instance per function
 * code and a mode that chooses the statistic. evaluate reads three consecutive arguments: the data
 * range, whose node also receives the answer, the field, and a third range. It lazily creates one
 * StatisticsAccumulator per evaluator, loads both ranges into it and runs the filter under a saved
 * state. It then derives the result from the accumulator's totals according to the mode. A failed
 * argument check sets error 4 or 3 on the first argument instead.
 */
package com.mirafen.formula;

import com.mirafen.CellException;

class StatisticsFunction extends AnalysisFunction {
    byte mode;

    /**
     * Modes 0 to 11 map to the cases of the switch in evaluate, and every instance gets the same
     * flag bits.
     */
    StatisticsFunction() {
        // one instance per database function code, the mode selects the statistic
        new StatisticsFunction((short) 42, (byte) 0).flagBits = 4128;
        new StatisticsFunction((short) 40, (byte) 1).flagBits = 4128;
        new StatisticsFunction((short) 199, (byte) 2).flagBits = 4128;
        new StatisticsFunction((short) 235, (byte) 3).flagBits = 4128;
        new StatisticsFunction((short) 44, (byte) 4).flagBits = 4128;
        new StatisticsFunction((short) 43, (byte) 5).flagBits = 4128;
        new StatisticsFunction((short) 189, (byte) 6).flagBits = 4128;
        new StatisticsFunction((short) 45, (byte) 7).flagBits = 4128;
        new StatisticsFunction((short) 195, (byte) 8).flagBits = 4128;
        new StatisticsFunction((short) 41, (byte) 9).flagBits = 4128;
        new StatisticsFunction((short) 47, (byte) 10).flagBits = 4128;
        new StatisticsFunction((short) 196, (byte) 11).flagBits = 4128;
    }

    StatisticsFunction(short code, byte mode) {
        super(code);
        this.mode = mode;
    }

    @Override
    public void evaluate(FormulaEvaluator eval, CellRange[] args, int i) {
        // The accumulator is kept on the evaluator and reused across calls, so its state is saved
        // and restored around each run.
        if (eval.ownerRef == null)
            eval.ownerRef = new StatisticsAccumulator(eval);

        CellRange range = args[i];
        CellRange header = args[i + 1];
        CellRange result = args[i + 2];

        // The data range and the third argument must each resolve to exactly one area; otherwise
        // the result is error 4.
        if (!range.fillSelection(eval.scratchCell)
                || !result.fillSelection(eval.workBuf)
                || eval.scratchCell.size() != 1
                || eval.workBuf.size() != 1) {
            range.setError((short) 4);
            return;
        }
        header.resolve(eval);

        // The field passes if it is a number or evaluates to text, and an empty field passes only
        // for modes 1 and 2. Operator precedence groups the mode test with isEmpty alone, and
        // evaluateString runs only when the earlier tests fail.
        if (header.isError()
                || !((mode == 2 || mode == 1) && header.isEmpty()
                        || header.isNumber() || header.evaluateString(eval))) {
            range.setError((short) 3);
            return;

        }

        // A null field makes the accumulator count matched rows without reading any cell.
        if (header.isEmpty())
            header = null;

        // Source and target must be loaded before init and finish. finish drives accumulate, and
        // the region it returns is loaded back as the source before the saved state is restored.
        eval.ownerRef.exportToOther(eval.scratchCell);
        eval.ownerRef.exportTo(eval.workBuf);

        int s = eval.ownerRef.saveState();
        try {
            eval.ownerRef.init(eval, range, header);
            eval.ownerRef.exportToOther(eval.ownerRef.finish(true, false));
            eval.ownerRef.restoreState(s);
        } catch (CellException ex) {
            range.setError((short) 3);
            eval.ownerRef.restoreState(s);
            return;
        }

        // an error result is only replaced by the counting modes
        if (range.isError() && mode != 2 && mode != 1)
            return;

        switch (mode) {
        case 0:
            // Example: matched cells 2, 4 and TRUE give 3 in normal mode (6 over 2 numbers) but 7
            // / 3 in legacy mode, where booleans count in both the sum and the divisor.
            if (eval.book.legacyMode ? eval.ownerRef.nonBlankCount > 0
                    : eval.ownerRef.numericCount > 0) {
                range.setNumber(eval.book.legacyMode ? eval.ownerRef.sum
                        / eval.ownerRef.nonBlankCount
                        : eval.ownerRef.sumNumeric
                                / eval.ownerRef.numericCount);
                break;
            }
            range.setError((short) 2);
            break;
        case 1:
            range.setNumber(eval.ownerRef.numericCount);
            break;
        case 2:
            range.setNumber(eval.ownerRef.nonBlankCount);
            break;
        case 3:
            // Returns the single matched row's value. Several non-blank cells give error 6, and
            // any other case gives error 3.
            if (eval.ownerRef.argCount == 1d
                    && !eval.ownerRef.values.isEmpty()) {
                range.setValue(eval.ownerRef.values);
                break;
            }
            if (eval.ownerRef.nonBlankCount > 1) {
                range.setError((short) 6);
                break;
            }
            range.setError((short) 3);
            break;
        case 4:
            // When nothing is non-blank, max, min and product report 0 rather than their starting
            // values.
            range.setNumber(eval.ownerRef.nonBlankCount <= 0 ? 0
                    : eval.ownerRef.max);
            break;
        case 5:
            range.setNumber(
                    eval.ownerRef.nonBlankCount <= 0 ? 0 : eval.ownerRef.min);
            break;
        case 6:
            range.setNumber(eval.ownerRef.nonBlankCount <= 0 ? 0
                    : eval.ownerRef.product);
            break;
        case 7:
            // Sample standard deviation built from the running sums over numeric cells only:
            // sqrt((n*Σx² - (Σx)²) / (n(n-1))). For 2 and 4 this is sqrt((40 - 36) / 2) = sqrt(2).
            if (eval.ownerRef.count > 1) {
                double var = eval.ownerRef.count * eval.ownerRef.sumSquares
                        - eval.ownerRef.sumNumeric
                                * eval.ownerRef.sumNumeric;
                var /= (eval.ownerRef.count * (eval.ownerRef.count - 1));
                range.setNumber(Math.sqrt(var));
                break;
            }
            range.setError((short) 2);
            break;
        case 8:
            // The population form divides by n² instead, so 2 and 4 give sqrt(4 / 4) = 1.
            if (eval.ownerRef.count > 0) {
                double var = eval.ownerRef.count * eval.ownerRef.sumSquares
                        - eval.ownerRef.sumNumeric
                                * eval.ownerRef.sumNumeric;
                var /= (eval.ownerRef.count * eval.ownerRef.count);
                range.setNumber(Math.sqrt(var));
                break;
            }
            range.setError((short) 2);
            break;
        case 9:
            // In legacy mode the sum includes booleans as 1 or 0.
            range.setNumber(eval.book.legacyMode ? eval.ownerRef.sum
                    : eval.ownerRef.sumNumeric);
            break;
        case 10:
            // Same sample variance as mode 7 without the square root, so 2 and 4 give 2.
            if (eval.ownerRef.count > 1) {
                double var = eval.ownerRef.count * eval.ownerRef.sumSquares
                        - eval.ownerRef.sumNumeric
                                * eval.ownerRef.sumNumeric;
                var /= (eval.ownerRef.count * (eval.ownerRef.count - 1));
                range.setNumber(var);
                break;
            }
            range.setError((short) 2);
            break;
        case 11:
            // Population variance, so 2 and 4 give 1.
            if (eval.ownerRef.count > 0) {
                double var = eval.ownerRef.count * eval.ownerRef.sumSquares
                        - eval.ownerRef.sumNumeric
                                * eval.ownerRef.sumNumeric;
                var /= (eval.ownerRef.count * eval.ownerRef.count);
                range.setNumber(var);
                break;
            }
            range.setError((short) 2);
            break;
        default:
            break;
        }
    }
}
