/*
 * Fits a least-squares line through paired values, with the second value of each pair as the
 * independent variable and the first as the dependent one, and returns the slope. After reset,
 * accumulate builds running sums; writeResult turns them into slope and intercept, and evaluate
 * writes the slope into firstArg unless an error was set.
 */
package com.mirafen.formula;

class LinearFit extends PairwiseFunction {
    double sumSecond;
    double sumFirst;
    double sumSecondSq;
    double sumCross;
    double meanSecond;
    double meanFirst;
    double slope;
    double intercept;

    @Override
    public void evaluate(FormulaEvaluator z, CellRange[] bqs, int i) {
        super.evaluate(z, bqs, i);
        if(!firstArg.isError()) {
        	firstArg.setResult(slope);
        }
    }

    @Override
    void reset() {
    	sumSecond = sumFirst = sumSecondSq = sumCross = 0;
    }

    @Override
    void accumulate(double first, double second) {
    	sumSecond += second;
    	sumFirst += first;
    	sumSecondSq += second * second;
    	sumCross += first * second;
    }
	
    @Override
    void writeResult(CellRange firstArg) {
        if(!firstArg.isError()) {
            // Needs at least two points and a nonzero n·Σx² − (Σx)²; otherwise error code 2 is
            // set. E.g. (x, y) = (1,2), (2,4), (3,6) gives n=3, Σx=6, Σy=12, Σx²=14, Σxy=28, so
            // the slope is (84−72)/(42−36) = 2 and the intercept is 4 − 2·2 = 0.
            if(count > 1 && count * sumSecondSq != sumSecond * sumSecond) {
            	meanSecond = sumSecond / count;
                meanFirst = sumFirst / count;
                
                slope = (count * sumCross - sumSecond * sumFirst) /
                    (count * sumSecondSq - sumSecond * sumSecond);

                intercept = meanFirst - slope * meanSecond;
            } else {
                // If X is constant
                firstArg.setErrorCode((short) 2);
            }
        }
    }

}
