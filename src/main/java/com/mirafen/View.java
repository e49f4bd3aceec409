package com.mirafen;

import com.mirafen.biff.Cell;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.EditHost;
import com.mirafen.biff.Grid;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.RefResult;
import com.mirafen.biff.SelectionList;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetView;
import com.mirafen.biff.Workbook;
import com.mirafen.biff.region.MergedRegion;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.StringParser;
import com.mirafen.cursors.DefaultViewBase;
import com.mirafen.grid.AbstractSheetView;
import com.mirafen.grid.SheetTabs;
import com.mirafen.textlayout.Borders;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.RichText;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * The spreadsheet component: a program makes one with new View(), puts it in a window and works
 * with the workbook it shows through it. The View shows the active sheet of its workbook with
 * sheet tabs, scroll bars and headings; the user selects, types, scrolls and switches sheets in
 * it, and the program reads and changes cells, sizes, names, formats and view settings with its
 * methods. The dialogs of com.mirafen.dialog each work on a View.
 *
 * Rows and columns are zero based. Column widths are in 1/256 of the width of a character of the
 * default font (getColWidthUnits() 0) or in twips (1); row heights are in twips (1/20 point).
 *
 * Inside, the View is the AWT container of a sheet component (cursors.DefaultViewBase) whose
 * view is the tab frame (grid.SheetTabs) around the sheet window (biff.Grid) and whose controller
 * is the sheet window's EditHost; the component gets the View's input and paints in it.
 */
public class View extends JComponent implements com.mirafen.ui.EditorComponent
{
    // ------------------------------------------------------------------ the parts ClipboardData uses

    /** the sheet the View shows, with its copy and paste operations */
    public ViewDocument document;

    /** the selection: cell ranges and drawing objects */
    public ViewSelection currentSelection;

    /** the state of the text edit of a cell */
    public final Editing editing;

    /** what a copy into this View left behind */
    public final CopyBuffer copyBuffer;

    /** the context copies of drawing objects go through */
    public final CopyContext copyContext = new CopyContext();

    /** the document whose cells were cut and not pasted yet, null for none */
    public static ViewDocument m_cutSheet;

    // ------------------------------------------------------------------ the component

    private final DefaultViewBase base;

    private Workbook workbook;

    private Grid grid;

    private SheetTabs frame;

    private final TabModel tabs = new TabModel();

    private final ArrayList<SelectionChangedListener> selectionListeners = new ArrayList<SelectionChangedListener>();

    /** what the selection was when listeners were last told: sheet, ranges, active cell */
    private int[] selectionState = new int[0];

    private short colWidthUnits;

    private short showTabs = 1;

    private short showHScrollBar = 1;

    private short showVScrollBar = 1;

    private short showSelections = 1;

    private boolean showEditBar;

    /** the formula bar while it is shown */
    private com.mirafen.biff.EditorCommentPanel editBar;

    private boolean allowTabs = true;

    private boolean allowArrows = true;

    private boolean allowDelete = true;

    private boolean allowInCellEditing = true;

    private boolean allowSelections = true;

    private int headerWidth = -1;

    private int headerHeight = -1;

    private boolean rowHeaderSelected;

    private boolean colHeaderSelected;

    private boolean topLeftHeaderSelected;

    private boolean defaultRowHeightAutomatic = true;

    /**
     * A View with a new workbook of one empty sheet.
     */
    public View()
    {
        setLayout(null);
        setFocusable(true);
        setOpaque(true);
        setPreferredSize(new Dimension(480, 320));
        base = new DefaultViewBase();
        base.setContainer(this);
        editing = new Editing();
        copyBuffer = new CopyBuffer();
        Workbook book = new Workbook();
        book.initialize();
        attach(book);

        SelectionWatcher watcher = new SelectionWatcher();
        addKeyListener(watcher);
        addMouseListener(watcher);
    }

    /**
     * Shows workbook in the View: the sheet window and its frame are made for it, and the
     * component is put together with them.
     */
    private void attach(Workbook book)
    {
        if (editBar != null)
        {
            editBar.destroy();
            editBar = null;
        }
        if (grid != null)
        {
            grid.destroy();
        }
        ColorPalette shown = frame != null ? frame.getPalette() : null;
        workbook = book;
        base.setSource(book.getCollation());
        grid = new Grid(base, book);
        frame = new SheetTabs(grid.editHost(), base, grid);
        frame.setModel(tabs);
        // the component's colors are the workbook's palette (its document colors and, once the
        // component is painted, the interface colors it fills in)
        frame.setColorPalette(book.getPalette());
        // the component fills its interface colors (all but the document colors 8-63) into the first
        // palette it shows only: a workbook shown later takes them from the one shown before
        for (int i = 0; shown != null && i < ColorPalette.getSize(); i++)
        {
            if (i < ColorPalette.FIRST_DOCUMENT || i > ColorPalette.LAST_DOCUMENT)
            {
                book.getPalette().setColor(i, shown.getColorValue(i));
            }
        }
        base.attachLayout(frame, grid.editHost());
        grid.setScrollBars((Adjustable) frame.getHorizontalScrollBar(), (Adjustable) frame.getVerticalScrollBar());
        grid.setSelectionShown(showSelections != 0);
        grid.headingWidth = headerWidth;
        grid.headingHeight = headerHeight;
        grid.viewModel().setInCellEditing(allowInCellEditing);
        grid.viewModel().setSelectable(allowSelections);
        if (showEditBar)
        {
            setShowEditBar(true);
        }
        currentSelection = new ViewSelection(this);
        document = new ViewDocument(this);
        selectionState = new int[0];
        revalidate();
        repaint();
    }

    // ------------------------------------------------------------------ the workbook

    /** the workbook the View shows */
    public Workbook getWorkbook()
    {
        return workbook;
    }

    /**
     * Reads a workbook file (a BIFF8 workbook, or text) and shows it instead of the current one.
     */
    public void read(String path) throws java.io.IOException, CellException
    {
        Workbook book = new Workbook();
        book.load(path);
        attach(book);
        fireSelectionChanged();
    }

    /** the sheet window of the View */
    Grid getGrid()
    {
        return grid;
    }

    EditHost editHost()
    {
        return grid.editHost();
    }

    /** the active sheet */
    Sheet2 activeSheet()
    {
        return grid.activeSheet();
    }

    SelectionList selection()
    {
        return grid.selection();
    }

    // ------------------------------------------------------------------ cells

    /**
     * Enters text into a cell as the user would type it: a number, a formula (starting with =) or
     * text.
     */
    public void setEntry(int row, int col, String entry) throws CellException
    {
        getLock();
        try
        {
            activeSheet().evaluateCell(grid, workbook.getFormatOptions(), row, col,
                new com.mirafen.collation.StringSink(entry));
        }
        finally
        {
            releaseLock();
        }
        grid.repaintAll();
    }

    /** the text a cell shows (its value formatted), "" for an empty cell */
    public String getText(int row, int col) throws CellException
    {
        getLock();
        try
        {
            com.mirafen.collation.TextBuffer text = new com.mirafen.collation.TextBuffer();
            activeSheet().getCellDisplay(row, col, true, text);
            return text.toString();
        }
        finally
        {
            releaseLock();
        }
    }

    /** the text a cell is edited with (the formula of a formula cell), "" for an empty cell */
    public String getEntry(int row, int col) throws CellException
    {
        getLock();
        try
        {
            return activeSheet().getFormulaText(row, col);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Copies the cells sr1..sr2, sc1..sc2 of the active sheet of src to r1..r2, c1..c2 of the
     * active sheet; what says which parts (1 formulas and values, 2 values, 4 formats, 7 all).
     */
    public void copyRange(int r1, int c1, int r2, int c2, View src, int sr1, int sc1, int sr2, int sc2, short what)
        throws CellException
    {
        getLock();
        try
        {
            Sheet2 target = activeSheet();
            Sheet2 source = src.activeSheet();
            target.copyRange(r1, c1, r2, c2, source, sr1, sc1, sr2, sc2, false, what, false, false);
        }
        finally
        {
            releaseLock();
        }
        checkRecalc();
        grid.repaintAll();
    }

    /**
     * Clears the cells r1..r2, c1..c2 of the active sheet; what says which parts, as in copyRange.
     */
    public void clearRange(int r1, int c1, int r2, int c2, short what) throws CellException
    {
        getLock();
        try
        {
            activeSheet().applyBlock(r1, c1, r2, c2, false, (short) 0, what, true);
        }
        finally
        {
            releaseLock();
        }
        checkRecalc();
        grid.repaintAll();
    }

    /**
     * Clears the selected cells: 1 their contents, 2 everything, 3 their formats.
     */
    public void editClear(short what) throws CellException
    {
        getLock();
        try
        {
            editHost().tryCommit(true, false);
            // one undo step, as the Delete key's clear
            com.mirafen.biff.SheetUndoEdit undoEdit = editHost().isUndoEnabled()
                ? com.mirafen.biff.SheetUndoEdit.begin(grid, "Clear Range") : null;
            // the clear command's bits: 1 formats, 2 contents (6 as the Delete key gives), 7 all
            editHost().applyCellCommand(what == 1 ? (short) 6 : what == 2 ? (short) 7 : what == 3 ? (short) 1 : what,
                (short) 0);
            editHost().commitEdit(undoEdit);
        }
        finally
        {
            releaseLock();
        }
        checkRecalc();
        grid.repaintAll();
    }

    /**
     * Inserts cells at the selection: 1 shifting cells right, 2 shifting cells down, 3 whole rows,
     * 4 whole columns.
     */
    public void editInsert(short how) throws CellException
    {
        shiftSelection(how, true);
    }

    /**
     * Deletes the selected cells: 1 shifting cells left, 2 shifting cells up, 3 whole rows, 4
     * whole columns.
     */
    public void editDelete(short how) throws CellException
    {
        shiftSelection(how, false);
    }

    /**
     * Moves the cells beside each selected range: how 1 the cells right of it, 2 those below it,
     * 3 the rows below it, 4 the columns right of it; they move away from the range (insert) or
     * into it (delete).
     */
    private void shiftSelection(short how, boolean insert) throws CellException
    {
        if (how < 1 || how > 4)
        {
            throw new CellException(this, (short) 14);
        }
        getLock();
        try
        {
            editHost().tryCommit(true, false);
            Sheet2 sheet = activeSheet();
            SelectionList sel = selection();
            int maxRow = grid.viewModel().getRowLimit();
            int maxCol = grid.viewModel().getColumnLimit();
            for (int i = sel.count() - 1; i >= 0; i--)
            {
                RangeBase r = sel.range(i);
                boolean vertical = how == 2 || how == 3;
                int rows = r.lastRow() - r.firstRow() + 1;
                int cols = r.lastCol() - r.firstCol() + 1;
                // the block that moves: from the range on (insert) or after it (delete), to the end
                int top = how == 4 ? 0 : vertical && !insert ? r.lastRow() + 1 : r.firstRow();
                int left = how == 3 ? 0 : !vertical && !insert ? r.lastCol() + 1 : r.firstCol();
                int bottom = vertical ? (insert ? maxRow - rows : maxRow) : how == 4 ? maxRow : r.lastRow();
                int right = !vertical ? (insert ? maxCol - cols : maxCol) : how == 3 ? maxCol : r.lastCol();
                int rowShift = vertical ? (insert ? rows : -rows) : 0;
                int colShift = vertical ? 0 : (insert ? cols : -cols);
                sheet.shiftRange(top, left, bottom, right, rowShift, colShift, insert, !insert, true, false, 0);
            }
        }
        finally
        {
            releaseLock();
        }
        checkRecalc();
        grid.repaintAll();
    }

    /**
     * Pastes the clipboard with only the parts the bits say: 1 formulas, 2 values, 4 formats.
     */
    public void editPasteSpecial(short what) throws CellException
    {
        ClipboardData.editPaste(what, this);
        grid.repaintAll();
        fireSelectionChanged();
    }

    /**
     * Undoes the newest edit recorded by the View's window; false when there is none.
     */
    public boolean undo() throws CellException
    {
        return undoOrRedo(true);
    }

    /**
     * Does the newest undone edit again; false when there is none.
     */
    public boolean redo() throws CellException
    {
        return undoOrRedo(false);
    }

    private boolean undoOrRedo(boolean undo) throws CellException
    {
        boolean done;
        getLock();
        try
        {
            editHost().tryCommit(true, false);
            done = undo ? editHost().undo() : editHost().redo();
        }
        finally
        {
            releaseLock();
        }
        checkRecalc();
        grid.repaintAll();
        fireSelectionChanged();
        return done;
    }

    // ------------------------------------------------------------------ the selection

    /**
     * The selection as text, e.g. "B2:C5" (ranges separated by the list separator).
     */
    public String getSelection()
    {
        SelectionList sel = selection();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sel.count(); i++)
        {
            RangeBase r = sel.range(i);
            if (i > 0)
            {
                text.append(',');
            }
            text.append(formatRCNr(r.firstRow(), r.firstCol(), false));
            if (r.lastRow() != r.firstRow() || r.lastCol() != r.firstCol())
            {
                text.append(':').append(formatRCNr(r.lastRow(), r.lastCol(), false));
            }
        }
        return text.toString();
    }

    /** the i-th selected range */
    public RangeRef getSelection(int i)
    {
        RangeBase r = selection().range(i);
        return new RangeRef(r.firstRow(), r.firstCol(), r.lastRow(), r.lastCol(), activeSheet());
    }

    public int getSelectionCount()
    {
        return selection().count();
    }

    /**
     * Selects the cells a reference names ("B2", "A1:C3", a defined name, "Sheet2!A1"); a
     * reference to another sheet makes it the active sheet.
     */
    public void setSelection(String reference) throws CellException
    {
        getLock();
        try
        {
            editHost().tryCommit(true, false);
            // a defined name selects the cells it refers to
            String named = getDefinedName(reference);
            if (named != null)
            {
                reference = named;
            }
            RefResult target = workbook.evaluateRef(reference, activeSheet().index(), selection().activeRow(),
                selection().activeCol(), null);
            if (target.target != activeSheet())
            {
                grid.setActiveSheet(target.target);
            }
            setSelection(target.row1, target.col1, target.row2, target.col2);
        }
        finally
        {
            releaseLock();
        }
    }

    /** selects rows r1..r2, columns c1..c2 with r1, c1 the active cell */
    public void setSelection(int r1, int c1, int r2, int c2)
    {
        getLock();
        try
        {
            grid.select(r1, c1, r2, c2, r1, c1, r1, c1, false);
        }
        finally
        {
            releaseLock();
        }
        fireSelectionChanged();
    }

    public int getSelStartRow()
    {
        return selection().count() > 0 ? selection().range(0).firstRow() : selection().activeRow();
    }

    public int getSelStartCol()
    {
        return selection().count() > 0 ? selection().range(0).firstCol() : selection().activeCol();
    }

    public int getSelEndRow()
    {
        return selection().count() > 0 ? selection().range(0).lastRow() : selection().activeRow();
    }

    public int getSelEndCol()
    {
        return selection().count() > 0 ? selection().range(0).lastCol() : selection().activeCol();
    }

    /** scrolls the active cell into view */
    public void showActiveCell()
    {
        getLock();
        try
        {
            grid.scrollToSelection();
        }
        finally
        {
            releaseLock();
        }
    }

    /** the selected drawing object i (0 the first), null when there is none */
    public GRObject getSelectedObject(int i)
    {
        GRObject object = currentSelection.firstObject();
        for (int k = 0; k < i && object != null; k++)
        {
            object = currentSelection.nextObject();
        }
        return object;
    }

    public boolean isRowHeaderSelected()
    {
        return rowHeaderSelected;
    }

    /** selects the whole rows of the selection (as a click on their headings does) */
    public void setRowHeaderSelected(boolean selected)
    {
        rowHeaderSelected = selected;
        if (selected)
        {
            setSelection(getSelStartRow(), 0, getSelEndRow(), grid.viewModel().getColumnLimit());
        }
    }

    public boolean isColHeaderSelected()
    {
        return colHeaderSelected;
    }

    public void setColHeaderSelected(boolean selected)
    {
        colHeaderSelected = selected;
        if (selected)
        {
            setSelection(0, getSelStartCol(), grid.viewModel().getRowLimit(), getSelEndCol());
        }
    }

    public boolean isTopLeftHeaderSelected()
    {
        return topLeftHeaderSelected;
    }

    /** selects the whole sheet (as a click on the corner of the headings does) */
    public void setTopLeftHeaderSelected(boolean selected)
    {
        topLeftHeaderSelected = selected;
        if (selected)
        {
            setSelection(0, 0, grid.viewModel().getRowLimit(), grid.viewModel().getColumnLimit());
        }
    }

    public void addSelectionChangedListener(SelectionChangedListener listener)
    {
        if (!selectionListeners.contains(listener))
        {
            selectionListeners.add(listener);
        }
    }

    public void removeSelectionChangedListener(SelectionChangedListener listener)
    {
        selectionListeners.remove(listener);
    }

    /**
     * Tells the listeners when the sheet, the selected ranges or the active cell differ from what
     * they were last told.
     */
    void fireSelectionChanged()
    {
        int[] state = captureSelection();
        if (Arrays.equals(state, selectionState))
        {
            return;
        }
        selectionState = state;
        SelectionChangedEvent event = new SelectionChangedEvent(this);
        for (SelectionChangedListener listener : new ArrayList<SelectionChangedListener>(selectionListeners))
        {
            listener.selectionChanged(event);
        }
    }

    private int[] captureSelection()
    {
        SelectionList sel = selection();
        int[] state = new int[3 + sel.count() * 4];
        state[0] = activeSheet().index();
        state[1] = sel.activeRow();
        state[2] = sel.activeCol();
        for (int i = 0; i < sel.count(); i++)
        {
            RangeBase r = sel.range(i);
            state[3 + i * 4] = r.firstRow();
            state[4 + i * 4] = r.firstCol();
            state[5 + i * 4] = r.lastRow();
            state[6 + i * 4] = r.lastCol();
        }
        return state;
    }

    /**
     * Checks the selection after each key and mouse button the user gives the View (the
     * component handles the event before this listener sees it).
     */
    private final class SelectionWatcher extends KeyAdapter
        implements java.awt.event.MouseListener
    {
        @Override
        public void keyReleased(KeyEvent event)
        {
            fireSelectionChanged();
        }

        public void mouseReleased(MouseEvent event)
        {
            fireSelectionChanged();
        }

        public void mouseClicked(MouseEvent event)
        {
        }

        public void mousePressed(MouseEvent event)
        {
        }

        public void mouseEntered(MouseEvent event)
        {
        }

        public void mouseExited(MouseEvent event)
        {
        }
    }

    // ------------------------------------------------------------------ sheets

    /** the index of the active sheet */
    public int getSheet()
    {
        return activeSheet().index();
    }

    public void setSheet(int index) throws CellException
    {
        if (index < 0 || index >= workbook.getSheetCount())
        {
            throw new CellException(this, (short) 14);
        }
        getLock();
        try
        {
            grid.setActiveSheet(workbook.getSheet(index));
        }
        finally
        {
            releaseLock();
        }
        fireSelectionChanged();
    }

    public int getNumSheets()
    {
        return workbook.getSheetCount();
    }

    /** makes the workbook have count sheets (sheets are added or removed at the end) */
    public void setNumSheets(int count) throws CellException
    {
        getLock();
        try
        {
            workbook.setSheetCount(count);
        }
        finally
        {
            releaseLock();
        }
        frame.invalidateAll();
        grid.repaintAll();
    }

    public String getSheetName(int index)
    {
        return workbook.getSheet(index).getName();
    }

    public void setSheetName(int index, String name) throws CellException
    {
        getLock();
        try
        {
            grid.renameSheet(index, name);
        }
        finally
        {
            releaseLock();
        }
        frame.invalidateAll();
    }

    // ------------------------------------------------------------------ scrolling

    public int getLeftCol()
    {
        return grid.firstVisibleCol();
    }

    public void setLeftCol(int col)
    {
        grid.scrollToCol(col);
    }

    public int getTopRow()
    {
        return grid.firstVisibleRow();
    }

    public void setTopRow(int row)
    {
        grid.scrollToRow(row);
    }

    // ------------------------------------------------------------------ column widths and row heights

    /** 0: column widths are in 1/256 characters, 1: in twips */
    public short getColWidthUnits()
    {
        return colWidthUnits;
    }

    public void setColWidthUnits(short units)
    {
        colWidthUnits = units;
    }

    /** the width of a column in the units of getColWidthUnits */
    public int getColWidth(int col)
    {
        return toUnits(activeSheet().getColumnSize(col));
    }

    public void setColWidth(int col, int width) throws CellException
    {
        setColWidth(col, col, width, false);
    }

    /**
     * Sets the width of columns c1..c2 (in the units of getColWidthUnits) on every selected sheet;
     * with defColWidth they take the default width instead.
     */
    public void setColWidth(int c1, int c2, int width, boolean defColWidth) throws CellException
    {
        getLock();
        try
        {
            int size = defColWidth ? activeSheet().getColumnDefault() : fromUnits(width);
            // false: the columns take the width as their own (true would make it the default)
            editHost().writer().setColumnWidth(c1, c2, size, false);
        }
        finally
        {
            releaseLock();
        }
        grid.repaintAll();
    }

    public int getDefaultColWidth()
    {
        return toUnits(activeSheet().getColumnDefault());
    }

    public void setDefaultColWidth(int width) throws CellException
    {
        getLock();
        try
        {
            editHost().writer().setDefaultWidth(fromUnits(width));
        }
        finally
        {
            releaseLock();
        }
        grid.repaintAll();
    }

    /**
     * The width of twips in 1/256 of the width of a character of the workbook's default font.
     */
    public int twipsToCharWidth(int twips)
    {
        return (int) Math.round(twips * 256.0 / charWidthTwips());
    }

    /** twips of one character of the default font (the digit 0 at 100% zoom, at least 1) */
    private double charWidthTwips()
    {
        java.awt.Font font = getFont() != null ? getFont() : new java.awt.Font(java.awt.Font.SANS_SERIF,
            java.awt.Font.PLAIN, 10);
        com.mirafen.textlayout.CellFormat defaultFont = workbook.getDefaultStyle().getFont();
        if (defaultFont != null)
        {
            font = new java.awt.Font(defaultFont.getFontName(), java.awt.Font.PLAIN,
                Math.max(1, defaultFont.getFontSize() / 20));
        }
        int pixels = getFontMetrics(font).charWidth('0');
        int dpi = java.awt.GraphicsEnvironment.isHeadless() ? 96 : getToolkit().getScreenResolution();
        return Math.max(1.0, pixels * 1440.0 / dpi);
    }

    private int toUnits(int width)
    {
        return colWidthUnits == 0 ? width : (int) Math.round(width * charWidthTwips() / 256);
    }

    private int fromUnits(int width)
    {
        return colWidthUnits == 0 ? width : twipsToCharWidth(width);
    }

    /** the height of a row in twips */
    public int getRowHeight(int row)
    {
        return activeSheet().getRowSize(row);
    }

    public void setRowHeight(int row, int height) throws CellException
    {
        setRowHeight(row, row, height, false, false);
    }

    /**
     * Sets the height of rows r1..r2 in twips on every selected sheet; with defRowHeight they take
     * the default height, and so do automatic rows (rows that follow their content).
     */
    public void setRowHeight(int r1, int r2, int height, boolean defRowHeight, boolean automatic)
        throws CellException
    {
        getLock();
        try
        {
            int size = defRowHeight || automatic ? activeSheet().getRowDefault() : height;
            // false: the rows take the height as their own (true would make it the default)
            editHost().writer().setRowHeight(r1, r2, size, false, true);
        }
        finally
        {
            releaseLock();
        }
        grid.repaintAll();
    }

    /**
     * True when the row's height follows its content: a row that was given no height of its own
     * keeps the default height.
     */
    public boolean isRowHeightAutomatic(int row)
    {
        return activeSheet().getRowSize(row) == activeSheet().getRowDefault();
    }

    public int getDefaultRowHeight()
    {
        return activeSheet().getRowDefault();
    }

    public void setDefaultRowHeight(int height) throws CellException
    {
        getLock();
        try
        {
            editHost().writer().setDefaultRowHeight(height);
        }
        finally
        {
            releaseLock();
        }
        // a height set is a custom one (setDefaultRowHeightAutomatic sets the flag after it)
        defaultRowHeightAutomatic = false;
        grid.repaintAll();
    }

    public boolean isDefaultRowHeightAutomatic()
    {
        return defaultRowHeightAutomatic;
    }

    /**
     * With automatic the default row height follows the default font: its size and a sixth more
     * for the space between lines (a 10 point font gives 255 twips).
     */
    public void setDefaultRowHeightAutomatic(boolean automatic) throws CellException
    {
        if (automatic)
        {
            com.mirafen.textlayout.CellFormat font = workbook.getDefaultStyle().getFont();
            int size = font != null ? font.getFontSize() : 200;
            setDefaultRowHeight((int) Math.round(size * 1.275));
        }
        defaultRowHeightAutomatic = automatic;
    }

    // ------------------------------------------------------------------ defined names

    public int getDefinedNameCount()
    {
        int count = 0;
        for (int i = 0; i < workbook.getNameTableSize(); i++)
        {
            DefinedName name = workbook.getNameAt(i);
            if (name != null && name.value != null && name.isVisible() && !name.isBuiltin())
            {
                count++;
            }
        }
        return count;
    }

    /** the name of the index-th defined name, from 1 to getDefinedNameCount() */
    public String getDefinedName(int index)
    {
        int count = 0;
        for (int i = 0; i < workbook.getNameTableSize(); i++)
        {
            DefinedName name = workbook.getNameAt(i);
            if (name != null && name.value != null && name.isVisible() && !name.isBuiltin() && ++count == index)
            {
                return name.getName();
            }
        }
        return null;
    }

    /** what a defined name refers to, e.g. "Sheet1!$A$1:$B$2"; null when there is no such name */
    public String getDefinedName(String name) throws CellException
    {
        DefinedName entry = workbook.findName(name);
        // a deleted name keeps its slot with no value
        if (entry == null || entry.value == null)
        {
            return null;
        }
        return entry.getText(workbook, selection().activeRow(), selection().activeCol(),
            workbook.getCollation().context(536870912));
    }

    /** defines name (or redefines it) as refersTo, e.g. "Sheet1!$A$1" or "=A1*2" */
    public void setDefinedName(String name, String refersTo) throws CellException
    {
        getLock();
        try
        {
            workbook.setName(name, refersTo, activeSheet(), selection().activeRow(), selection().activeCol());
        }
        finally
        {
            releaseLock();
        }
    }

    public void deleteDefinedName(String name) throws CellException
    {
        getLock();
        try
        {
            workbook.deleteName(name);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The reference of a cell in A1 style, "$B$3" with absolute.
     */
    public String formatRCNr(int row, int col, boolean absolute)
    {
        return workbook.formatCellRef(row, col, absolute, absolute);
    }

    // ------------------------------------------------------------------ formats

    /**
     * The format of the active cell; no part is marked as used.
     */
    public CellFormat getCellFormat() throws CellException
    {
        getLock();
        try
        {
            Sheet2 sheet = activeSheet();
            int row = selection().activeRow();
            int col = selection().activeCol();
            CellFormat format = CellStyles.read(workbook, sheet.findStyleOverride(sheet.getCell(row, col), row, col, 0));
            com.mirafen.biff.Range merged = sheet.mergeAt(row, col);
            format.setMergeCells(merged != null);
            format.setUsedFormats(0);
            return format;
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Writes the used parts of format onto every cell of the selection.
     */
    public void setCellFormat(CellFormat format) throws CellException
    {
        if (format.isUsed(CellFormat.NUMBER) && format.getNumberFormat() != null)
        {
            NumberFormat check = new NumberFormat();
            if (!check.parse(workbook.getCollation(), new com.mirafen.collation.StringSink(format.getNumberFormat())))
            {
                throw new CellException(this, (short) 25);
            }
        }
        getLock();
        try
        {
            editHost().tryCommit(true, false);
            Sheet2 sheet = activeSheet();
            SelectionList sel = selection();
            for (int i = 0; i < sel.count(); i++)
            {
                RangeBase r = sel.range(i);
                // whole rows or columns are clipped to the used cells
                int lastRow = r.lastRow() < grid.viewModel().getRowLimit() ? r.lastRow()
                    : Math.max(r.firstRow(), sheet.getLastRow());
                int lastCol = r.lastCol() < grid.viewModel().getColumnLimit() ? r.lastCol()
                    : Math.max(r.firstCol(), sheet.getLastColumn());
                for (int row = r.firstRow(); row <= lastRow; row++)
                {
                    for (int col = r.firstCol(); col <= lastCol; col++)
                    {
                        Cell cell = sheet.getCell(row, col);
                        if (cell == null)
                        {
                            cell = sheet.getOrCreateCell(row, col, false, true, false);
                        }
                        cell.style = workbook.internStyle(CellStyles.write(workbook, cell.style, format,
                            row == r.firstRow(), col == r.firstCol(), row == lastRow, col == lastCol));
                    }
                }
                if (format.isUsed(CellFormat.MERGE))
                {
                    if (format.isMergeCells() && (r.lastRow() > r.firstRow() || r.lastCol() > r.firstCol()))
                    {
                        sheet.mergeCells(r.firstRow(), r.firstCol(), r.lastRow(), r.lastCol(), false);
                    }
                    else if (!format.isMergeCells())
                    {
                        for (int k = sheet.getMergedRegionCount() - 1; k >= 0; k--)
                        {
                            MergedRegion merged = sheet.getMergedRegion(k);
                            RangeBase bounds = merged.getBounds();
                            if (bounds.firstRow() >= r.firstRow() && bounds.lastRow() <= r.lastRow()
                                && bounds.firstCol() >= r.firstCol() && bounds.lastCol() <= r.lastCol())
                            {
                                sheet.removeMergedRegion(merged);
                            }
                        }
                    }
                }
            }
            workbook.markModified(false);
        }
        finally
        {
            releaseLock();
        }
        grid.repaintAll();
    }

    // ------------------------------------------------------------------ view settings

    /** the background color of the cells, 0xRRGGBB */
    public int getBackColor()
    {
        return workbook.getPalette().getColorValue(grid.viewModel().getBackgroundColor());
    }

    public void setBackColor(int rgb)
    {
        grid.viewModel().setBackgroundColor(workbook.getPalette().findNearest(rgb));
        grid.repaintAll();
    }

    public boolean isShowGridLines()
    {
        return grid.viewModel().isGridVisible();
    }

    public void setShowGridLines(boolean show)
    {
        grid.viewModel().setGridVisible(show);
        grid.repaintAll();
    }

    public boolean isShowFormulas()
    {
        return grid.viewModel().isFormulaView();
    }

    public void setShowFormulas(boolean show)
    {
        grid.viewModel().setFormulaView(show);
        grid.repaintAll();
    }

    public boolean isShowZeroValues()
    {
        return grid.viewModel().showZeros();
    }

    public void setShowZeroValues(boolean show)
    {
        grid.viewModel().setShowZeros(show);
        grid.repaintAll();
    }

    /** the zoom of the active sheet in percent */
    public int getViewScale()
    {
        return grid.viewModel().getZoom();
    }

    public void setViewScale(int percent)
    {
        grid.viewModel().setZoom((short) Math.max(10, Math.min(400, percent)));
        grid.repaintAll();
    }

    /** the width of the row headings in pixels, -1 for the width their numbers need */
    public int getHeaderWidth()
    {
        return headerWidth;
    }

    public void setHeaderWidth(int width)
    {
        headerWidth = width;
        grid.headingWidth = width;
        grid.repaintAll();
    }

    /** the height of the column headings in pixels, -1 for the height of their font */
    public int getHeaderHeight()
    {
        return headerHeight;
    }

    public void setHeaderHeight(int height)
    {
        headerHeight = height;
        grid.headingHeight = height;
        grid.repaintAll();
    }

    /** whether the active sheet shows its row numbers (the left heading band) */
    public boolean isShowRowHeading()
    {
        return grid.viewModel().isSplitVisible();
    }

    public void setShowRowHeading(boolean show)
    {
        grid.viewModel().setSplitVisible(show);
        grid.repaintAll();
    }

    /** whether the active sheet shows its column letters (the top heading band) */
    public boolean isShowColHeading()
    {
        return grid.viewModel().isTrackingRows();
    }

    public void setShowColHeading(boolean show)
    {
        grid.viewModel().setTrackingRows(show);
        grid.repaintAll();
    }

    /** 0 no sheet tabs, 1 the tabs at the bottom */
    public short getShowTabs()
    {
        return showTabs;
    }

    public void setShowTabs(short show)
    {
        showTabs = show;
        frame.invalidateLayout();
        repaint();
    }

    public boolean isShowEditBar()
    {
        return showEditBar;
    }

    /** whether the formula bar is shown above the sheet */
    public void setShowEditBar(boolean show)
    {
        showEditBar = show;
        if (show && editBar == null)
        {
            editBar = new com.mirafen.biff.EditorCommentPanel(grid.editHost());
            frame.setBar(editBar, editBar.getPanelHeight());
            // the new bar shows the active cell
            grid.repaintSelection();
        }
        else if (!show && editBar != null)
        {
            frame.setBar(null, 0);
            editBar.destroy();
            editBar = null;
        }
        frame.invalidateLayout();
        repaint();
    }

    /** 0 never, 1 always the horizontal scroll bar */
    public short getShowHScrollBar()
    {
        return showHScrollBar;
    }

    public void setShowHScrollBar(short show)
    {
        showHScrollBar = show;
        frame.invalidateLayout();
        repaint();
    }

    public short getShowVScrollBar()
    {
        return showVScrollBar;
    }

    public void setShowVScrollBar(short show)
    {
        showVScrollBar = show;
        frame.invalidateLayout();
        repaint();
    }

    /** 0 the selection is not shown, 1 it is */
    public short getShowSelections()
    {
        return showSelections;
    }

    public void setShowSelections(short show)
    {
        showSelections = show;
        grid.setSelectionShown(show != 0);
    }

    public boolean isAllowTabs()
    {
        return allowTabs;
    }

    /** whether the user may switch sheets with the tabs and move the selection with Tab */
    public void setAllowTabs(boolean allow)
    {
        allowTabs = allow;
    }

    public boolean isAllowArrows()
    {
        return allowArrows;
    }

    public void setAllowArrows(boolean allow)
    {
        allowArrows = allow;
    }

    public boolean isAllowDelete()
    {
        return allowDelete;
    }

    public void setAllowDelete(boolean allow)
    {
        allowDelete = allow;
    }

    public boolean isAllowInCellEditing()
    {
        return allowInCellEditing;
    }

    public void setAllowInCellEditing(boolean allow)
    {
        allowInCellEditing = allow;
        grid.viewModel().setInCellEditing(allow);
    }

    public boolean isAllowSelections()
    {
        return allowSelections;
    }

    public void setAllowSelections(boolean allow)
    {
        allowSelections = allow;
        grid.viewModel().setSelectable(allow);
    }

    // ------------------------------------------------------------------ locking

    /**
     * Takes the lock of the workbook; every getLock needs a releaseLock. The View's methods take
     * it themselves; a program takes it around a series of calls that must not be interleaved
     * with the user's input.
     */
    public void getLock()
    {
        base.obtainLock();
    }

    public void releaseLock()
    {
        base.releaseLock();
    }

    /** recalculates the workbook when it is waiting for a recalculation */
    public void checkRecalc() throws CellException
    {
        if (workbook.isAutoCalc() && workbook.isDirty())
        {
            workbook.recalculate();
        }
    }

    // ------------------------------------------------------------------ printing

    /**
     * Prints the active sheet on job (the default printer when null), with the print dialog first
     * when showDialog is set.
     */
    public void print(java.awt.print.PrinterJob job, boolean showDialog) throws CellException
    {
        base.refreshColors();
        new com.mirafen.biff.CellPrinter(grid, true, job).print(showDialog);
    }

    // ------------------------------------------------------------------ messages

    /**
     * Shows a message box over the View (SheetComponent.showMessageBox hands its boxes here);
     * option and type are those of JOptionPane.
     */
    public int showConfirmDialog(String message, String title, int option, int type)
    {
        JOptionPane pane = new JOptionPane(message, type, option);
        // shown by the sheet component, which gives the workbook's lock free while it is up
        base.showModalDialog(pane.createDialog(this, title));
        Object answer = pane.getValue();
        if (option == JOptionPane.DEFAULT_OPTION)
        {
            return JOptionPane.OK_OPTION;
        }
        return answer instanceof Integer ? ((Integer) answer).intValue() : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Shows a message box; mode as SheetComponent.showMessageBox takes it (high byte the icon, low
     * byte the buttons), the answer 1 OK, 2 Cancel, 4 Yes, 8 No.
     */
    public int showMessageBox(String message, String title, short mode)
    {
        return base.showMessageBox(message, title, mode);
    }

    // ------------------------------------------------------------------ the members ClipboardData calls

    /** true while a cell's text is being edited */
    public boolean isEditing()
    {
        return editHost().isEditing();
    }

    /** where pasted drawing objects go: the row (x) and column (y) of the active cell */
    public Point getActiveCell()
    {
        return new Point(getActiveRow(), getActiveCol());
    }

    /** the row of the active cell */
    public int getActiveRow()
    {
        return selection().activeRow();
    }

    /** the column of the active cell */
    public int getActiveCol()
    {
        return selection().activeCol();
    }

    /**
     * Clears the selected cells without asking (what: the clear command's bits, 1 formats, 2
     * contents, 3 both); confirm asks first.
     */
    public void clearCells(short what, boolean confirm) throws CellException
    {
        getLock();
        try
        {
            editHost().applyCellCommand(confirm ? (short) 0 : what, (short) 0);
        }
        finally
        {
            releaseLock();
        }
        grid.repaintAll();
    }

    /**
     * Keys the View's settings don't allow (arrows, Delete and Backspace) are consumed before the
     * sheet component sees them (Tab never comes here: cursors.TextKeyHandler takes it first and
     * drops it when isAllowTabs() is false).
     */
    @Override
    protected void processKeyEvent(KeyEvent event)
    {
        if (event.getID() == KeyEvent.KEY_PRESSED)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:
                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_PAGE_DOWN:
                    if (!allowArrows)
                    {
                        event.consume();
                    }
                    break;
                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_BACK_SPACE:
                    if (!allowDelete && !isEditing())
                    {
                        event.consume();
                    }
                    break;
                default:
                    break;
            }
        }
        super.processKeyEvent(event);
    }

    // ------------------------------------------------------------------ painting

    @Override
    protected void paintComponent(Graphics g)
    {
        base.refreshColors();
        g.setColor(getBackground() != null ? getBackground() : Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());
        paintClip = g.getClipBounds();
        try
        {
            base.paintComponent(g);
        }
        finally
        {
            paintClip = null;
        }
    }

    @Override
    protected void paintChildren(Graphics g)
    {
        super.paintChildren(g);
        paintClip = g.getClipBounds();
        try
        {
            base.paintOverlay(g);
        }
        finally
        {
            paintClip = null;
        }
    }

    /** the clip of the paint in progress, null while the View does not paint */
    private java.awt.Rectangle paintClip;

    /**
     * The sheet component lays its parts out again on every paint, and the tab frame asks for its
     * tabs to be painted when it is laid out: a request for what the paint in progress draws
     * anyway is dropped, so that a paint does not ask for the next one.
     */
    @Override
    public void repaint(long time, int x, int y, int width, int height)
    {
        if (paintClip != null && paintClip.contains(x, y, width, height))
        {
            return;
        }
        super.repaint(time, x, y, width, height);
    }

    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        base.scheduleCursorUpdate();
    }

    /**
     * Laid out in its window, the View lays its sheet out for its screen: the sheet then places
     * the objects its calls add (in points) with the metrics the View shows them with.
     */
    @Override
    public void doLayout()
    {
        super.doLayout();
        grid.painter(3, 127);
    }

    /**
     * The View is the editor component its own input comes from (SheetComponent.findCellTarget
     * stops at it); destroying it frees the sheet component, its controller and the sheet window.
     */
    public void destroy()
    {
        base.dispose();
    }

    // ------------------------------------------------------------------ the sheet tabs

    /**
     * What the tab frame shows: one tab per sheet, the active and the selected ones, the scroll
     * bars as the View's settings say.
     */
    private final class TabModel implements AbstractSheetView.SheetModel
    {
        private int firstVisible;

        private double areaRatio = 0.6;

        public int getActiveIndex()
        {
            return activeSheet().index();
        }

        public int getCount()
        {
            return workbook.getSheetCount();
        }

        public boolean isHidden(int row)
        {
            return row >= 0 && row < getCount() && workbook.getSheet(row).isHidden();
        }

        public boolean getLabel(int row, com.mirafen.collation.StringSink sink)
        {
            sink.setText(workbook.getSheet(row).getName());
            return true;
        }

        public RichText getIcon(int row)
        {
            return null;
        }

        public boolean isSelected(int row)
        {
            return row == getActiveIndex() || grid.selectionModel().isSelected(row);
        }

        public void setFirstVisible(int row)
        {
            firstVisible = Math.max(0, row);
            frame.invalidateAll();
        }

        public int getFirstVisible()
        {
            return Math.min(firstVisible, Math.max(0, getCount() - 1));
        }

        public void setSelected(int row, boolean selected)
        {
            grid.selectionModel().setSelected(row, selected, true);
            grid.repaintAll();
        }

        public boolean showVerticalScrollBar()
        {
            return showVScrollBar != 0;
        }

        public boolean showHorizontalScrollBar()
        {
            return showHScrollBar != 0;
        }

        public boolean showSplit()
        {
            return false;
        }

        public boolean isEditable()
        {
            return allowTabs;
        }

        /** the insert tab after the last sheet, while the user may work the tabs */
        public boolean hasAddRow()
        {
            return allowTabs;
        }

        public boolean isProtected()
        {
            return workbook.isProtected();
        }

        public Point2 getSplitSize()
        {
            return new Point2(0, 0);
        }

        public void setSplitSize(int x, int y)
        {
        }

        public void setActiveIndex(int index)
        {
            if (allowTabs)
            {
                grid.setActiveSheet(workbook.getSheet(index));
                fireSelectionChanged();
            }
        }

        public double getAreaRatio()
        {
            return areaRatio;
        }

        public void setAreaRatio(double ratio)
        {
            areaRatio = Math.max(0.1, Math.min(0.9, ratio));
            frame.invalidateLayout();
        }

        /** 1 the tabs in the bottom bar, 0 none */
        public short getMode()
        {
            return showTabs != 0 ? (short) 1 : (short) 0;
        }
    }

    // ------------------------------------------------------------------ the cell edit and the copy buffer

    /**
     * The text edit of a cell, as the clipboard commands reach it: clipboard cuts, copies and pastes
     * the selected text of the editor, refresh brings the sheet window up to date with the edit
     * afterwards.
     */
    public final class Editing
    {
        public final TextClipboard clipboard = new TextClipboard();

        /** the cell editor changed its text: the sheet window shows it */
        public void refresh()
        {
            editHost().refreshEdit();
            grid.repaintAll();
        }
    }

    /**
     * The clipboard commands of the text the user edits in a cell: cut, copy, paste.
     */
    public final class TextClipboard
    {
        private javax.swing.text.JTextComponent editor()
        {
            Object editor = editHost().getActiveEditor();
            return editor instanceof javax.swing.text.JTextComponent ? (javax.swing.text.JTextComponent) editor : null;
        }

        public void cut(java.awt.datatransfer.Clipboard clipboard)
        {
            javax.swing.text.JTextComponent editor = editor();
            if (editor != null && editor.getSelectedText() != null)
            {
                copy(clipboard);
                editor.replaceSelection("");
            }
        }

        public void copy(java.awt.datatransfer.Clipboard clipboard)
        {
            javax.swing.text.JTextComponent editor = editor();
            String text = editor != null ? editor.getSelectedText() : null;
            if (text != null)
            {
                java.awt.datatransfer.StringSelection selection = new java.awt.datatransfer.StringSelection(text);
                clipboard.setContents(selection, selection);
            }
        }

        public void paste(java.awt.datatransfer.Clipboard clipboard)
        {
            javax.swing.text.JTextComponent editor = editor();
            if (editor == null)
            {
                return;
            }
            try
            {
                java.awt.datatransfer.Transferable contents = clipboard.getContents(View.this);
                if (contents != null && contents.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor))
                {
                    editor.replaceSelection((String) contents.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor));
                }
            }
            catch (Exception e)
            {
                // nothing to paste
            }
        }
    }

    /**
     * What a copy into this View (the hidden View of ClipboardData) holds: clear clears it,
     * activateFirstSheet makes the View ready for the next copy.
     */
    public final class CopyBuffer
    {
        /** clears every cell and drawing object of the active sheet and the selection */
        public void clear()
        {
            getLock();
            try
            {
                Sheet2 sheet = activeSheet();
                sheet.applyBlock(0, 0, grid.viewModel().getRowLimit(), grid.viewModel().getColumnLimit(), false,
                    (short) 0, (short) 7, false);
                document.removeObjects();
                grid.select(0, 0, 0, 0, 0, 0, 0, 0, false);
            }
            catch (CellException e)
            {
                // an empty sheet stays as it is
            }
            finally
            {
                releaseLock();
            }
        }

        /** the first sheet is active and its column widths and row heights are the defaults */
        public void activateFirstSheet()
        {
            if (workbook.getSheetCount() > 0 && activeSheet().index() != 0)
            {
                grid.setActiveSheet(workbook.getSheet(0));
            }
        }
    }
}
