/*
 * Repeats the following token once per element when any of its arguments is multi-cell. It reads
 * the last count argument slots ending at the cursor and sizes a result grid to the largest range
 * or array among them. For each grid cell it restores the arguments, runs next and stores the
 * resolved result; the grid then becomes the value of the first argument slot. With only scalar or
 * single-cell range arguments, it runs next once.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.ArrayBlock;

public class ParallelRecalcRecord extends Token {

    int count;

    @Override
    public Token withContext(CopyContext context) {
        // Only count is carried over; opcode and argument are always 0.
        return new ParallelRecalcRecord(this.count);
    }

    public ParallelRecalcRecord(int count) {
        super((short) 0, 0);
        this.count = count;
    }

    @Override
    public void execute(FormulaEvaluator evaluator) throws InterruptedException {
        CellRange[] pool = evaluator.cellPool;
        CellRange[] spare = evaluator.spareCells;
        int count = this.count;
        int cursorIndex = evaluator.cursor.extra;
        // The arguments sit in the pool slots that end at cursor.extra. Example: count 3 and extra
        // 7 give base 5, so pool[5], pool[6] and pool[7] are read, and pool[5] also receives the
        // result.
        int base = evaluator.cursor.extra - (count - 1);
        CellRange result = pool[base];
        boolean expand = false;
        int rows = 1;
        int columns = 1;

        for (int index = 0; index < count; ++index) {
            CellRange argument = spare[index];
            // Each argument is snapshotted into spareCells because each pass overwrites the pool
            // slots.
            argument.copyFrom(pool[base + index]);
            switch (argument.getType()) {
                case 6: {
                    int rowSpan = argument.endRow - argument.startRow + 1;
                    int columnSpan = argument.endCol - argument.startCol + 1;
                    // A 1x1 range does not trigger expansion.
                    if (rowSpan > 1 || columnSpan > 1) {
                        expand = true;
                        if (rowSpan > rows) {
                            rows = rowSpan;
                        }

                        if (columnSpan > columns) {
                            columns = columnSpan;
                        }
                    }
                    break;
                }
                case 9:
                case 10: {
                    // Array-typed arguments always expand, even when 1x1.
                    expand = true;
                    ArrayBlock block = argument.getActiveCells();
                    int blockRows = block.getRowCount();
                    int blockColumns = block.getColumnCount();
                    // The grid size is the largest size in each dimension separately. A 3x1 range
                    // and a 1x4 array give 3 rows and 4 columns, so 12 passes.
                    if (blockRows > rows) {
                        rows = blockRows;
                    }

                    if (blockColumns > columns) {
                        columns = blockColumns;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        if (expand) {
            // Evaluate the chain once per cell of the widest array argument, restoring the arguments each pass.
            boolean busy = evaluator.isBusy;
            evaluator.isBusy = true;
            boolean checkBounds = evaluator.checkBounds;
            evaluator.checkBounds = false;
            int rangeDepth = evaluator.rangeDepth;
            int lastRow = evaluator.lastRow;
            evaluator.rangeTmp.resize(rows, columns);

            for (int row = 0; row < rows; ++row) {
                // rangeDepth carries the pass row and lastRow the pass column while next runs.
                evaluator.rangeDepth = row;

                for (int column = 0; column < columns; ++column) {
                    evaluator.lastRow = column;
                    // The first pass uses the pool as found; later passes restore the arguments
                    // and cursor that earlier passes overwrote.
                    if (row != 0 || column != 0) {
                        for (int index = 0; index < count; ++index) {
                            pool[base + index].copyFrom(spare[index]);
                        }

                        evaluator.cursor = pool[cursorIndex];
                    }

                    evaluator.currentOp = this.next;
                    this.next.execute(evaluator);
                    result.resolve(evaluator);
                    evaluator.rangeTmp.getCell(row, column).setFrom(result);
                }
            }

            evaluator.checkBounds = checkBounds;
            evaluator.isBusy = busy;
            evaluator.rangeDepth = rangeDepth;
            evaluator.lastRow = lastRow;
            // After the state is restored, the grid is copied into the value of the first argument
            // slot.
            result.beginValue().copyInto(evaluator.rangeTmp);
        } else {
            evaluator.currentOp = this.next;
            this.next.execute(evaluator);
        }
    }

    /**
     * Writes nothing, so the token adds no bytes to the record.
     */
    @Override
    public void serialize(RecordBuffer buffer) {
    }
}
