package com.mirafen.formula;

class GeometricMeanFunction extends Accumulator2 {

	/**
	 * The number of values.
	 */
	int count;

	/**
	 * The sum of the natural logarithms of the values.
	 */
	double product;

	short errorCode;

	public void build(FormulaEvaluator evaluator, CellRange[] args, int start, int length) {
		evaluator.collectCells(this, length, start);
	}

        @Override
	void reset() {
		this.product = 0;
		this.count = 0;
		this.errorCode = 0;
	}

        @Override
	void accept(double value) {
		if (this.errorCode != 0) {
			return;
		}

		// The value is still counted after an error, but the error blocks all later values.
		if (value <= 0) {
			// The geometric mean is only defined for positive numbers.
			this.errorCode = 6;
		} else {
			this.product += Math.log(value);
		}

		this.count++;
	}

        @Override
        void writeResult(CellRange dest) {
                if (this.count > 0 && this.errorCode == 0) {
			// The nth root of the product, taken as exp of the mean logarithm; e.g. 2 and 8
			// give sqrt(16) = 4.
			dest.setNumber(Math.exp(this.product / this.count));
                } else {
                        // With no values and no error, the error code written is 0.
                        if (this.errorCode == 0) {
				dest.setError(this.errorCode);
			} else {
				dest.setError(this.errorCode);
			}
		}
	}
}
