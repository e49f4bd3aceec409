/*
 * Accumulates the GCD or LCM of the values fed to it one at a time after reset, and writes the
 * result or an error code to the destination range. Once an error is recorded, later values are
 * ignored.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

/**
 * Used for GCD and LCM.
 */
final class GcdLcmFunction extends Accumulator {

	double result;
	boolean isGcd;
	short errorCode;
        static final double maxSafe = Double.longBitsToDouble(4845873199050653695L);

	GcdLcmFunction(boolean isGcd) {
		this.isGcd = isGcd;
	}

	@Override
	void reset() {
		this.errorCode = 0;
		this.result = isGcd ? 0 : 1;
	}

	@Override
	void accumulateCell(FormulaEvaluator evaluator, CellRange value) {
		this.accumulateValue(evaluator.context.host, value);
	}

	@Override
	void accumulateValue(CollationSource p, Cell val) {
		if (this.errorCode != 0) {
			return;
		}

		// Check validity.
		if (val == null || !val.isValidFor(p)) {
			this.errorCode = 3;
			return;
		}

		double x;
		if ((x = val.value) < 0) {
			this.errorCode = 6;
			return;
		}

		if (x == 0) {
			if (!this.isGcd) {
				this.result = 0;
			}
			return;
		}

		// A zero result means GCD has taken in no value yet, so the first value becomes the
		// result. For LCM it means a zero came in earlier, and the result stays zero.
		if (this.result == 0) {
                        this.result = isGcd ? x : 0;
		} else if (this.result <= maxSafe && x <= maxSafe) {
			if (this.isGcd) {
                                this.result = gcd((long) this.result, (long) x);
			} else {
				// The LCM is the product of the two values divided by their GCD: result 4 and x 6
				// have gcd 2, so the new result is 4 * (6 / 2) = 12.
				this.result = (long) this.result
                                                * ((long) x / gcd((long) this.result, (long) x));
			}
		} else {
			this.errorCode = 7;
		}
	}

	@Override
	void writeResult(CellRange dest) {
		if (!dest.isError()) {
			if (this.errorCode != 0) {
				dest.setError(this.errorCode);
			} else {
                                // In array mode, LCM writes 0 instead of its result.
                                if (dest.context.arrayMode && !this.isGcd) {
					dest.setNumber(0);

				} else {
					dest.setNumber(this.result);
				}
			}
		}
	}

	/**
	 * Euclid's algorithm on two positive values, replacing the larger with the remainder on each
	 * pass. For 12 and 18 the remainders are 6 and then 0, so it returns 6.
	 */
	static long gcd(long a, long b) {
                for (;;) {
                        long m = a <= b ? b % a : a % b;

                        if (m == 0) {
                                return a <= b ? a : b;

                        }
                        if (m == 1) {
                                return 1;
                        }
                        if (a > b) {
                                a = m;
                        } else {
                                b = m;
                        }
                }
	}
}
