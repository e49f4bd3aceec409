/*
 * Collects every number from a function's arguments into the cell block of the range at
 * rpn[index], creating the block if the range has none. scanRange reads the starting capacity
 * before the evaluator receives this object. Both accumulate paths add numbers through append and
 * keep the first error. writeResult reports that error, or otherwise calls beginValue on the
 * collecting range.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Cell;

class ValueListFunction extends Accumulator
{
    int count;
    int capacity;
    CellRange cell;
    ArrayBlock buffer;
    short errorCode;

    public void scanRange(FormulaEvaluator evaluator, CellRange[] rpn, int index, int argCount)
    {
        this.cell = rpn[index];
        this.cell.normalize();
        this.buffer = this.cell.cells;
        
        if( this.buffer == null )
        {
            // Runs only when normalize left the range without a cell block.
            this.buffer = this.cell.getOrCreateCells();
        }
        
        this.capacity = this.buffer.getSize(0);
        evaluator.aggregateCells(this, argCount, index, true);
    }

    @Override
    void reset()
    {
        this.count = 0;
        this.errorCode = 0;
    }

    @Override
    void accumulateCell( FormulaEvaluator evaluator, CellRange range )
    {
        if( range.isNumber() )
        {
            append( range.value );
        }
        else if( range.isError() )
        {
            if( this.errorCode == 0 )
                this.errorCode = (short) range.value;
        }
        else if( this.errorCode == 0 )
        {
            // On this path, any range that is neither a number nor an error, such as text, blank
            // or boolean, sets error 3 unless an error is already recorded.
            this.errorCode = 3;
        }
    }

    @Override
    void accumulateValue( CollationSource collation, Cell cell )
    {
        if( cell.isNumber() )
        {
            append( cell.value );
        }
        else if( cell.isError() && this.errorCode == 0 )
        {
            this.errorCode = (short) cell.value;
        }
    }

     void append( double value )
    {
        this.count++;

        if( this.count > this.capacity )
        {
            // grow by roughly an eighth
            int target = 9 * ((this.count + 7) / 8);

            // and cap the extra room at 1024
            if( (target - this.count) > 1024 )
                target = this.count + 1024;

            this.buffer.ensureSize(1, target);
        }

        // The size is set to count on every append, so the block holds exactly the numbers
        // collected so far.
        this.buffer.setSize(1, this.count);

        this.buffer.cellAt(0, this.count - 1).storeNumber(value);
    }

    @Override
    void writeResult( CellRange cell )
    {
          // On success, the range that holds the numbers is used, not the target passed in.
          if( this.errorCode != 0 )
              cell.setError(this.errorCode);
          else
              this.cell.beginValue();
    }
}
