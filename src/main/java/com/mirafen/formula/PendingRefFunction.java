/*
 * A criteria matcher whose restoreState writes its pending accumulator into the owner reference of
 * the sheet's context, when that context exists.
 */
package com.mirafen.formula;

import com.mirafen.biff.filter.FilterSource;
import com.mirafen.collation.CollationSource;

class PendingRefFunction extends CriteriaMatcher {

	private StatisticsAccumulator pending = null;

	PendingRefFunction(FilterSource filter, CollationSource p) {
		super(filter, p);
	}

	@Override
	protected void restoreState() {
		StatisticsAccumulator accumulator = (StatisticsAccumulator) this.getSheet();

		if (accumulator.context != null) {
			accumulator.context.ownerRef = this.pending;
		}
	}
}
