/*
 * Collects summary figures over one column of the rows a database filter selects. Once init has
 * supplied an evaluator, a result node and a field argument, accumulate resets every total and
 * resolves the field to a data column. It then reads that column's cell in each matched row,
 * updating counts, sums, the sum of squares, the product, the extremes and the first row's value.
 * StatisticsFunction reads these fields afterwards to build its result. Without init, accumulate
 * falls back to the plain filter behaviour.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.biff.Range;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;

public class StatisticsAccumulator extends com.mirafen.biff.filter.DatabaseFilter {
    /**
     * count covers numeric cells only, and numericCount also adds booleans and text in legacy
     * mode. nonBlankCount counts number, boolean, text and error cells. sum also takes booleans as
     * 1 or 0, while sumNumeric and sumSquares take numbers only.
     */
    double count, numericCount, nonBlankCount;
    double max, min, sum, sumNumeric, sumSquares, product, argCount;

    FormulaEvaluator context = null;
    /**
     * Holds the value of the first matched row's data cell and is cleared when that cell is
     * absent; the single-value mode of StatisticsFunction reads it.
     */
    com.mirafen.collation.Cell values = new com.mirafen.collation.Cell();

    public StatisticsAccumulator() {
    }

    /**
     * Must run before finish drives accumulate. member receives the result or an error code, and a
     * null header makes accumulate count rows without reading any cell.
     */
    void init(FormulaEvaluator eval, CellRange member, CellRange header) {
        evalContext = eval;
        result = member;
        kArg = header;
    }

    FormulaEvaluator evalContext;
    CellRange result, kArg;

    StatisticsAccumulator(FormulaEvaluator context) {
        this();
        this.context = context;
    }

    @Override
    public void accumulate(final int argCount1, final int[] address1)
            throws CellException {
        if (evalContext == null) {
            super.accumulate(argCount1, address1);
            return;
        }
        Range one1 = null;
        Sheet2 sheet1 = null;
        int row1 = 0, col1 = 0;

        argCount = argCount1;
        result.setNumber(0d);

        count = 0d;
        numericCount = 0d;
        nonBlankCount = 0d;
        // The extremes start at opposite ends so the first contributing value replaces both. If
        // nothing contributes they stay there, which is why StatisticsFunction reports 0 when
        // nonBlankCount is 0.
        max = -Double.MAX_VALUE;
        min = Double.MAX_VALUE;
        sum = 0d;
        sumNumeric = 0d;
        sumSquares = 0d;
        product = 1d;

        // row1 and col1 hold the left and right bounds of the source's first range, which limit
        // the valid field positions.
        one1 = getSource().rangeAt(0);
        sheet1 = getSource().sheet;
        row1 = one1.getLeft();
        col1 = one1.getRight();

        if (kArg == null) {
            // Both counts become the matched row count, and every other total keeps its reset
            // value.
            numericCount = nonBlankCount = argCount1;
            return;
        }

        // the field argument selects the data column by position or by label
        if (kArg.isNumber()) {
            // The position is 1-based within the bounds and truncated to an int; with bounds 3 and
            // 6, positions 1..4 are valid and position 2 maps to column 4.
            int column = (int) kArg.value;
            if (column < 1 || column > col1 - row1 + 1) {
                result.setError((short) 3);
                return;
            }
            column += row1 - 1;
            setCurrentIndex(column);
        } else if (kArg.isText()) {
            // A text field is matched as a label against the range; a return of -1 from
            // setCurrentIndex means no match.
            int match = resolveReference(kArg.text, sheet1, one1);
            if (setCurrentIndex(match) == -1) {
                result.setError((short) 3);
                return;
            }
        } else {
            result.setError((short) 3);
            return;
        }
        int dc = getDataColumn();

        // address1 holds the row numbers of the matched rows, and only its first argCount1 entries
        // are read.
        for (int i = 0; i < argCount1; i++) {
            com.mirafen.biff.Cell cell = sheet1.cellAt(address1[i], dc);
            if (cell != null) {
                if (i == 0) {
                    CellRange.load(values, cell);
                }
                if (cell.isNumber()) {
                    double value = cell.number;
                    count += 1.0d;
                    numericCount += 1.0d;
                    nonBlankCount += 1.0d;
                    if (value > max)
                        max = value;
                    if (value < min)
                        min = value;
                    sum += value;
                    sumNumeric += value;
                    sumSquares += value * value;
                    product *= value;
                } else if (cell.isBoolean()) {
                    nonBlankCount += 1.0d;
                    double value = cell.number != 0
                            ? 1d : 0d;
                    if (value > max)
                        max = value;
                    if (value < min)
                        min = value;
                    if (evalContext.book.legacyMode)
                        numericCount += 1.0d;
                    sum += value;
                    product *= value;
                } else if (cell.isText()) {
                    nonBlankCount += 1.0d;
                    if (0 > max)
                        max = 0;
                    if (0 < min)
                        min = 0;
                    if (evalContext.book.legacyMode)
                        numericCount += 1.0d;
                    product = 0;
                } else if (cell.isError()) {
                    nonBlankCount += 1.0d;
                    // Only the first error code met is kept.
                    if (!result.isError())
                        result.setError(cell.getErrorCode());
                }
            } else if (i == 0) {
                // the first row has no cell in the data column
                values.clear();
            }
        }
    }

    /**
     * Sets an empty prefix and replaces the target region; exportToOther does the same with the
     * suffix and the source region.
     */
    public void exportTo(Region region) {
        setPrefix("");
        getTarget().replaceWith(region);
    }

    public void exportToOther(Region region) {
        setSuffix("");
        getSource().replaceWith(region);
    }
}
