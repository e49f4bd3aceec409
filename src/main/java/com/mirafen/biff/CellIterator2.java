package com.mirafen.biff;

/**
 * Walks the formula cells of every workbook the host (biff.Sheet) holds, book by book, sheet by
 * sheet, row by row. Between walks the formula engine can also point it at one book and sheet
 * (setBook/setSheet) while it remaps formulas that are not in cells (conditional formats, names);
 * book() and sheetIndex() then tell that place, and clear() forgets it.
 */
public class CellIterator2
{
    private final Sheet books;

    private int bookIndex;
    private Workbook book;
    private int sheetIndex;
    private Sheet2 sheet;
    private int row;
    private int col;
    private Cell cell;
    private boolean formulasOnly = true;

    public CellIterator2(Sheet books)
    {
        this.books = books;
        clear();
    }

    /**
     * Moves to the first formula cell; false when there is none.
     */
    public boolean first()
    {
        bookIndex = 0;
        book = null;
        sheetIndex = 0;
        sheet = null;
        row = 0;
        col = -1;
        cell = null;
        return next();
    }

    /**
     * Starts again; with all set the walk also stops at cells without formulas.
     */
    public boolean reset(boolean all)
    {
        formulasOnly = !all;
        return first();
    }

    /**
     * Moves to the next formula cell; false when the walk is done.
     */
    public boolean next()
    {
        while (true)
        {
            if (book == null)
            {
                if (bookIndex >= books.count())
                {
                    clear();
                    return false;
                }
                book = books.getBook(bookIndex);
                sheetIndex = 0;
                sheet = null;
            }
            if (sheet == null)
            {
                if (sheetIndex >= book.sheetCount())
                {
                    book = null;
                    bookIndex++;
                    continue;
                }
                sheet = book.getSheetForce(sheetIndex);
                row = 0;
                col = -1;
                if (sheet == null)
                {
                    sheetIndex++;
                    continue;
                }
            }
            CellRow cells = row < sheet.getRowStoreCount() ? sheet.getRowAt(row) : null;
            if (row >= sheet.getRowStoreCount())
            {
                sheet = null;
                sheetIndex++;
                continue;
            }
            if (cells != null && cells.cells != null)
            {
                int count = Math.min(cells.count(), cells.cells.length);
                while (++col < count)
                {
                    Cell candidate = cells.cells[col];
                    if (candidate != null && (!formulasOnly || candidate.isFormula()))
                    {
                        cell = candidate;
                        return true;
                    }
                }
            }
            row++;
            col = -1;
        }
    }

    public boolean advance()
    {
        return next();
    }

    public Cell current()
    {
        return cell;
    }

    /**
     * The current cell as the holder of a formula, or null when it holds none.
     */
    public CellSource currentSource()
    {
        return cell instanceof CellSource ? (CellSource) cell : null;
    }

    public Workbook book()
    {
        return book;
    }

    public int sheetIndex()
    {
        return sheet != null ? sheet.getSheetIndex() : sheetIndex;
    }

    public Sheet2 grid()
    {
        return sheet;
    }

    public int row()
    {
        return row;
    }

    public int col()
    {
        return col;
    }

    public void setBook(Workbook book)
    {
        this.book = book;
        this.bookIndex = -1;
    }

    public void setSheet(Sheet2 sheet)
    {
        this.sheet = sheet;
        this.sheetIndex = sheet == null ? -1 : sheet.getSheetIndex();
        this.row = 0;
        this.col = 0;
        this.cell = null;
    }

    /**
     * Ends work at a place set with setBook/setSheet: nothing is buffered, so nothing is left to
     * write back.
     */
    public void flush()
    {
        cell = null;
    }

    /**
     * Forgets the place.
     */
    public void clear()
    {
        book = null;
        sheet = null;
        cell = null;
        bookIndex = 0;
        sheetIndex = -1;
        row = 0;
        col = -1;
    }
}
