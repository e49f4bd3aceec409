/*
 * Pairs two equally sized numeric ranges and feeds each matching pair of numbers to a subclass
 * through reset, accumulate and writeResult. evaluate checks both arguments and compares their
 * cell counts, then calls iterate. iterate walks both blocks in row-major order in step, so a 2x3
 * range can pair with a 3x2 or 1x6 one. The result, or any error, is always written into the first
 * argument's slot.
 */
package com.mirafen.formula;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

abstract class PairwiseFunction extends AbstractArray
{
    /**
     * Number of pairs where both cells are numbers; set by iterate.
     */
    int count;

    CellRange firstArg;

    CellRange secondArg;

    ArrayBlock firstRange;

    ArrayBlock secondRange;

    int firstRows;

    int secondRows;

    /**
     * Despite the name, these hold the column counts of the two blocks.
     */
    int firstStart;

    int secondStart;
    
    abstract void reset();

    abstract void accumulate(double delta1, double delta2);

    abstract void writeResult(CellRange target);
    
    public void evaluate(FormulaEvaluator evaluator, CellRange[] args, int argOffset)
    {
        this.firstArg = args[argOffset];
        this.secondArg = args[argOffset + 1];

        // Each argument must be a number or a reference, and enterEdit must succeed on both. The
        // checks short-circuit, so secondArg.enterEdit runs only if every earlier test passed.
        if(
              !(this.firstArg.isNumber() || this.firstArg.isSimpleRef() || this.firstArg.isReference()) ||
              !(this.secondArg.isNumber() || this.secondArg.isSimpleRef() || this.secondArg.isReference()) ||
              !this.firstArg.enterEdit() || !this.secondArg.enterEdit()
        )
        {
            // The error goes on firstArg because that slot receives the result.
            this.firstArg.setError((short) 3);
            return;
        }

        this.firstRange = this.firstArg.linkedCells;
        this.secondRange = this.secondArg.linkedCells;

        this.firstRows = this.firstRange.rows();
        this.secondRows = this.secondRange.rows();

        this.firstStart = this.firstRange.columns();
        this.secondStart = this.secondRange.columns();
        
        // Only the total cell counts must match. For example, 2 rows × 3 columns against 3 × 2
        // passes, while 2 × 3 against 2 × 2 gives error 7.
        if(this.firstRows * this.firstStart != this.secondRows * this.secondStart)
        {
            this.firstArg.setError((short) 7);
            return;
        }
        
        iterate();
        
        // This covers subclasses that write nothing for zero pairs. It also covers the case where
        // every position had a non-number on one side.
        if( !this.firstArg.isError() && this.count <= 0 )
        {
            this.firstArg.setError((short) 2);
        }
    }

    // walks both ranges cell by cell in parallel, using pairs where both are numbers
    public void iterate()
    {
        this.count = 0;
        int firstRow = -1;
        // Columns start at the column count, so the first increment overflows, resets to column 0
        // and advances the row from -1 to 0, loading the first row.
        int firstColumn = this.firstStart;
        int secondRow = -1;
        int secondColumn = this.secondStart;
        
        Cell[] firstRowCells = null;
        Cell[] secondRowCells = null;
        
        // Runs only after count is cleared, so the subclass sums and the shared count start
        // together.
        reset();
        
        for(;;)
        {
            ++firstColumn;
        
            if( firstColumn >= this.firstStart )
            {
                firstColumn = 0;
                ++firstRow;
        
                if( firstRow >= this.firstRows )
                {
                    // Because the total counts match, both walks run out on the same step.
                    break;
                }
        
                firstRowCells = this.firstRange.row(firstRow);
            }
        
            ++secondColumn;
        
            if( secondColumn >= this.secondStart )
            {
                secondColumn = 0;
                ++secondRow;
        
                if( secondRow >= this.secondRows )
                {
                    break;
                }
        
                secondRowCells = this.secondRange.row(secondRow);
            }
        
            Cell firstCell = firstRowCells[firstColumn];
        
            // A pair with a blank, text or error on either side is skipped and not counted.
            if( firstCell.isNumber() )
            {
                double first = firstCell.value;
                Cell secondCell = secondRowCells[secondColumn];
        
                if( secondCell.isNumber() )
                {
                    double second = secondCell.value;
                    accumulate(first, second);
        
                    ++this.count;
                }
            }
        }
        
        // Always called, even with zero pairs; the subclass decides how to report that.
        writeResult(this.firstArg);
    }
}
