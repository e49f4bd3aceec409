/*
 * Finds a minimum through two paths, accumulateCell for evaluated ranges and accumulateValue for
 * collected cells. Both paths share min, count and errorCode. reset starts min at
 * Double.MAX_VALUE, so any counted number lowers it. writeResult gives the recorded error, 0 when
 * nothing was counted, and the minimum otherwise.
 */
package com.mirafen.formula;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Cell;

// MIN over cells and values; the first error seen wins
class MinFunction extends Accumulator
{
    double min;
    int count;
    short errorCode;

    public void scanRange(FormulaEvaluator evaluator, CellRange[] rpn, int index, int argCount)
    {
        evaluator.aggregateCells(this, argCount, index, true);
    }

    @Override
    void reset()
    {
        this.min = Double.MAX_VALUE;
        this.count = 0;
        this.errorCode = 0;
    }

    @Override
    void accumulateCell( FormulaEvaluator evaluator, CellRange range )
    {
        if( range.isNumber() )
        {
            // plain number
        }
        else if( range.isBlank() || range.isBoolean() )
        {
            // Blank and boolean ranges are converted by evaluateInto. On failure, the range's
            // value is kept as the error code, unless an earlier error is already recorded.
            if( !range.evaluateInto(evaluator))
            {
                if( this.errorCode == 0 )
                    this.errorCode = (short) range.value;
                return;
            }
        }
        else if( range.isError() )
        {
            if( this.errorCode == 0 )
                this.errorCode = (short) range.value;
            return;
        }
        else if( !range.isEmpty() )
        {
            // cell must contain a string
            return;
        }
        else
        {
            // An empty range counts as 0, so an empty cell and 5 give 0.
            range.value = 0.0;
        }

        // consume the number
        if( range.value < min )
            min = range.value;

        // Only ranges that reach this point are counted; strings and errors return early.
        count++;
    }

    @Override
    void accumulateValue( CollationSource collation, Cell cell )
    {
        if( cell.isNumber() )
        {
            if( cell.value < this.min )
                this.min = cell.value;
            this.count++;
        }
        else if( cell.isBlank() )
        {
            // A blank counts as 0 and lowers min only while it is positive. For example, 5 then a
            // blank gives 0.
            if( this.min > 0.0 ) this.min = 0.0;
            this.count++;
        }
        else if( cell.isBoolean() )
        {
            if( cell.value < this.min )
                this.min = cell.value;

            this.count++;
        }
        else if( cell.isError() && this.errorCode == 0 )
        {
            // Strings and other kinds of value are ignored on this path and are not counted.
            this.errorCode = (short) cell.value;
        }
    }

    @Override
    void writeResult( CellRange cell )
    {
          // An error already in the target is kept.
          if( !cell.isError() )
          {
              if( this.errorCode != 0 )
                  cell.setError(this.errorCode);
              else if( this.count == 0 )
                  cell.setNumber(0.0);
              else
                  cell.setNumber(this.min);
          }
    }
}
