/*
 * Counts the positions at which a range meets its criteria, as COUNTIFS does. Each further range
 * and criteria pair is checked at the same offset. When the criteria argument is a reference, one
 * count is produced for each criteria cell, and the resulting block is copied into the result.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

public class CountIfsFunction extends AnalysisFunction {
        
    byte mode;
                
    /**
     * Builds and registers a separate, configured instance; this object is only a carrier for that
     * step.
     */
    CountIfsFunction() {               
        CountIfsFunction function = new CountIfsFunction((byte)0, "CountIFS", 1073742170, 2, 255);                       
        function.register();
        function.flagBits = 12320;
    }
    
    public CountIfsFunction(byte mode, String name, int id, int min, int max) {
        super(name, id, true, 0x1e1, min, max, (short) -1);
        this.mode = mode;
    }                

    @Override
	public void evaluate(FormulaEvaluator evaluator, int argCount) {
		CellRange cell = evaluator.getCell();
		CellRange cell2 = cell;
		CellRange firstArgCell = cell;
		
		CellRange parent = firstArgCell.getParent();
		
		boolean isRef = parent.isReference();
											
		// In edit mode a criteria reference gets its own ArrayBlock, filled from linkedCells,
		// whenever the two would otherwise share storage.
		if (isRef && parent.isEditMode())
		{
		    if ((parent.linkedCells == parent.cells)
			  ||
			  parent.cells == null)
					parent.cells = new ArrayBlock();
			
			parent.cells.assign (parent.linkedCells);
		}						
		
        parent.resolve(evaluator);						
		
		// Error 3 is set when the criteria are not a reference, number, text or boolean, when a
		// range fails prepareCalc, or when a range passes 1073741824 rows or 32768 columns.
		if (
		    (!isRef && !parent.isNumber() && !parent.isText() && !parent.isBoolean())
			||
			!cell2.prepareCalc()
			|| 
			(
				argCount >= 3
				&&
				(
					!(cell.prepareCalc())
					||
					cell.getStartRow() + cell.getRowCount() > 1073741824
					||
					cell.getStartCol() + cell.getColCount() > 32768
				)
			)
			)
		{
			if (!cell2.isError())
			    cell2.setError ((short) 3);
			return;
		}
		else if (argCount < 3)
		{
			cell.setSource (cell2);
		}
		
		int count = 0;		
		Cell target = cell;
		
		CriteriaMatcher2 matcher = new CriteriaMatcher2 (evaluator.context.host);           						
		
		// For a scalar criterion both loops run once; for a reference they run over every criteria
		// cell.
		for (int row=0; row < (isRef ? parent.cells.getRowCount() : 1); row++)
		{
			for (int col=0; col < (isRef ? parent.cells.getColumnCount() : 1); col++)
			{
				if (isRef)	
				{
					target = parent.cells.get (row, col);
					
					parent.selectValue (target);										
				}
				else 
				{
				    target = cell;
				}  
				
				parent.resolve (evaluator);						
				target.setValue (0.0);
				// The count restarts for each criteria cell, so each target holds only its own
				// total.
				count = 0;
		    
		    	if (!(parent.isNumber() || parent.isText() || parent.isBoolean()))
		    		continue;
					
				evaluator.formulaParser.setRange (cell2.sheet, cell2.getStartRow(), cell2.getStartCol(), cell2.getEndRow(), cell2.getEndCol());
								
				if (evaluator.formulaParser.start())
				{
					evaluator.errorHandler.setCriteria (parent);
					
					loop: do
					{						
						if (!evaluator.errorHandler.matches (evaluator.formulaParser.cell, evaluator.book.compatibilityMode))
							continue;
						
						// The offset of the matched cell from the start of the first range, used
						// to find the matching cell in each other range.
						int dRow = evaluator.formulaParser.currentRow - cell2.getStartRow();
						int dCol = evaluator.formulaParser.colIndex - cell2.getStartCol();						
						
						// check the remaining range/criteria pairs at the same offset
						
						int remaining = argCount - 2;
						CellRange testCriteria = parent;
						
						for (; remaining > 1; remaining -= 2)
						{
							// The arguments form a chain through getParent, with each further
							// range followed by its criteria.
							CellRange testRange = testCriteria.getParent();
							testCriteria = testRange.getParent();						
							
							testCriteria.resolve (evaluator);
							
							matcher.setCriteria (testCriteria);
							
							com.mirafen.biff.Cell cell3 = testRange.sheet.getCell (testRange.getStartRow() + dRow, testRange.getStartCol() + dCol);						
							
							boolean testResult = matcher.matches (cell3, evaluator.book.compatibilityMode);
							
							if (!testResult)
								continue loop;
						}										
													
						com.mirafen.biff.Cell newCell = cell.sheet.getCell  (cell.getStartRow() + dRow, cell.getStartCol() + dCol);
						
						// Only matches whose cell at the same offset in cell's sheet exists are
						// counted.
						if (newCell != null)
						    target.setInt (++count);
					}
					while (evaluator.formulaParser.nextCell());
				}				
			}
		}
		
		if (count != 0)
		    target.setInt(count);
		
		if (isRef)
		{
			cell2.setValueAt (parent.cells.getRowCount(), parent.cells.getColumnCount());
				
			cell2.cells.assign (parent.cells);
		}										
    }       
}
