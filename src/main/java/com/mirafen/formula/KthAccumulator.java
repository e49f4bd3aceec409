/*
 * Computes the k-th smallest value of a range, or, when k is an array, one such value for each of
 * its entries. evaluate first reads k (the largest entry when k is an array), then hands this
 * accumulator to collectCells so the data values reach reset and accept, and finally reads
 * position k-1 of row 0 of result.cells. For k up to 10, accept keeps only the k smallest values,
 * in ascending order; above 10 it stores every value and evaluate sorts them afterwards. Row 0 of
 * result.cells is the storage for both paths, and error code 6 marks a k below 1 or larger than
 * the number of values.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

class KthAccumulator extends Accumulator2 {

    /**
     * Aliases row 0 of result.cells in the k ≤ 10 path; it is taken on the first accepted value,
     * and its cells are swapped in place to keep them sorted.
     */
    Cell[] values;
    CellRange result, kArg;
    /**
     * count includes every value seen, even those the k ≤ 10 path drops; capacity is the column
     * count already available in result.cells for the k > 10 path.
     */
    int count, k, capacity;

    KthAccumulator() { values = null; }

    public void evaluate(FormulaEvaluator z, CellRange[] bqs, int i) {
        result = bqs[i];
        kArg = bqs[i + 1];
        // A k argument in edit mode or holding a pending value is treated as an array of k values;
        // anything else must evaluate to one integer.
        boolean isArray = kArg.isEditMode() || kArg.isPendingValue();
        if(!isArray && !kArg.evaluateInt(z)) {
            z.clearErrors(2, i);
            return;
        }
        
        k = 0;
        ArrayBlock kInfo = null;
        if(isArray) {
            if(kArg.isEditMode()) {
                // When cells is missing or is the same block as linkedCells, a new block is made
                // so copyFrom does not write onto linkedCells itself.
                if(kArg.linkedCells == kArg.cells || kArg.cells == null) {
                    kArg.cells = new ArrayBlock();
                }
                kArg.cells.copyFrom(kArg.linkedCells);
            }
            kInfo = kArg.cells;
            // Each entry is coerced to a number, checked against 1..Integer.MAX_VALUE and
            // truncated in place, and the largest becomes k; e.g. entries 2.7 and 5 become 2 and
            // 5, so k is 5. An entry that cannot be coerced supplies its own value as the error
            // code.
            for(int y = 0; y < kInfo.rowCount(); y++) {
                for(int x = 0; x < kInfo.columnCount(); x++) {
                    Cell info = kInfo.get(y, x);
                    if(info.coerceNumber(z.book.getWorkbook().getCollationSource())) {
                        if(info.value < 1 || info.value > Integer.MAX_VALUE) {
                            result.setErrorCode((short) 6);
                            return;
                        }
                        info.value = (int)info.value;
                        if(info.value > k) k = (int)info.value;
                    } else {
                        result.setErrorCode((short)info.value);
                        return;
                    }
                }
            }
        } else {
            k = (int) kArg.value;
            if(k <= 0) {
                result.setErrorCode((short) 6);
                return;
            }
        }
        
        Cell info = null;
        // A pending result already has row storage, so its row capacity is reused instead of
        // starting from 0.
        capacity = result.isPendingValue() ? result.cells.rowCapacity(0) : 0;
        z.collectCells(this, 1, i);
        if(result.isError()) return;
        
        // Because count includes every value, k = 4 with only three numbers gives error 6.
        if(count < k) {
            result.setErrorCode((short) 6);
            return;
        }
        
        // The k > 10 path stored values in arrival order, while the k ≤ 10 path kept them sorted
        // already.
        if(k > 10) {
            // Must sort data
            AnalysisFunction.sortCells(result.cells.getRow(0), count, false);
        }
        
        if(isArray) {
            // Each k entry is replaced by the value at its 1-based position; entries are at most
            // k, and k is at most count, so every index is filled.
            for(int y = 0; y < kInfo.rowCount(); y++) {
                for(int x = 0; x < kInfo.columnCount(); x++) {
                    Cell kIndex = kInfo.get(y, x);
                    info = result.cells.get(0, (int)kIndex.value - 1);
                    kIndex.setValue(info.value);
                }
            }
            result.beginValue();
            result.cells.copyFrom(kInfo);
        } else {
            info = result.cells.get(0, k - 1);
            result.setResult(info.value);
        }
	}

    @Override
    void reset() {
        this.count = 0;
    }

    @Override
    void accept(double next) {
        // Insertion sort that holds the k smallest values in ascending order; e.g. with k = 3 and
        // [2, 5, 7], next 4 overwrites 7 and swaps past 5 to give [2, 4, 5]. Once k values are
        // held, a value not below values[k-1] is only counted.
        if(k <= 10) {
            count ++;
            if(count == 1) {
                // The first value sizes result to one row of k cells and takes that row as values.
                result.setValueAt(1, k);
                values = result.cells.getRow(0);
                values[count - 1].setValue(next);
            } else if(count <= k ||
                    next < values[k - 1].value) {
                // i is the last filled slot before the new one: count-2 while filling, and k-2
                // once full, so the new value overwrites the largest.
                int i = (count > k ? k : count) - 2;
                values[i + 1].setValue(next);
                while(i >= 0 && next < values[i].value) {
                    Cell temp = values[i];
                    values[i] = values[i + 1];
                    values[i + 1] = temp;
                    i--;
                }
            }
        } else {
            // For k > 10 every value is appended. When count passes capacity, the row grows to
            // ceil(count/8)*9 columns, at most 1024 beyond count; e.g. count 10 grows to 18, and
            // count 10000 to 11024.
            if(++this.count > this.capacity) {
                // The first growth starts a new value in result unless pending storage was reused.
                if(capacity == 0) result.beginValue();
                int newCapacity = (count + 7) / 8;
                newCapacity *= 9;
                if(newCapacity - count > 1024) newCapacity = count + 1024;
                result.cells.ensureSize(1, newCapacity);
                capacity = result.cells.columnCount();
                // If ensureSize did not supply enough columns, the value is dropped and count is
                // rolled back.
                if(count > capacity) {
                    // This value was NOT accepted
                    count--;
                    return;
                }
            }
            if(count > 0) {
                // resize trims the row to count columns, so the new value goes into the last cell.
                result.cells.resize(1, count);
                Cell info = result.cells.get(0, count - 1);
                info.setValue(next);
            }
        }
	}

    /**
     * Nothing is written here; evaluate writes the result itself after collectCells.
     */
    @Override
    void writeResult(CellRange data) { }
}
