/*
 * Filters the rows of a data region by a grid of CriteriaMatcher objects and reports the rows that
 * pass. run saves the cursor position, fillCells builds the grid and collectMatches tests each
 * data row against it and hands the row numbers to the FilterResult; a finally block restores the
 * cursor. Each grid row is one alternative, and every matcher in that row must hold. Criteria come
 * either inline from the context (a value list, a condition list or up to two criteria) or from a
 * criteria range whose header row names data columns. The grid, its sizes and the match buffer
 * persist between runs and only ever grow.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.biff.Range;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.ArrayException;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellFlags;
import com.mirafen.collation.CollateInfo;
import com.mirafen.collation.OrderedSet;
import com.mirafen.collation.StringSink;
import com.mirafen.filter.FilterContext;
import com.mirafen.filter.FilterCursor;
import com.mirafen.filter.FilterResult;
import com.mirafen.filter.FilterTarget;

public class CellMatrix extends AbstractArray implements FilterTarget
{


  /**
   * Indexed [criteria row][slot]; only the first rowCount rows are tested, and after ensureSize
   * every row array is colsAllocated long.
   */
  private CriteriaMatcher[][] cells;    //the array of all cells
	/**
	 * Set by fillCells to the number of criteria rows collectMatches tests, which can be fewer
	 * than the rows allocated.
	 */
	private int               rowCount;    //how many rows are used total
	private int               colCount;    //number of rows allocated in cells
	/**
	 * Length of every row array in cells; ensureSize widens all existing rows when a larger width
	 * is asked for.
	 */
	private int               colsAllocated;

	private int[]             matchedRows; //array to hold the affected match results rows
	/**
	 * Length of matchedRows; the buffer is reused and replaced only when a data range needs more
	 * entries.
	 */
	private int               matchedCapacity;
	/**
	 * Number of leading entries of matchedRows that are valid after collectMatches.
	 */
	private int               matchedCount;


	/**
	 * Builds the criteria, collects the matching data rows into the result
	 * and restores the cursor position.
	 * @param result   receives the matching rows
	 * @param context  the filter settings
   * @throws CellException
   */
  public void run(FilterResult result, FilterContext  context)
                     throws CellException
  {
    FilterCursor cursor = context.getCursor();
    // Taken before fillCells resets the position to 0, so the finally block can restore the
    // caller's cursor even when building or matching throws.
    final int startState = cursor.getPosition();
    try
    {
      fillCells(context);
      collectMatches( context);
      // The buffer is passed with its count; entries past matchedCount may still hold rows from
      // earlier runs.
      result.setMatches(matchedCount, matchedRows);
    }
    finally
    {
      cursor.setPosition( startState);
    }
  }


	/**
	 * Returns true for a missing, empty or empty-text cell.
	 */
  private boolean isBlank(Cell cell)
  {
    // && binds tighter than ||, so a text cell counts as blank only when its text is empty, and a
    // null cell is caught before any method is called on it.
    return cell == null ||
    	cell.isEmpty() ||
    	cell.isText() && cell.text.isEmpty();
  }


  /**
   * Grows the grid to at least newRows rows and newCols slots per row and never shrinks it; new
   * slots get a PendingRefFunction when the context is deferred and a plain CriteriaMatcher
   * otherwise. When nothing larger is asked for, the call changes nothing.
   */
  private void ensureSize(FilterContext context, int newRows, int newCols)
	{
		// New rows are made at least as wide as existing ones so all rows keep one width; e.g.
		// growing a 2×3 grid to 4 rows with newCols 2 gives the new rows 3 slots.
		int NC = Math.max(newCols,colsAllocated);

		if (newRows > this.colCount)
		{
			CriteriaMatcher[][] result = new CriteriaMatcher[newRows][];
			if (this.colCount > 0)
			{
				System.arraycopy( this.cells, 0, result, 0, this.colCount);
			}
			for (int i = this.colCount; i < newRows; i++)
			{
				result[i] = new CriteriaMatcher[NC];
				CriteriaMatcher[] ms = result[i];
				for (int j = 0; j < NC; j++)
				{
					if (context.isDeferred())                				 {
          					ms[j] = new PendingRefFunction(context.getCursor(),
          						context.getDataRegion().sheet.book.getSettings());
        					}
        				else
        				{
          					ms[j] = new CriteriaMatcher(context.getCursor(),
          				 	context.getDataRegion().sheet.book.getSettings());
        				}
      			}
      		}
      		this.cells = result;
    	}

    	// Widening covers only rows below the old colCount; rows just created above already have
    	// max(newCols, colsAllocated) slots.
    	if (newCols > colsAllocated)
    	{
      		for (int i2 = 0; i2 < this.colCount; i2++)
			{
				CriteriaMatcher[] result = new CriteriaMatcher[newCols];
				if ( this.colsAllocated > 0)
				{
					System.arraycopy	( this.cells[i2],
										0,
          								result,
										0,
										this.colsAllocated);
				}
				for (int j3 = colsAllocated; j3 < newCols; j3++)
				{
					if (context.isDeferred())
					{
						result[j3] = new PendingRefFunction(context.getCursor(),
							context.getDataRegion().sheet.book.getSettings());
					}
        			else
        			{
						result[j3] = new CriteriaMatcher(context.getCursor(),
							context.getDataRegion().sheet.book.getSettings());
					}
        		}
       			this.cells[i2] = result;
      		}

			this.colsAllocated = newCols;

		}

		if (newRows > this.colCount)
		{
			// Raised only after the widening loop, which relies on the old value to skip the rows
			// created above.
			this.colCount = newRows;
		}
	}


   private void collectMatches(FilterContext context)
    {
        // Only the first range of the data region is filtered; its top row is treated as a header
        // and never tested.
        Range nn = context.getDataRegion().rangeAt(0);

    		Sheet2 ct = context.getDataRegion().sheet;

        int startRow = nn.getTop2();
        int endRow = nn.getBottom();
        int startCol = nn.getLeft();
        int endCol = nn.getRight();

        matchedCount = 0;

        // One entry per data row below the header suffices because each row is recorded at most
        // once; e.g. rows 10 to 15 need 5.
        int rows = endRow - startRow;
        if (rows > matchedCapacity)
        {
			matchedRows = new int[rows];
			matchedCapacity = rows;
  		}

        // Left null when duplicates are kept, which switches off the duplicate check below.
        OrderedSet pz = null;
        if (context.removeDuplicates())
        {
			pz = new OrderedSet(RangeComparator.class);
        	pz.configure(true, false, new CollateInfo(ct.workbook.getSettings()));
        }

        for (int row = startRow + 1; row <= endRow; row++)
        //for each row
        {

        		boolean match = false;

    			// Criteria rows are tried in order and the first that fully matches decides; with
    			// rowCount 0 no data row passes.
    			for (int i = 0; !match && i < rowCount; i++)
        		//foreach row in the criteria we're testing
        		{
            			match = true;

            			CriteriaMatcher[] matchers = cells[i];
            			int j = 0;
            			// Every matcher of a criteria row must match; the scan stops at the first
            			// matcher reporting operator -1 and never checks j against the row length,
            			// so each row must contain such a matcher.
            			for ( ; match && matchers[j].getOperator() != -1; j++)
            			{
              				match = matchers[j].matches(row, startCol, ct);
            			}
          		if (match)
            	{
              		boolean okay = true;
              		if (pz != null)
              		{
                		RangeComparator rm = new RangeComparator(context.getDataRegion().sheet,
                	    row, startCol, endCol);
                		// Only the first row with given contents is recorded; later equal rows
                		// match but are left out.
                		okay = pz.indexOf(rm) == -1;
                		if (okay)
                		{
                  				pz.add(rm);
                		}
              		}
              		if (okay)
              		{
                		matchedRows[matchedCount++] = row;
              		}
              		// Leaves the criteria loop once a criteria row has matched, whether or not the
              		// row was recorded.
              		break;
          		}
        		}
      		}
  }


	/**
	 * Builds the criteria matchers from the filter context.
	 * @param context the filter settings
   */
  private void fillCells(FilterContext context) throws ArrayException, BadArgumentException
  {
    context.getCursor().setPosition(0);
    // Horizontal puts both inline criteria in one grid row, so both must hold; otherwise each gets
    // its own row and either may hold.
    boolean rightCol = context.isHorizontal();
    Region criteriaRange = context.getCriteriaRegion();
    Cell max = context.getFirstCriterion();
    Cell min = context.getSecondCriterion();
    if (context.hasInlineCriteria())
    {
      if (context.isValueList())
      {
        Cell[] eq = context.getValues();
        // Slot 0 holds the value's criterion and slot 1 is cleared; each value has its own grid
        // row, so a data row passes when any one value matches.
        ensureSize(context, eq.length, 2);
          rowCount = eq.length;
          for (int aa = 0; aa < eq.length; aa++)
          {
            CriteriaMatcher ct = this.cells[aa][0];
            ct.clear();
            this.cells[aa][1].clear();
            ct.applyCriteria(criteriaRange.sheet,
              eq[aa], (short)context.getCompareMode(), true);
          }
      }
      else if (context.isConditionList())
      {
        Cell[] eq = context.getValues();
        ensureSize(context, eq.length, 2);
        rowCount = eq.length;
        Cell runFilter = new Cell();
        for (int aa = 0; aa < eq.length; aa++)
        {
          CriteriaMatcher ct = this.cells[aa][0];
          ct.clear();
          ct.applyCriteria(criteriaRange.sheet,
            eq[aa], (short)context.getCompareMode(), true);
          // Same layout as the value list, with the context's condition added to each criterion.
          ct.setCondition(context.getCondition());
          this.cells[aa][1].clear();
        }
      }
      else
      {
        int minAdded;
        int appendLength;
        // rows (minAdded) and columns (appendLength) needed for the two criteria
        if (rightCol)
        {
          minAdded = 1;
          appendLength = (isBlank(min)) ? 1 : 2;
          appendLength++;
        }
        else
        {
          appendLength = 1;
          minAdded = (isBlank(min)) ? 1 : 2;
          appendLength++;
        }
        ensureSize(context, minAdded, appendLength);

        rowCount = minAdded;

        // Runs over every allocated row, not only rowCount, so the end slot is cleared in rows
        // left from earlier runs as well.
        for (int i2 = 0; i2 < cells.length; i2++)
        {
          cells[i2][appendLength - 1].clear();
        }
        CriteriaMatcher count = this.cells[0][0];
        count.clear();
        // A blank first criterion leaves slot [0][0] cleared with no criterion applied.
        if (!isBlank(max))
        {
          count.applyCriteria(criteriaRange.sheet, max, (short)context.getCompareMode(), true);
        }
        if (!isBlank(min))
        {
          CriteriaMatcher m2 = (rightCol) ? this.cells[0][1] : this.cells[1][0];
          m2.clear();
          m2.applyCriteria(criteriaRange.sheet, min, (short)context.getCompareMode(), true);
        }
      }
    }
    else // criteria taken from a criteria range with a header row
    {

 // Each row below the criteria header is one alternative, and each non-null cell in it fills the
 // next free slot.
 Region source = context.getDataRegion();
 Range n1 = criteriaRange.rangeAt(0);
    Range dn2 = source.rangeAt(0);

    Sheet2 ctFrom = criteriaRange.sheet;
    Sheet2 destCt = source.sheet;

    int startRow1 = n1.getTop2();
    int endRow1 = n1.getBottom();
    int startCol1 = n1.getLeft();
    int endCol1 = n1.getRight();
    //column width
    int w1 = endCol1 + 1 - startCol1;

    int startRow2 = dn2.getTop2();
    int startCol2 = dn2.getLeft();


    // One slot more than the range's width keeps room after the last criterion even in a full row;
    // e.g. rows 4 to 6 in columns C to D give 2 rows of 3 slots.
    ensureSize(context, endRow1 - startRow1, w1 + 1);

    for (int row1 = startRow1 + 1; row1 <= endRow1; row1++)
    //for each row
    {
      // j advances only when a slot is filled or marked no-match, so skipped cells leave no gaps.
      int j = 0;
      for (int col1 = startCol1; col1 <= endCol1; col1++)
      {
        com.mirafen.biff.Cell val = ctFrom.getCell(row1, col1);
        if (val != null)
        {
          CriteriaMatcher dist = this.cells[row1 - (startRow1 + 1)][j];
          //try and find a matching destination column
          int destCol = -1;
          boolean doApply = false;
          com.mirafen.biff.Cell destCell = ctFrom.getCell(startRow1, col1);
          if (!context.isDeferred())
          {
            // A text header must name a data column; with a non-text header the criteria column
            // number serves as the data column.
            if (destCell != null && destCell.isText())
            {
              destCol = FilterCursor.findColumn(destCell.text, destCt, dn2);
              if (destCol == -1)
              {
                // An unknown header is tolerated only when the data region accepts the context's
                // target; the slot then gets a criterion built from a null cell on the criteria
                // column.
                if ((source.accepts(context.getTarget())))
                {
                  dist.applyCriteriaSimple(ctFrom, (com.mirafen.biff.Cell)null, (short)col1);
                  ++j;
                  continue;
                }
                else
                {
                  throw new ArrayException(ArrayException.COLUMN_NOT_FOUND);
                }
              }
            }
            else
            {
              destCol = col1;
            }
            doApply = true;
          }
          else if (destCell != null && destCell.isText() &&
            (destCol = FilterCursor.findColumn(destCell.text, destCt, dn2)) != -1)
          {
            // Deferred with a found column: a formula is parsed only when the data sheet is in
            // formula mode; a constant falls to the simple criterion below.
            if (val.isFormula() && destCt.formulaMode)
            {
              doApply = true;
            }
          }
          else
          {
            // Deferred with no usable header, destCol is -1: constants never become criteria;
            // without formula mode, text, zero numbers or booleans and errors mark the slot
            // no-match and other constants are skipped without using a slot.
            if (!val.isFormula())
            {
              if (!destCt.formulaMode &&
                (val.isText() ||
                ((val.isNumber() || val.isBoolean()) &&
                val.number == 0.0d) ||
                val.isError()))
              {
                dist.clear();
                dist.setNoMatch();
                ++j;
              }
              continue;
            }
            doApply = true;
          }

          if (doApply && val.isFormula())
          {
            dist.clear();
            // The criterion's formula text is rendered from the criteria sheet and parsed again by
            // the data workbook's engine at the first data row and the data range's left column.
            CellFlags lp = destCt.workbook.getSettings().withFlags(536870912);
            StringSink text = ctFrom.getFormulaText(val,
              row1, col1, lp);
            dist.setReference(destCt.workbook.getCalcEngine().parseFormula(text,
              destCt.workbook, destCt, startRow2 + 1, startCol2, 12288, null, lp), (short)destCol );
            ++j;

          }
          else if (val.isText() || val.isNumber() || val.isBoolean() || val.isError())
          {
            dist.applyCriteriaSimple(ctFrom, val, (short)destCol );
            ++j;
          }
        }
      }
      // Clears the slot after the last filled one; the extra slot from ensureSize keeps j inside
      // the row.
      cells[row1 - (startRow1 + 1)][j].clear();
    }

    // Counts every criteria row, including rows whose cells were all null.
    rowCount = endRow1 - startRow1;
    }
  }
}
