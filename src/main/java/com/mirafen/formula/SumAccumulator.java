/*
 * Computes the mean of the values it is fed: each accepted value adds to sum and count, and
 * writeResult divides them. The first error code met is kept and wins over the mean, and a zero
 * count gives error code 2. accumulateCell handles range arguments and accumulateValue handles
 * stored values, with different rules on which kinds count.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

class SumAccumulator extends Accumulator {
    
    int count;
    double sum;
    short errorCode;

    public void collect(FormulaEvaluator z, CellRange[] bqs, int i, int rng) {
        z.aggregateCells(this, rng, i, true);
    }

    @Override
    void reset() {
    	sum = 0;
    	count = 0;
        errorCode = 0;
    }

    @Override
    void accumulateCell(FormulaEvaluator z, CellRange arg) {
        // For non-numbers, formulas and references are evaluated into arg first, errors record
        // their code, empty cells count as 0 (e.g. 2, 4 and an empty cell give 6/3 = 2), and
        // anything else is skipped.
        if(!arg.isNumber()) {
            if(arg.isFormula() || arg.isReferenceCell()) {
                if(!arg.evaluateInto(z)) {
                	if(errorCode == 0) errorCode = (short)arg.value;
                	return;
                }
            } else if(arg.isError()) {
                if(errorCode == 0) errorCode = (short)arg.value;
                return;
            } else if(arg.isEmpty()) {
            	arg.value = 0.0;
            } else {
            	return;
            }
        }
        sum += arg.value;
        count++;
    }

    @Override
    void accumulateValue(CollationSource toProcess, Cell data) {
        // Here a formula value is counted without adding to the sum, and a reference cell adds 1
        // when it converts to true and 0 otherwise; both still count.
        if(data.isNumber()) {
        	sum += data.value;
        	count++;
        } else if(data.isFormula()) {
        	count++;
        } else if(data.isReferenceCell()) {
            if(data.toBoolean(toProcess, true))
            	sum += 1.0;
            count++;
        } else if(data.isError()) {
        	if(errorCode == 0) errorCode = (short)data.value;
        }
    }

    @Override
    void writeResult(CellRange data) {
        if(!data.isError()) {
            // An error already in data is left as it is.
            if(errorCode != 0) data.setErrorCode(errorCode);
            else if(count <= 0) data.setErrorCode((short) 2);
            else data.setResult(sum / count);
        }
    }
}
