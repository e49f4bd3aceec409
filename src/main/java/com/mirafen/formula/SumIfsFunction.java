/*
 * Computes a conditional sum by walking getParent links from the evaluator's cell: the cell's
 * parent is the first criteria range, whose parent is that range's criterion, and further range
 * and criterion pairs follow on the same chain. A reference criterion makes the work run once per
 * cell of its block, with each sum written into that block cell and the block copied into the
 * result at the end. Any other criterion gives a single pass written into the cell itself. The
 * evaluator's formulaParser walks the first criteria range, and each match's offset from that
 * range's start picks the cell to test in the other ranges and the cell to add in the result
 * range.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

/**
 * Sums the cells of the first argument that pass every criteria pair. The first pair is tested
 * by the evaluator's matcher, each further pair by a matcher of its own. An array criterion gives
 * one sum per element.
 */
public class SumIfsFunction extends AnalysisFunction
{
    byte kind;

    /**
     * Registers a new instance, taking 3 to 255 arguments.
     */
    SumIfsFunction()
    {
        // The new instance, not this one, is registered, and its flagBits are set after register
        // runs.
        SumIfsFunction function = new SumIfsFunction((byte) 0, "SumIFS", 1073742169, 3, 255);

        function.register();
        function.flagBits = 0x3020;
    }

    public SumIfsFunction(byte kind, String name, int nameId, int minArgs, int maxArgs)
    {
        super(name, nameId, true, 482, minArgs, maxArgs, (short) -1);

        this.kind = kind;
    }

    @Override
    public void evaluate(FormulaEvaluator evaluator, int argc)
    {
        CellRange cell = evaluator.getCell();
        CellRange category = cell.getParent();
        CellRange criteriaParent = category.getParent();
        CellRange criteria = criteriaParent;

        // For a reference the loops below run over every row and column of criteria.cells;
        // otherwise each loop runs once.
        boolean rangeIsArray = criteria.isReference();

        if (rangeIsArray && criteria.isEditMode())
        {
            // The linked cells are copied into a private block before one sum per element is
            // written into it.
            if (criteria.linkedCells == criteria.cells || criteria.cells == null)
                criteria.cells = new ArrayBlock();

            criteria.cells.copyFrom(criteria.linkedCells);
        }

        criteria.resolve(evaluator);

        // The result range must end within 0x40000000 rows and 0x8000 columns: a start row of
        // 0x3FFFFFFF with 2 rows gives 0x40000001 and fails. An error already on the cell is kept
        // rather than replaced by error 3.
        if ((!rangeIsArray && !criteria.isNumber() && !criteria.isText() && !criteria.isBoolean())
            || !category.prepareCalc() || !cell.prepareCalc()
            || cell.getStartRow() + cell.getRowCount() > 0x40000000
            || cell.getStartCol() + cell.getColCount() > 0x8000)
        {
            if (!cell.isError())
                cell.setError((short) 3);
            return;
        }

        Cell target = cell;
        // One matcher serves all further pairs; setCriteria reloads it before each test.
        CriteriaMatcher2 collator = new CriteriaMatcher2(evaluator.getSheet().getCollation());

        for (int row = 0; row < (rangeIsArray ? criteria.cells.getRows() : 1); row++)
        {
            for (int col = 0; col < (rangeIsArray ? criteria.cells.getCols() : 1); col++)
            {
                if (rangeIsArray)
                {
                    target = criteria.cells.cellAt(row, col);
                    // Points the criterion at this element so the resolve below reads the
                    // element's value.
                    criteria.useCell(target);
                }
                else
                {
                    target = cell;
                }

                criteria.resolve(evaluator);
                double sum = 0;
                boolean failed = false;

                // A criterion that resolves to none of these kinds skips the scan, so the target
                // gets 0.
                if (criteria.isNumber() || criteria.isText() || criteria.isBoolean())
                {
                    evaluator.formulaParser.setRange(category.sheet, category.getStartRow(), category.getStartCol(), category.getEndRow(), category.getEndCol());

                    if (evaluator.formulaParser.start())
                    {
                        evaluator.errorHandler.setCriteria(criteria);

                        do
                        {
                            if (!evaluator.errorHandler.matches(evaluator.formulaParser.cell, evaluator.book.skipEvaluation))
                                continue;

                            // The offset of the match in the first criteria range selects the
                            // cell in every other range.
                            int dr = evaluator.formulaParser.currentRow - category.getStartRow();
                            int dc = evaluator.formulaParser.colIndex - category.getStartCol();

                            boolean match = true;
                            CellRange walker = criteriaParent;
                            // Each step consumes one range and criterion pair: argc 3 runs no
                            // steps, 5 runs one, 7 runs two (pairs 4 then 2).
                            for (int pairs = argc - 3; pairs > 1; pairs -= 2)
                            {
                                CellRange criteriaRange = walker.getParent();
                                walker = criteriaRange.getParent();

                                walker.resolve(evaluator);
                                collator.setCriteria(walker);

                                // The first failing pair ends the test for this match.
                                if (!collator.matches(criteriaRange.sheet.getCell(criteriaRange.getStartRow() + dr, criteriaRange.getStartCol() + dc), evaluator.book.skipEvaluation))
                                {
                                    match = false;
                                    break;
                                }
                            }

                            if (!match)
                                continue;

                            // Empty cells and cells that hold neither a number nor an error add
                            // nothing.
                            com.mirafen.biff.Cell valueCell = cell.sheet.getCell(cell.getStartRow() + dr, cell.getStartCol() + dc);

                            if (valueCell != null)
                            {
                                if (valueCell.isNumber())
                                {
                                    sum += valueCell.number;
                                }
                                else if (valueCell.isError())
                                {
                                    // The first error in the sum range becomes the result.
                                    target.setError(valueCell.getError());
                                    // Leaving the scan here keeps setNumber below from overwriting
                                    // the error.
                                    failed = true;
                                    break;
                                }
                            }
                        }
                        while (evaluator.formulaParser.nextCell());
                    }
                }
                if (!failed)
                    target.setNumber(sum);
            }
        }

        if (rangeIsArray)
        {
            // Resizes the result to the block's shape before the per-element sums are copied in.
            cell.setValueAt(criteria.cells.getRows(), criteria.cells.getCols());
            cell.cells.copyFrom(criteria.cells);
        }
    }
}
