package com.mirafen.collation;

/**
 * A rows x columns block of Cells: the value of an array formula, an array constant or the
 * working storage of an array function.
 *
 * The cells are held line by line in cells[row][column] (data and values name the same array).
 * Every slot up to the capacity holds a Cell object, so callers write results straight into
 * getCell(row, column). Resizing changes the logical size only: storage grows when needed and is
 * kept when the block gets smaller, so lines and cells handed out stay valid.
 */
public class ArrayBlock {

	private static final Cell[][] NO_CELLS = new Cell[0][];

	public Cell[][] cells;
	public Cell[][] data;
	public Cell[][] values;

	private int rows;
	private int cols;

	public ArrayBlock() {
		store(NO_CELLS);
	}

	public ArrayBlock(int rows, int cols) {
		this();
		resize(rows, cols);
	}

	private void store(Cell[][] lines) {
		cells = data = values = lines;
	}

	// ---- size

	/**
	 * Sets the size to rows x cols, growing the storage when it is too small. New slots hold
	 * fresh empty Cells; cells beyond the new size keep their contents.
	 */
	public void resize(int rows, int cols) {
		if (rows < 0)
			rows = 0;
		if (cols < 0)
			cols = 0;
		Cell[][] lines = cells;
		if (rows > lines.length) {
			Cell[][] grown = new Cell[rows][];
			System.arraycopy(lines, 0, grown, 0, lines.length);
			lines = grown;
		}
		for (int r = 0; r < rows; r++) {
			Cell[] line = lines[r];
			int length = line != null ? line.length : 0;
			if (cols > length) {
				Cell[] grown = new Cell[cols];
				if (length > 0)
					System.arraycopy(line, 0, grown, 0, length);
				for (int c = length; c < cols; c++)
					grown[c] = new Cell();
				lines[r] = grown;
			}
		}
		store(lines);
		this.rows = rows;
		this.cols = cols;
	}

	public final void setSize(int rows, int cols) {
		resize(rows, cols);
	}

	public final void setLength(int rows, int cols) {
		resize(rows, cols);
	}

	/**
	 * Grows the block to at least rows x cols. When memory runs out the block keeps its size;
	 * callers read the size back to see whether it grew.
	 */
	public void ensureSize(int rows, int cols) {
		if (rows > this.rows || cols > this.cols) {
			try {
				resize(Math.max(rows, this.rows), Math.max(cols, this.cols));
			}
			catch (OutOfMemoryError e) {
				// the block keeps its size
			}
		}
	}

	public final void ensureCapacity(int rows, int cols) {
		ensureSize(rows, cols);
	}

	/**
	 * Empties the block; the storage is kept for reuse.
	 */
	public void clear() {
		rows = 0;
		cols = 0;
	}

	/**
	 * Empties the block and drops its storage.
	 */
	public void release() {
		store(NO_CELLS);
		rows = 0;
		cols = 0;
	}

	// ---- dimensions, under the names callers use

	public final int getRowCount() {
		return rows;
	}

	public final int rowCount() {
		return rows;
	}

	public final int rows() {
		return rows;
	}

	public final int getRows() {
		return rows;
	}

	public final int getColumnCount() {
		return cols;
	}

	public final int columnCount() {
		return cols;
	}

	public final int cols() {
		return cols;
	}

	public final int columns() {
		return cols;
	}

	public final int colCount() {
		return cols;
	}

	public final int getColCount() {
		return cols;
	}

	public final int getCols() {
		return cols;
	}

	public final int getColumns() {
		return cols;
	}

	/**
	 * The number of cells: rows x columns.
	 */
	public final int size() {
		return rows * cols;
	}

	/**
	 * More than one cell.
	 */
	public final boolean isMatrix() {
		return rows * cols > 1;
	}

	/**
	 * The number of cells line index has room for (its capacity), 0 for a line not allocated.
	 */
	public final int getRowLength(int index) {
		return index < cells.length && cells[index] != null ? cells[index].length : 0;
	}

	public final int rowCapacity(int index) {
		return getRowLength(index);
	}

	public final int lengthAt(int index) {
		return getRowLength(index);
	}

	public final int getSize(int index) {
		return getRowLength(index);
	}

	// ---- cells

	public final Cell getCell(int row, int col) {
		return cells[row][col];
	}

	public final Cell get(int row, int col) {
		return cells[row][col];
	}

	public final Cell cell(int row, int col) {
		return cells[row][col];
	}

	public final Cell cellAt(int row, int col) {
		return cells[row][col];
	}

	public final Cell getItem(int row, int col) {
		return cells[row][col];
	}

	/**
	 * Line index of the block (cells[index]), as long as its capacity.
	 */
	public final Cell[] getRow(int index) {
		return cells[index];
	}

	public final Cell[] row(int index) {
		return cells[index];
	}

	public final Cell[] rowAt(int index) {
		return cells[index];
	}

	public final Cell[] rowCells(int index) {
		return cells[index];
	}

	public final Cell[] slice(int index) {
		return cells[index];
	}

	/**
	 * Line index of the block (cells[index]); the functions that lay their working columns out
	 * along the first index read them with this.
	 */
	public final Cell[] column(int index) {
		return cells[index];
	}

	// ---- copying

	/**
	 * Makes this block the same size as source with the same cell values. The cells of this
	 * block stay its own.
	 */
	public void copyFrom(ArrayBlock source) {
		if (source == this)
			return;
		resize(source.rows, source.cols);
		for (int r = 0; r < rows; r++) {
			Cell[] to = cells[r];
			Cell[] from = source.cells[r];
			for (int c = 0; c < cols; c++)
				to[c].copyFrom(from[c]);
		}
	}

	public final void assign(ArrayBlock source) {
		copyFrom(source);
	}

	/** Takes the values of source into this block (a collected array into its result slot). */
	public final void copyInto(ArrayBlock source) {
		copyFrom(source);
	}

	/**
	 * Same size and equal cell values.
	 */
	public boolean sameAs(ArrayBlock other) {
		if (other == this)
			return true;
		if (other == null || other.rows != rows || other.cols != cols)
			return false;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				if (!cells[r][c].equals(other.cells[r][c]))
					return false;
		return true;
	}
}
