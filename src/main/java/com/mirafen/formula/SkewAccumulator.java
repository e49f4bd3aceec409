/*
 * Computes sample skewness in two passes over the same range. The first collectCells gathers
 * count, sum and sum of squares, and its writeResult turns them into mean and sample standard
 * deviation and switches to the second pass. The second collectCells adds the cube of each
 * standardized value, and its writeResult gives n·Σz³/((n−1)(n−2)). Fewer than three values, or
 * zero deviation, give error code 2.
 */
package com.mirafen.formula;

class SkewAccumulator extends Accumulator2 {
    
    int count;
    double sum;
    double sumOfSquares;
    double stdDev;
    double sumCubed;
    boolean inSecondPass;
    double mean;

    public void accumulateRange(FormulaEvaluator z, CellRange[] bqs, int i, int rng) {
        inSecondPass = false;
        z.collectCells(this, rng, i);
        // The second pass is skipped when the range already holds an error after the first.
        if(!bqs[i].isError()) {
            z.collectCells(this, rng, i);
        }
    }
    
    @Override
    void reset() {
        // The sums survive the reset before the second pass, which needs the first pass's count.
        if(!inSecondPass) {
        	sum = 0;
        	count = 0;
        	sumOfSquares = 0;
        	sumCubed = 0;
        }
    }

    @Override
    void accept(double value) {
        // With zero deviation the second pass adds to the sums again instead, and writeResult then
        // reports error 2.
        if(inSecondPass && stdDev != 0) {
            double z = (value - mean) / stdDev;
            sumCubed += z * z * z;
        } else {
        	sum += value;
        	sumOfSquares += value * value;
        	count++;
        }
    }

    @Override
    void writeResult(CellRange data) {
        if(!inSecondPass && count > 2) {
        	mean = sum / count;
        	// E.g. values 1, 2, 6 give mean 3 and variance (3·41 − 81)/6 = 7, so stdDev ≈ 2.646;
        	// the second pass sums z³ ≈ 0.972, and the result is 3·0.972/2 ≈ 1.458.
        	stdDev = Math.sqrt((count * sumOfSquares - sum * sum) / (count * (count - 1.0)));
        	inSecondPass = true;
            return;
        }
        if(count > 2 && stdDev != 0) {
            data.setResult((count * sumCubed) / ((count - 1) * (count - 2)));
        } else {
            data.setErrorCode((short) 2);
        }
    }
}
