/*
 * Counts how many data values fall into each bin of a bins argument and writes the counts as one
 * column, with one row per bin plus a final row for values above every bin. build turns the bins
 * range into four working columns, sorts one copy of the bounds and streams the data values
 * through accept. writeResult then maps the counts back to the original bin order.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;

class HistogramFunction extends Accumulator2 {

	ValueSeriesAccumulator accumulator = new ValueSeriesAccumulator();

	/**
	 * The number of values counted.
	 */
	int seen;

	/**
	 * The number of bins.
	 */
	int binCount;

	/**
	 * The argument range at {@code start}.
	 */
	CellRange startCell;

	/**
	 * The bins range; its cells hold the working columns.
	 */
	CellRange endCell;

	/**
	 * Count per sorted bin; the last entry counts values above every bin.
	 */
	Cell[] counts;

	/**
	 * The bin bounds, sorted.
	 */
	Cell[] edges;

	/**
	 * The bin bounds in their original order.
	 */
	Cell[] edgeKeys;

	/**
	 * The counts in the original bin order.
	 */
        Cell[] cumulative;

	public void build(FormulaEvaluator evaluator, CellRange[] args, int start) {
		this.startCell = args[start];
		this.endCell = args[start + 1];

		this.endCell.normalize();

		this.accumulator.collect(evaluator, args, start + 1, 1);

		this.binCount = this.endCell.cells.size();

		if (this.binCount > 0) {
			this.endCell.cells.resize(4, this.binCount + 1);

			this.counts = this.endCell.cells.column(0);
			this.edges = this.endCell.cells.column(1);
			this.edgeKeys = this.endCell.cells.column(2);
                        this.cumulative = this.endCell.cells.column(3);

			// Column 0 arrives holding the bin bounds. They are copied into the sorted column and
			// the original-order column before column 0 is zeroed for counting.
			for (int i=0; i < this.binCount; ++i) {
				this.edges[i].value = this.counts[i].value;
				this.edgeKeys[i].value = this.counts[i].value;
				this.counts[i].value = 0;
                                this.cumulative[i].value = 0;
			}

			this.counts[this.binCount].value = 0;
                        this.cumulative[this.binCount].value = 0;

                        AnalysisFunction.sortCells(this.endCell.cells.column(1), this.binCount, false);

			evaluator.collectCells(this, 1, start);
		}
	}

        @Override
	void reset() {
		this.seen = 0;
	}

	@Override
	void accept(double value) {
		this.seen++;

		int i;
		// A linear scan finds the first sorted bound not below the value, so each bound is an
		// inclusive upper limit. With bounds 10 and 20, both 15 and 20 land in bin 1, and 25 falls
		// through to the extra bin at index binCount.
		for (i = 0; i < this.binCount; ++i) {
			if (value <= this.edges[i].value) {
				++this.counts[i].value;
				break;
			}
		}

		if (i == this.binCount) {
			++this.counts[i].value;
		}
	}

        @Override
        void writeResult(CellRange dest) {
                if (!dest.isError()) {
                        // With no data values at all, the result is error 6.
                        if (this.seen <= 0) {
                                dest.setError((short) 6);
                        } else {
				for (int i=0; i < this.binCount; ++i) {
					if (this.counts[i].value <= 0) {
						continue;
					}

					double value = this.edges[i].value;

					// Copy counts
					for (int j=0; j<binCount; ++j) {
						if (this.edgeKeys[j].value == value) {
                                                        this.cumulative[j].value = this.counts[i].value;
							break;
						}
					}
				}

                                this.cumulative[this.binCount].value = this.counts[this.binCount].value;
                                dest.setValueAt(this.binCount + 1, 1);

				for (int i=0; i <= this.binCount; ++i) {
                                        dest.cells.cellAt(i, 0).setNumber(
                                                        this.cumulative[i].value);
				}
			}
		}
	}
}
