package com.mirafen.biff;

/**
 * The block of cells a formula cell stands for when the sheet copies or moves it: its formula
 * and the bounds of the block (the cell's own position for a formula of one cell). Copying the
 * view copies the formula for the destination; setBounds gives an array formula its new block.
 */
final class CellView
{
	final Formula formula;
	private int top;
	private int left;
	private int bottom;
	private int right;

	CellView(Formula formula, int top, int left, int bottom, int right)
	{
		this.formula = formula;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/** the view of a cell: its formula over the cell's position */
	static CellView of(Cell cell)
	{
		return new CellView(cell.getFormula(), cell.getRow(), cell.getCol(), cell.getRow(), cell.getCol());
	}

	boolean isSingle()
	{
		return top == bottom && left == right;
	}

	int getTop()
	{
		return top;
	}

	int getLeft()
	{
		return left;
	}

	int getBottom()
	{
		return bottom;
	}

	int getRight()
	{
		return right;
	}

	/** the view with its formula copied for the destination of a copy */
	CellView copyFor(CopyContext copy)
	{
		return new CellView(formula == null ? null : formula.copyFor(copy), top, left, bottom, right);
	}

	/** moves the view to the block; a formula over several cells becomes the array of the block */
	void setBounds(SheetEvents events, int top, int left, int bottom, int right)
	{
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		if (formula != null && !isSingle())
			formula.setArrayRange(events, top, left, bottom, right);
	}
}
