/*
 * Evaluates an average-ifs: cells of the first criteria range are matched against the first
 * criterion, each match is checked against every further range and criterion pair at the same
 * offset, and numbers at that offset in the average range are averaged. The argument chain runs
 * from the evaluator's current cell, the average range, through parents: first criteria range,
 * first criterion, then alternating range and criterion. An array first criterion yields one
 * average per element, copied back into the current cell.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

public class AverageIfsFunction extends AnalysisFunction
{
    byte kind;

    AverageIfsFunction()
    {
        AverageIfsFunction function = new AverageIfsFunction((byte) 0, "AverageIFS", 0x40000158, 3, 255);

        function.register();
        function.flagBits = 0x3020;
    }

    public AverageIfsFunction(byte kind, String name, int argListWrapper, int minArgs, int maxArgs)
    {
        super(name, argListWrapper, true, 484, minArgs, maxArgs, (short) -1);
        
        this.kind = kind;
    }

    @Override
    public void evaluate(FormulaEvaluator evaluator, int argc)
    {
        CellRange cell = evaluator.getCell();
        
        CellRange rangeToCheck = cell.getParent();
        CellRange category = rangeToCheck;
        CellRange criteriaParent = rangeToCheck.getParent();
        CellRange criteria = criteriaParent;
        
        boolean rangeIsArray = criteria.isReference();

        // In edit mode the array criterion gets its own block copied from linkedCells, since its
        // elements are overwritten with results.
        if (rangeIsArray)
        {
            if (criteria.isEditMode())
            {
                if (criteria.linkedCells == criteria.cells || criteria.cells == null)
                    criteria.cells = new ArrayBlock();

                criteria.cells.copyFrom(criteria.linkedCells);
            }            
        }

        criteria.resolve(evaluator);
        
        // Error code 3 is set, unless an error is already there, when the first criterion is not a
        // number, text, boolean or array, when the first criteria range cannot be prepared, or
        // when the average range cannot be prepared or its start plus size passes 0x40000000 rows
        // or 0x8000 columns.
        if ((!rangeIsArray && !criteria.isNumber() && !criteria.isText() && !criteria.isBoolean()) || 
            !category.prepareCalc() || 
            (argc >= 3 && (!cell.prepareCalc() || cell.getStartRow() + cell.getRowCount() > 0x40000000 || cell.getStartCol() + cell.getColCount() > 0x8000)))
        {
            if (!cell.isError())
                cell.setError((short) 3);
            return;
        }
        else if (argc < 3)
        {
            cell.copyFrom(category);
        }

        int matchCount = 0;
        Cell target = cell;
        
        // A separate matcher handles the further criteria, so the first criterion stays set on
        // errorHandler for the whole scan.
        CriteriaMatcher2 collator = new CriteriaMatcher2(evaluator.getSheet().getCollation());

        for (int row = 0; row < (rangeIsArray ? criteria.cells.getRows() : 1); row++)
        {
            for (int col = 0; col < (rangeIsArray ? criteria.cells.getCols() : 1); col++)
            {
                if (rangeIsArray)
                {
                    target = criteria.cells.cellAt(row, col);
                    criteria.useCell(target);
                }
                else
                {
                    target = cell;
                }            
                
                criteria.resolve(evaluator);
                target.setNumber(0);
                matchCount = 0;

                if (criteria.isNumber() || criteria.isText() || criteria.isBoolean())
                {
                    evaluator.formulaParser.setRange(category.sheet, category.getStartRow(), category.getStartCol(), category.getEndRow(), category.getEndCol());

                    if (evaluator.formulaParser.start())
                    {
                        evaluator.errorHandler.setCriteria(criteria);

                        do
                        {
                            boolean match = evaluator.errorHandler.matches(evaluator.formulaParser.cell, evaluator.book.skipEvaluation);
                            
                            if (match)
                            {
                                // The match's offset within the first criteria range locates the
                                // cell in every other range; e.g. a match one row and two columns
                                // in reads the cell one row and two columns into each.
                                int dr = evaluator.formulaParser.currentRow - category.getStartRow();
                                int dc = evaluator.formulaParser.colIndex - category.getStartCol();
                                
                                // Example: five or six arguments give one pass of the loop below
                                // and seven give two; each pass consumes one range and criterion
                                // pair.
                                int rangePairs = argc - 3; // skip the average range and the first criteria pair
                                
                                CellRange criteriaWalker = criteriaParent;

                                while (rangePairs > 1)
                                {
                                    rangePairs -= 2;
                                    
                                    // get the next criteria range from the parent
                                    CellRange criteriaRange = criteriaWalker.getParent();
                                
                                    // set the walker to the grandparent so we can test the next criteriaRange now or advance
                                    criteriaWalker = criteriaRange.getParent();
                                    
                                    // The further criterion is resolved and set again for every
                                    // matched cell, since the collator holds only one criterion at
                                    // a time.
                                    criteriaWalker.resolve(evaluator);
                                    collator.setCriteria(criteriaWalker);

                                    // An absent cell in a further range makes the match fail, as
                                    // the matcher rejects null.
                                    if (!collator.matches(criteriaRange.sheet.getCell(criteriaRange.getStartRow() + dr, criteriaRange.getStartCol() + dc), evaluator.book.skipEvaluation))
                                    {
                                        // Leaving the pair loop with match false skips the value;
                                        // the continue below sits in the do-while, so nextCell
                                        // still runs and the scan moves on.
                                        match = false;
                                        break;
                                    }
                                }
                                
                                // Match on all criteria
                                if (!match)
                                    continue;
                                
                                com.mirafen.biff.Cell valueCell = cell.sheet.getCell(cell.getStartRow() + dr, cell.getStartCol() + dc);

                                if (valueCell != null)
                                {
                                    if (valueCell.isNumber())
                                    {
                                        target.value += valueCell.number;
                                        matchCount++;
                                    }
                                    else if (valueCell.isError())
                                    {
                                        target.setError(valueCell.getError());
                                        // An error in a matched value is copied to the element and
                                        // ends its scan.
                                        break;
                                    }
                                }
                            }
                        }
                        while (evaluator.formulaParser.nextCell());
                    }
                }

                // Each target is divided by its own count. When nothing matched, error type 2 is set.
                if (matchCount != 0)
                    target.value /= matchCount;
                else
                    target.setErrorType(2);
            }
        }
        
        if (rangeIsArray)
        {
            cell.setValueAt(criteria.cells.getRows(), criteria.cells.getCols());
            cell.cells.copyFrom(criteria.cells);
        }
    }
}
