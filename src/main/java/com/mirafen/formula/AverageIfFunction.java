/*
 * Evaluates an average-if: cells of a tested range are matched against a criterion, and the
 * numbers at the same offsets in an average range are averaged. The evaluator's current cell holds
 * the tested range, its parent the criterion and its grandparent the average range. An array
 * criterion is applied element by element, and the per-element averages are copied back into the
 * current cell.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

public class AverageIfFunction extends AnalysisFunction
{
    byte kind;

    /**
     * Builds and registers a separate instance that takes two or three arguments; its flag bits
     * are set after registration.
     */
    AverageIfFunction()
    {
        AverageIfFunction function = new AverageIfFunction((byte) 0, "AverageIF", 0x40000158, 2, 3);

        function.register();
        function.flagBits = 0x3020;
    }

    public AverageIfFunction(byte kind, String name, int argListWrapper, int minArgs, int maxArgs)
    {
        super(name, argListWrapper, true, 483, minArgs, maxArgs, (short) -1);
        
        this.kind = kind;
    }

    @Override
    public void evaluate(FormulaEvaluator evaluator, int argc)
    {
        CellRange cell = evaluator.getCell();
        
        CellRange rangeToCheck = cell.getParent();
        CellRange category = rangeToCheck.getParent();

        boolean rangeIsArray = rangeToCheck.isReference();

        // A criterion array in edit mode gets its own block, filled from linkedCells, because each
        // element is overwritten with its result below; a new block is made when cells is missing
        // or is the same object as linkedCells.
        if (rangeIsArray)
        {
            if (rangeToCheck.isEditMode())
            {
                if (rangeToCheck.linkedCells == rangeToCheck.cells || rangeToCheck.cells == null)
                    rangeToCheck.cells = new ArrayBlock();

                rangeToCheck.cells.copyFrom(rangeToCheck.linkedCells);
            }
        }

        rangeToCheck.resolve(evaluator);
        
        // On a bad criterion, failed preparation, or an average range that runs past the sheet
        // limits, error code 3 is set and evaluation stops.
        if ((!rangeIsArray && !rangeToCheck.isNumber() && !rangeToCheck.isText() && !rangeToCheck.isBoolean()) || 
            !cell.prepareCalc() || 
            (argc >= 3 && (!category.prepareCalc() || category.getStartRow() + category.getRowCount() > 0x40000000 || category.getStartCol() + category.getColCount() > 0x8000)))
        {
            if (!cell.isError())
                cell.setError((short) 3);
            return;
        }
        else if (argc < 3)
        {
            // With two arguments the tested range doubles as the average range, so matched cells
            // are averaged from their own values.
            category.copyFrom(cell);
        }

        int matchCount = 0;

        Cell target = cell;
        
        // A criterion array gives one pass per element, e.g. six passes for 2 rows by 3 columns;
        // otherwise one pass writes into the current cell.
        for (int row = 0; row < (rangeIsArray ? rangeToCheck.cells.getRows() : 1); row++)
        {
            for (int col = 0; col < (rangeIsArray ? rangeToCheck.cells.getCols() : 1); col++)
            {
                if (rangeIsArray)
                {
                    target = rangeToCheck.cells.cellAt(row, col);
                    rangeToCheck.useCell(target);
                }
                else
                {
                    target = cell;
                }            
                
                rangeToCheck.resolve(evaluator);
                // Every element starts its sum and match count at 0 before matching.
                target.setNumber(0);
                matchCount = 0;

                if (rangeToCheck.isNumber() || rangeToCheck.isText() || rangeToCheck.isBoolean())
                {
                    evaluator.formulaParser.setRange(cell.sheet, cell.getStartRow(), cell.getStartCol(), cell.getEndRow(), cell.getEndCol());

                    if (evaluator.formulaParser.start())
                    {
                        evaluator.errorHandler.setCriteria(rangeToCheck);

                        do
                        {
                            if (evaluator.errorHandler.matches(evaluator.formulaParser.cell, evaluator.book.skipEvaluation))
                            {
                                // The value sits at the same row and column offset in the average
                                // range, e.g. a match at B4 of a tested range starting at B2 reads
                                // D7 of an average range starting at D5.
                                com.mirafen.biff.Cell valueCell = category.sheet.getCell(category.getStartRow() + (evaluator.formulaParser.currentRow - cell.getStartRow()), category.getStartCol() + (evaluator.formulaParser.colIndex - cell.getStartCol()));

                                if (valueCell != null)
                                {
                                    // Only numbers add to the sum; a matched error is copied to
                                    // the element and the break ends its scan, and other value
                                    // kinds are passed over.
                                    if (valueCell.isNumber())
                                    {
                                        target.value += valueCell.number;
                                        matchCount++;
                                    }
                                    else if (valueCell.isError())
                                    {
                                        target.setError(valueCell.getError());
                                        break;
                                    }
                                }
                            }
                        }
                        while (evaluator.formulaParser.nextCell());
                    }
                }

                // Each target is divided by its own matches. When there are no matches, the sum
                // of 0 is left as it is.
                if (matchCount != 0)
                    target.value /= matchCount;
            }
        }

        // copy back the per-element results
        if (rangeIsArray)
        {
            cell.setValueAt(rangeToCheck.cells.getRows(), rangeToCheck.cells.getCols());
            cell.cells.copyFrom(rangeToCheck.cells);
        }
    }
}
