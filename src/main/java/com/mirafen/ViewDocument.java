package com.mirafen;

import com.mirafen.biff.Cell;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.ObjectAnchor;
import com.mirafen.biff.Sheet2;
import com.mirafen.drawing.FormattedCell;

/**
 * The document of a View as ClipboardData works with it: the active sheet of the View, with the
 * copy of a block of cells from another document, the text of a block, the paste of text, the copy
 * of a drawing object, and the list of its drawing objects (objects). The field window is the
 * window of the document, whose selection is its selection.
 */
public class ViewDocument {
    private final View view;

    /** the drawing objects of the document */
    public final ObjectList objects;

    /** the window the document is shown in */
    public final Window window;

    ViewDocument(View view) {
        this.view = view;
        objects = new ObjectList();
        window = new Window(view);
    }

    Sheet2 sheet() {
        return view.activeSheet();
    }

    /**
     * Copies the block sourceRange of source into this document at target; with fit the target
     * takes the size of the source block from its top left cell on, with select the copied block
     * is selected afterwards. A block of cutSheet (the document the cells were cut from) is moved:
     * it is cleared where the copy does not cover it. what: 1 formulas and values, 2 values, 4
     * formats, 7 all.
     */
    public void copyCells(CellBlock target, ViewDocument source, CellBlock sourceRange, ViewDocument cutSheet, boolean fit, boolean select, short what)
        throws CellException {
        int row2 = target.row2;
        int col2 = target.col2;
        if (fit) {
            row2 = target.row1 + sourceRange.getRowCount() - 1;
            col2 = target.col1 + sourceRange.getColCount() - 1;
        }
        Sheet2 to = sheet();
        Sheet2 from = source.sheet();
        view.getLock();
        try {
            // the sheet's copy bits: 2 contents, 4 formats (7 all, as a move of a cut block)
            short parts = what == 7 ? what : (short) (((what & 3) != 0 ? 2 : 0) | (what & 4));
            to.copyRange(target.row1, target.col1, row2, col2, from, sourceRange.row1, sourceRange.col1, sourceRange.row2,
                sourceRange.col2, false, parts, false, false);
            if ((what & 3) == 2) {
                pasteResults(to, target.row1, target.col1, row2, col2, from, sourceRange);
            }
            if (cutSheet != null && cutSheet != this) {
                Sheet2 cut = cutSheet.sheet();
                cut.applyBlock(sourceRange.row1, sourceRange.col1, sourceRange.row2, sourceRange.col2, false, (short) 0,
                    (short) 7, true);
            }
        }
        finally {
            view.releaseLock();
        }
        view.checkRecalc();
        if (select) {
            view.currentSelection.select(target.row1, target.col1, row2, col2, target.row1, target.col1);
        }
        view.getGrid().repaintAll();
    }

    /**
     * Puts the results of the formulas of the source block (repeated over the target) in place of
     * the formulas copied to r1..r2, c1..c2.
     */
    private static void pasteResults(Sheet2 to, int r1, int c1, int r2, int c2, Sheet2 from, CellBlock source) {
        for (int row = r1; row <= r2; row++) {
            for (int col = c1; col <= c2; col++) {
                Cell cell = from.getCell(source.row1 + (row - r1) % source.getRowCount(),
                    source.col1 + (col - c1) % source.getColCount());
                if (cell != null && cell.hasFormula()) {
                    // a plain cell with the style takes the formula cell's place
                    Cell value = to.getOrCreateCell(row, col, false, true, false);
                    if (cell.isNumber()) {
                        value.setNumber(cell.getNumber());
                    }
                    else if (cell.isText()) {
                        value.setText(cell.getText());
                    }
                    else if (cell.isBoolean()) {
                        value.setBoolean(cell.getBoolean());
                    }
                    else if (cell.isError()) {
                        value.setError(cell.getErrorCode());
                    }
                }
            }
        }
    }

    /**
     * The text of rows r1..r2, columns c1..c2: one line per row, the cells separated by tabs; with
     * formulas the cells give their formulas, else the text they show.
     */
    public String getText(int r1, int c1, int r2, int c2, boolean formulas) throws CellException {
        Sheet2 sheet = sheet();
        StringBuilder text = new StringBuilder();
        com.mirafen.collation.TextBuffer shown = new com.mirafen.collation.TextBuffer();
        for (int row = r1; row <= r2; row++) {
            for (int col = c1; col <= c2; col++) {
                if (col > c1) {
                    text.append('\t');
                }
                Cell cell = sheet.getCell(row, col);
                if (cell != null && !cell.isEmpty()) {
                    if (formulas) {
                        text.append(sheet.getFormulaText(row, col));
                    }
                    else {
                        sheet.getCellDisplay(row, col, true, shown);
                        text.append(shown.toString());
                    }
                }
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Pastes text (lines of tab separated values) at the top left cell of range; range is set to
     * the block the text fills. With valuesOnly the cells keep their formats.
     */
    public void pasteText(String text, RangeRef range, boolean valuesOnly) throws CellException {
        int rows = 0;
        int cols = 0;
        String[] lines = text.split("\r\n|\r|\n", -1);
        int count = lines.length;
        if (count > 0 && lines[count - 1].length() == 0) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            cols = Math.max(cols, lines[i].split("\t", -1).length);
            rows++;
        }
        if (rows == 0) {
            return;
        }
        range.setRow2(range.getRow1() + rows - 1);
        range.setCol2(range.getCol1() + cols - 1);
        view.getLock();
        try {
            sheet().importText(text, range, !valuesOnly, false);
        }
        finally {
            view.releaseLock();
        }
        view.checkRecalc();
        view.getGrid().repaintAll();
    }

    /**
     * Copies a drawing object into this document; its anchor moves by row rows and col columns.
     * The copy is made through context; toBuffer is set when the copy goes into a copy buffer
     * (where it is not selected).
     */
    public GRObject copyObject(GRObject object, CopyContext context, boolean toBuffer, int row, int col) throws CellException {
        FormattedCell shape = object.getShapeImpl();
        com.mirafen.textlayout.Rect bounds = shape.getBounds();
        view.getLock();
        GRObject copy;
        try {
            copy = sheet().addObject(object.getType(), bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            FormattedCell target = copy.getShapeImpl();
            target.copyFrom(shape, context);
            if (shape.getAnchor() instanceof ObjectAnchor) {
                ObjectAnchor anchor = new ObjectAnchor();
                anchor.copy(shape.getAnchor(), context);
                anchor.shift(row, col);
                target.setAnchor(anchor);
            }
        }
        finally {
            view.releaseLock();
        }
        if (objects.first == null) {
            objects.first = copy;
        }
        view.getGrid().repaintAll();
        return copy;
    }

    /** removes every drawing object of the document */
    void removeObjects() {
        Sheet2 sheet = sheet();
        // the sheet's object slots (numbered by object id from 1) may be empty
        for (int k = 0; k < sheet.drawingCount(); k++) {
            GRObject object = sheet.getObjectAt(k);
            if (object != null) {
                object.getShapeImpl().markRemoved(true);
            }
        }
        objects.first = null;
    }

    /**
     * The drawing objects of the document: first is the first one (null while there is none),
     * get(i) the i-th, isFull() tells that no more objects can be added.
     */
    public final class ObjectList {
        /** the first object, null for none */
        public GRObject first;

        /** the objects a sheet holds at most */
        private static final int LIMIT = 0xFFFF;

        ObjectList() {
        }

        /** the i-th object that is not removed, null past the last */
        public GRObject get(int i) {
            Sheet2 sheet = sheet();
            int found = -1;
            for (int k = 0; k < sheet.drawingCount(); k++) {
                GRObject object = sheet.getObjectAt(k);
                if (object != null && !object.getShapeImpl().isRemoved() && ++found == i) {
                    return object;
                }
            }
            return null;
        }

        /** true when the sheet holds as many objects as it can */
        public boolean isFull() {
            return sheet().drawingCount() > LIMIT;
        }
    }

    /**
     * The window a document is shown in; selection is its selection.
     */
    public static final class Window {
        public final ViewSelection selection;

        Window(View view) {
            selection = view.currentSelection != null ? view.currentSelection : new ViewSelection(view);
        }
    }
}
