package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.StringSink;
import com.mirafen.formula.FormulaCell;

/**
 * One range of a form control's state (SelectionState): the range its items come from or the
 * cell it is linked to, held as a reference formula and resolved to rows and columns of the
 * control's sheet. The cells are read and written where they are when the call is made.
 */
public class SelectionItem implements CellSource
{
	private final CellEditor model;
	private CellRef reference;
	private final Range range = new Range();
	private boolean resolved;

	public SelectionItem(CellEditor model)
	{
		this.model = model;
	}

	/** the reference formula, or null */
	public CellRef getValue()
	{
		return reference;
	}

	/**
	 * Takes a reference; update resolves it.
	 */
	public void setRange(CellRef reference)
	{
		this.reference = reference;
		resolved = false;
	}

	/**
	 * Resolves the reference to its rows and columns.
	 */
	public void update()
	{
		resolved = reference != null && reference.toRange(range);
	}

	/**
	 * Resolves the reference again (after rows or columns moved).
	 */
	public void refresh()
	{
		update();
	}

	/** true while the reference names a range */
	public boolean isDefined()
	{
		return reference != null && resolved;
	}

	/** drops the reference */
	public void clear()
	{
		reference = null;
		resolved = false;
	}

	public void copy(SelectionItem source, CopyInfo info)
	{
		CellRef ref = source.reference;
		reference = ref != null && info instanceof CopyContext ? ref.copyFor((CopyContext) info) : ref;
		resolved = source.resolved;
		range.setBounds2(source.range.getTop2(), source.range.getLeft(), source.range.getBottom(),
				source.range.getRight());
	}

	/** the first row of the range */
	public int getRow()
	{
		return range.getTop2();
	}

	/** the first column of the range */
	public int getCol()
	{
		return range.getLeft();
	}

	/** the number of cells of the range */
	public int getCellCount()
	{
		if (!isDefined())
			return 0;
		return (range.getBottom() - range.getTop2() + 1) * (range.getRight() - range.getLeft() + 1);
	}

	/**
	 * The value of a cell of the range (0-based, row by row), or null past the end.
	 */
	public com.mirafen.collation.Cell getCell(int index)
	{
		if (index < 0 || index >= getCellCount())
			return null;
		int cols = range.getRight() - range.getLeft() + 1;
		Cell cell = getSheet().getCell(range.getTop2() + index / cols, range.getLeft() + index % cols);
		return cell != null ? Sheet2.valueOf(cell) : new com.mirafen.collation.Cell();
	}

	/**
	 * Writes a number into the first cell of the range.
	 */
	public void setValue(double value) throws CellException
	{
		if (isDefined())
			getSheet().setNumber(range.getTop2(), range.getLeft(), value);
	}

	/**
	 * Enters a text into the cell at the offset from the first cell of the range, as it would be
	 * typed there (a number, a formula or text; a validation rule checks it).
	 */
	public void writeResult(int row, int col, StringSink text) throws CellException
	{
		if (isDefined())
			getSheet().evaluateCell(null, getSheet().getWorkbook().getFormatOptions(), range.getTop2() + row,
					range.getLeft() + col, text);
	}

	/** the reference, for the recalc engine */
	public SourceTarget getTarget()
	{
		return (SourceTarget) reference;
	}

	/** puts back a reference the recalc engine saved */
	public void setTarget(FormulaCell formula)
	{
		reference = formula;
		update();
	}

	private Sheet2 getSheet()
	{
		return model.getSheet();
	}
}
