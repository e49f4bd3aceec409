package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.biff.filter.PrintState;
import com.mirafen.biff.region.RegionCollection;
import com.mirafen.collation.CellFormat;
import com.mirafen.collation.CellInfo;
import com.mirafen.collation.CopyScope;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.DateTimeUtil;
import com.mirafen.collation.EditException;
import com.mirafen.collation.FormatOptions;
import com.mirafen.collation.ParsedExpression;
import com.mirafen.collation.PartCopy;
import com.mirafen.collation.SharedPart;
import com.mirafen.collation.SheetBase;
import com.mirafen.collation.StateHolder;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;
import com.mirafen.drawing.ShapeList;
import com.mirafen.formula.FormulaCell2;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.util.ItemList;
import com.mirafen.util.TextSnapshot;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Sheet2 extends SheetBase {
    public TextBuffer textBuffer;
    /**
     * These are per-level caches for resolveStyle. columnModels holds the merged style, and
     * defaultFormats and auxFormats hold the column and row styles it was built from. All three
     * need at least level + 1 entries.
     */
    CellStyle2[] columnModels;
    CellStyle2[] auxFormats;
    CellStyle2[] defaultFormats;
    boolean active;
    int[] colWidths;
    private Cell activeCell;
    short[] outlineLevels;
    int sheetIndex;
    public final Workbook workbook;
    int topRow;
    EditorCellState evalState;
    int leftCol;
    public boolean locked;
    boolean dirty;
    boolean visible;
    short viewScale;
    short gridColor;
    public short tabColor;
    String title;
    SheetRecord primaryRecord;
    SheetRecord secondaryRecord;
    String codeName;
    String description;
    public HeaderModel columnInfo;
    public HeaderModel colModel;
    public CellRow.RowList cellFormats;
    int version;
    public final ConditionalRuleSet.SetList dependencies;
    HeaderFooter charts;
    private StateHolder clipboard;
    private final StateFormatter formatter;
    CellStyle2 defaultStyle;
    public final RecordGrid cellGrid;
    boolean selected;
    public GRObject activeObject;
    boolean printPending = false;

    public static class CellValidator {

        /**
         * A change is recorded only when the record does not already cover its rectangle. The
         * method always returns true.
         */
        protected boolean handleChange(CellRecord record, CellRecord.Change change) throws EditException {
            if (!record.covers(change.getFirstRow(), change.getFirstCol(), change.getLastRow(), change.getLastCol())) {
                record.addChange(change);
            }
            return true;
        }
    }

    public class BranchCopier extends SharedPart {

        public final Sheet2 getOwner() {
            return Sheet2.this;
        }

        @Override
        public PartCopy createCopy(CopyScope scope) {
            // The copy is bound to a new Sheet2 made from the scope, not to this sheet.
            return ( (Sheet2) getOwner().newInstance(scope) ).new BranchCopier(this, scope);
        }

        @Override
        public void copyFrom(Copyable source, CopyScope scope) {
            CopyContext context = (CopyContext) scope;
            Sheet2.BranchCopier other = (Sheet2.BranchCopier) source;
            // A fresh context pairs the two owning sheets and carries over the outer scope's mark.
            CopyContext target = new CopyContext(getOwner(), other.getOwner());
            if (context.isMarked()) {
                target.mark();
            }
            getOwner().copy(((Sheet2.BranchCopier) source).getOwner(), target);
        }

        @Override
        public int compare(Copyable other) {
            // Identity only: 0 for the same object, 1 for anything else. This is not an ordering.
            return other != this ? 1 : 0;
        }

        BranchCopier() {
        }

        protected BranchCopier(BranchCopier original, CopyScope scope) {
            super(original, scope);
        }
    }

    /**
     * Applies the edit in rFormula to one cell and returns change flags: 64 on every edit pass,
     * plus 32 when the style or format changed. A validation rejection is reported by throwing.
     */
    public int evaluateCell(SheetListener listener, FormatOptions ctx, int nRow, int nCol, StringSink rFormula)
            throws CellException {
        prepareCellRange(nRow, nCol, nRow, nCol, (short) 8);
        int result = 0;
        Workbook book = workbook;
        int state2 = getCellType2(nRow, nCol);
        boolean arrayFormula = state2 == 8;
        EditorCellState state = this.evalState = prepareEvalState(rFormula, nRow, nCol, 0xc0003000 | (arrayFormula ? 268435456 : 0), this.evalState, ctx);
        // A cached value that already matches means nothing is written, and 0 is returned.
        if (checkCachedValue(nRow, nCol, state, false))
            return 0;
        if (result == 0) {
            ReferenceValue r = resolveCellFormula(getCell(nRow, nCol), nRow, nCol, 0).rule;
            // Formula input is refused when the cell's resolved rule already carries a formula.
            // The anchor error is used when the rule has a message, the type error otherwise.
            if (state.isFormula()) {
                if (r.formula != null) {
                    if (r.message != null && r.message.length() != 0)
                        throw new ShapeErrors(ShapeErrors.ERR_SHAPE_ANCHOR);
                    throw new ShapeErrors(ShapeErrors.ERR_SHAPE_TYPE);
                }
                int applied = result | applyResult(nRow, nCol, state.getContent(), state.getIndex());
                // Circular references are reported only to a SheetView listener. Each entry adds
                // one cell, or a range when the key and value cells differ.
                HashMap ht = readCellProps(nRow, nCol);
                if (ht != null && ht.size() > 0 && listener != null && (listener instanceof SheetView)) {
                    String msg = "Circular reference found at:";
                    SheetView view = (SheetView) listener;
                    ht.keySet().iterator();
                    for (Map.Entry entry : (Set<Map.Entry>) ht.entrySet()) {
                        FormulaCell2 k2 = (FormulaCell2) entry.getKey();
                        FormulaCell2 v = (FormulaCell2) entry.getValue();
                        msg = msg + " " + CellReferenceUtil.formatRange(k2.row, k2.column, false);
                        if (k2 != v) {
                            msg = msg + "-" + CellReferenceUtil.formatRange(v.row, v.column, false);
                        }
                    }
                    boolean cancel = view.showWarning(msg, "Circular Reference Warning", (short) 1) == 4;
                }
                cellFormats.getRow(nRow).cells[nCol].clearFormatRuns((FormatRuns) null);
                return applied;
            }
            boolean retry = true;
            Cell cell;
            // Applies the edit and re-applies it while the validation answer asks for a retry.
            validation:
            while (true) {
                int flags = result | 64;
                DataValidation val = findValidation(nRow, nCol);
                boolean hasValidation = this.printPending = (val != null);
                cell = ensureCell(nRow, nCol, true, true, true);
                // The previous activeCell is kept so it can be put back into the row when
                // validation rejects the value. printPending is true only while ensureCell runs,
                // signalling whether a validation was found.
                Cell oldCell = this.activeCell;
                this.activeCell = null;
                this.printPending = false;
                CellFormat origFormat = cell.style.formatRef;
                state.applyTo(cell);
                // The locked path clones the style before marking it dirty, so a style shared
                // through internStyle is not changed in place.
                if (state.isLocked()) {
                    CellStyle2 style3 = (CellStyle2) cell.style.clone(book.getCalcSettings());
                    style3.dirtyStyle = true;
                    cell.style = book.internStyle(style3);
                    flags |= 32;
                } else {
                    short styleIndex = state.getIndex();
                    if (styleIndex >= 0) {
                        CellFormat newFormat = book.getStyleAt(styleIndex);
                        // A new format is filled over the cell only when its category differs from
                        // the old one and the old category is not 1.
                        if (newFormat != origFormat &&
                                newFormat.getCategory() != origFormat.getCategory() && origFormat.getCategory() != 1) {
                            fillRange(new Range(nRow, nCol, nRow, nCol), newFormat);
                            flags |= 32;
                        }
                    }
                }
                result = flags | cell.applyChanges(state.isDirty());
                // && binds tighter than ||, so this exits when retries are off, when there is no
                // validation, or when the rule has no formula and the validation is not a list.
                // When hasValidation is false the check stops before val is read, so a null val is
                // never dereferenced here.
                if (!retry || !hasValidation || r.formula == null && val.getValidationType() != DataValidation.TYPE_LIST)
                    break;
                if (val.getValidationType() == DataValidation.TYPE_LIST) {
                    String items = val.getFormula1Text();
                    try {
                        // A list source that parses as a range is replaced by the formatted text
                        // of its first range, row by row, joined with ';' after a " ;" prefix. For
                        // cells "a" and "b" this gives " ;a;b;", which splits into " ", "a" and
                        // "b".
                        Region literal = book.parseRegion(items, getSheetContext(), 0, 0, book.getFormatContext().getDefaultFlags());
                        if (literal.size() != 0) {
                            Sheet2 sheet = this;
                            if (literal.sheet != null)
                                sheet = literal.sheet;
                            Range range2 = literal.rangeAt(0);
                            int top = range2.getTop2();
                            int bottom = range2.getBottom();
                            int left = range2.getLeft();
                            int right = range2.getRight();
                            String sep = " ;";
                            for (int r2 = top; r2 <= bottom; r2++) {
                                for (int c2 = left; c2 <= right; c2++) {
                                    sep = sep + sheet.getFormattedText(r2, c2) + ";";
                                }
                            }
                            items = sep;
                        }
                    } catch (CellException e) {
                        // A source that is not a range is taken as a literal list. Quotes, NULs
                        // and commas all become separators, so "x,y" in quotes becomes ";x;y;" and
                        // splits into "", "x" and "y".
                        items = items.replaceAll("\"", ";");
                        items = items.replaceAll("\000", ";");
                        items = items.replaceAll(",", ";");
                    }

                    String[] itemSets = items.split(";");
                    String value = rFormula.toString();
                    // The match ignores case. A hit leaves the whole loop and keeps the applied
                    // value.
                    for (int i = 0; i < itemSets.length; i++) {
                        if (itemSets[i].equalsIgnoreCase(value))
                            break validation;
                    }
                    // No match: the old cell goes back into the row before the workbook is asked
                    // how to proceed.
                    CellRow row = getRowObject(nRow);
                    row.reserveColumn(nCol);
                    row.setCell(nCol, oldCell);
                    // Answers: 0 always throws with the validation texts. 1 throws when the
                    // listener is a SheetView and otherwise re-applies the value. 2 re-applies
                    // once more with retries off. 3 re-applies. Any other answer leaves the loop.
                    switch (book.applyValidation(this, nRow, nCol, (short) 1, rFormula, new StringSink(val.getErrorMessage()))) {
                        case 0:
                            throw new CellException(val.getErrorMessage(), val.getErrorTitle());
                        case 1:
                            if (listener != null && (listener instanceof SheetView)) {
                                String error = val.getErrorMessage();
                                if (error == null)
                                    error = "validation failure";
                                SheetView view = (SheetView) listener;
                                String title = val.getErrorTitle();
                                if (title == null)
                                    title = "validate warning";
                                throw new CellException(error, title);
                            }
                            // continue re-runs the whole loop, including ensureCell and
                            // state.applyTo, so the value is written again before validation runs
                            // again.
                            continue;
                        case 2:
                            retry = false;
                            continue;
                        case 3:
                            continue;
                        default:
                            break;
                    }
                    break;
                }
                // For a non-list validation the rule formula is evaluated. A lazy result is
                // written into valuex. An error result ends the loop and keeps the applied value.
                StringSink valuex = new StringSink(r.message);
                CellValue value2 = book.getRecalcEngine().evaluate(r.formula, this, nRow, nCol, true);
                boolean bError = false;
                if (value2.isLazy())
                    value2.evaluateInto(valuex);
                else
                    bError = value2.isError();
                if (bError)
                    break;
                CellRow row2 = getRowObject(nRow);
                row2.reserveColumn(nCol);
                row2.setCell(nCol, oldCell);
                // The snapshot shows whether applyValidation rewrote the input. If it did, the
                // eval state is rebuilt from the new text, so the next pass applies that text.
                TextSnapshot prompt = new TextSnapshot(rFormula, TextSnapshot.snapshotOf(rFormula));
                short answer = book.applyValidation(this, nRow, nCol, (short) 1, rFormula, valuex);
                if (!prompt.sameAs(rFormula)) {
                    rFormula = prompt;
                    state = this.evalState = prepareEvalState(prompt, nRow, nCol, 0x80000000 | (arrayFormula ? 268435456 : 0), this.evalState, ctx);
                }
                switch (answer) {
                    case 0:
                        break;
                    case 1:
                        // An empty message is replaced by a localized one built from the rule
                        // formula as text.
                        if (valuex.textLength() == 0)
                            valuex.setText(ErrorMessages.forContextAt(getBook().getFormatContext(), ctx.locale).format(1073741857, r.formatFormula(book, nRow, nCol, book.getFormatContext().getDefaultFlags())));
                        break;
                    case 2:
                        retry = false;
                        continue;
                    case 3:
                        continue;
                    default:
                        break validation;
                }
                // Answers 0 and 1 end here. A non-empty rule message gives a CellException with
                // the evaluated text; otherwise a ShapeErrors is thrown.
                if (r.message != null && r.message.length() != 0)
                    throw new CellException(valuex.toString(), val.getErrorTitle());
                throw new ShapeErrors();
            }
            // With format tracking on, the cell's format is updated and bit 32 is added.
            if (book.isFormatTracking()) {
                cell.style.formatRef.update(book.formatTracker, cell);
                result |= 32;
            }
            return result;
        }
        return result;
    }

    public void applyCellText(SheetListener listener, int topRow, int leftCol, int bottomRow,
            int rightCol, StringSink input) throws CellException {
        // Input is written to the range only when its parsed expression holds token 61. The
        // expression is released afterwards, pairing with parse.
        ParsedExpression expr = getCalcEngine().parse(input);
        if (expr.hasToken((short) 61)) {
            setFormulaRange(topRow, leftCol, bottomRow, rightCol, expr, workbook.getFormatContext().getDefaultFlags());
        }
        getCalcEngine().release(expr);
    }

    public void accumulateBounds(Range range) {
        accumulateBoundsFor(range, false);
    }

    private void accumulateBoundsFor(Range bounds, boolean bBox) {

        // Bounds start inverted, with left above right, so the first cell found sets them. If
        // nothing is found, left stays above right and all four are reset to -1.
        bounds.setBounds2(1048576, 16384, -1, -1);

        ItemList.ItemIterator enumeration = this.cellGrid.iterateRecords();
        while (enumeration.hasNext()) {
            CellRecord used = (CellRecord) enumeration.next();
            // Only records whose style is active widen the bounds.
            if (used.getStyle().isActive())
                bounds.expandToIncludeRect(used.getTop2(), used.getLeft(), used.getBottom(), used.getRight());
        }
        enumeration.close();
        int lastRowIndex = getLastIndex();
        if (lastRowIndex >= 0)
            for (int i = getFirstIndex(); i <= lastRowIndex; i++) {
                CellRow rowUsed = this.cellFormats.getRow(i);
                if (rowUsed != null) {

                    int last;
                    int first;
                    // Without bBox the row's lastIndex and countCells are used. With bBox only
                    // occupied cells count. Rows reporting -1 are skipped.
                    if (!bBox) {
                        last = rowUsed.lastIndex();
                        if (last == -1)
                            continue;
                        first = rowUsed.countCells();
                    } else {
                        last = rowUsed.lastOccupied();
                        if (last == -1)
                            continue;
                        first = rowUsed.firstOccupied();
                    }

                    if (first < bounds.getLeft())
                        bounds.setLeft2(first);
                    if (last > bounds.getRight())
                        bounds.setRight(last);
                    if (i < bounds.getTop2())
                        bounds.setTop2(i);
                    if (i > bounds.getBottom())
                        bounds.setBottom(i);
                }
            }

        if (bounds.getLeft() > bounds.getRight())
            bounds.setBounds2(-1, -1, -1, -1);

    }

    /**
     * Returns null for a row or column past the stored cells.
     */
    public Cell getCell(int nRow, int nCol) {
        if (nRow < this.cellFormats.size()) {
            CellRow row = this.cellFormats.getRow(nRow);
            if (row != null &&
                    nCol < row.size())
                return row.cells[nCol];
        }
        return null;
    }

    public void getCellEditText(int nRow, int nCol, boolean bTaAll, StringSink buffer) {
        // The locked flag is cleared while reading and restored on the normal path.
        boolean lock = this.locked;
        this.locked = false;
        Cell cell = getCell(nRow, nCol);
        buffer.clear();
        if (cell != null) {
            CellStyle2 style = cell.style;
            // A protected cell on a protected sheet leaves the buffer empty.
            if (!style.protectedFlag || !hasProtection()) {
                if (cell.hasFormula()) {
                    buffer.appendChar('=');
                    buffer.append(getCellResult(cell, nRow, nCol, workbook.getFormatContext().getDefaultFlags()));
                    // Array formulas are wrapped only when bTaAll is set, so =x becomes {=x}.
                    if (bTaAll && cell.isArrayFormula()) {
                        buffer.insertChar('{', 0);
                        buffer.appendChar('}');
                    }
                } else if (cell.isText()) {
                    if (style.hasQuotePrefix())
                        buffer.appendChar('\'');
                    buffer.append(cell.textValue);
                } else {
                    if (cell.isNumeric()) {
                        CellFormat fmt = style.formatRef;
                        if (fmt.isDateTime()) {
                            TextBuffer text = new TextBuffer();
                            text.prepare();
                            // The date part uses style 14. The time is appended after a space when
                            // the format shows time or the value has a time part.
                            if (DateTimeUtil.hasDatePart(cell.numValue)) {
                                CellFormat dateFormat = workbook.getStyleAt(14);
                                dateFormat.format(getCalcEngine(), cell, text);
                                buffer.append(text);
                            }
                            if (fmt.showsTime() || DateTimeUtil.hasTimePart(cell.numValue)) {
                                int id = workbook.getFormatContext().getDefaultCount().formatIndex(true);
                                CellFormat timeFormat = workbook.getStyleAt(id);
                                timeFormat.format(getCalcEngine(), cell, text);
                                if (buffer.textLength() != 0)
                                    buffer.appendChar(' ');
                                buffer.append(text);
                            }
                        } else if (fmt.getCategory() == 5) {
                            // Category 5 shows the value times 100 with a '%': 0.25 becomes 25
                            // followed by '%'.
                            getCalcEngine().formatNumber(cell.numValue * 100.0D, buffer, getCalcEngine().getSettings().numberStyle);
                            buffer.appendChar('%');
                        }
                    }
                    // When nothing above wrote text, the cell's own display text is used.
                    if (buffer.textLength() == 0)
                        cell.writeDisplay(buffer, getCalcEngine());
                }
            }
        }
        this.locked = lock;
    }

    public String formatRange(int top, int left, int bottom, int right, boolean includePrefix) {
        StringSink buffer = new StringSink(256);

        try {
            // Export errors are swallowed, so partial output is returned. A trailing newline is
            // dropped only for a single-row range, so "x\n" becomes "x".
            exportRange(top, left, bottom, right, includePrefix, null, buffer, (short) 1200);
        } catch (Exception e) {
        }
        if (top == bottom && buffer.length() > 0 &&
                buffer.charAt(buffer.length() - 1) == '\n')
            buffer.removeLast();
        return buffer.toString();
    }

    public PrintState getPrintState() {
        return (PrintState) this.clipboard.peek();
    }

    public boolean hasViewState() {
        return this.clipboard.isSet();
    }

    public int computeCount(SheetState layout) {
        return (new LayoutMetrics(3, this, layout, layout, false, workbook.getCalcEngine())).count;
    }

    public void getCellDisplay(int nRow, int nCol, boolean bRecalc, TextBuffer buffer) {
        buffer.clear();
        Cell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bRecalc && cell.hasFormula())
                workbook.markNeedsRecalc(true);
            cell.writeText(buffer, getCalcEngine());
        }
    }

    public String formatCell(int nRow, int nCol, FormatOptions ctx) {
        Cell cell = getCell(nRow, nCol);
        if (cell != null && cell.hasFormula()) {
            return getCellResult(cell, nRow, nCol, ctx).toString();
        }
        return "";
    }

    public int getRowCount() {
        return this.columnInfo.getDefaultLevel();
    }

    public int getColumnCount() {
        return this.colModel.getDefaultLevel();
    }

    /**
     * A hyperlink formula is evaluated for its text. Otherwise the target comes from exactly one
     * link region, and anything else goes to throwBadArgument.
     */
    public String getCellText(int row, int col) throws CellException {
        Cell cell = getCell(row, col);
        if (cell != null && cell.hasFormula()) {
            Formula ref = cell.getFormulaRef();
            if (ref != null && ref.isHyperlinkFormula()) {
                CellValue value = workbook.getRecalcEngine().evaluateReference(ref, this, row, col, false, true);
                StringSink buffer = new StringSink();
                value.evaluateInto(buffer);
                return buffer.toString();
            }
        }
        RegionCollection collection = queryLinks(row, col, row, col);
        if (collection != null && collection.size() == 1) {
            return collection.getRegion(0).getTarget();
        }
        throwBadArgument();
        return null;
    }

    public String getCellAltText(int row, int col) throws CellException {
        Cell cell = getCell(row, col);
        if (cell != null && cell.hasFormula()) {
            Formula ref = cell.getFormulaRef();
            if (ref != null && ref.isHyperlinkFormula()) {
                CellValue value = workbook.getRecalcEngine().evaluateReference(ref, this, row, col, false, true);
                StringSink buffer = new StringSink();
                value.evaluateInto(buffer);
                return buffer.toString();
            }
        }
        RegionCollection collection = queryLinks(row, col, row, col);
        if (collection != null && collection.size() == 1) {
            return collection.getRegion(0).getLabel();
        }
        throwBadArgument();
        return null;
    }

    public int getCellCode(int row, int col) throws CellException {
        Cell cell = getCell(row, col);
        if (cell != null && cell.hasFormula()) {
            Formula ref = cell.getFormulaRef();
            // Hyperlink formulas always report -1.
            if (ref != null && ref.isHyperlinkFormula())
                return -1;
        }
        RegionCollection collection = queryLinks(row, col, row, col);
        if (collection != null && collection.size() == 1) {
            return collection.getRegion(0).getKind();
        }
        throwBadArgument();
        return -1;
    }

    public void recalcAll() {
        workbook.invalidateDisplay();
    }

    /**
     * A formula cell marks the whole workbook for recalc when bRecalc is set. The result is the
     * cell's dirty state, or false when the cell is missing.
     */
    public boolean refreshCell(int nRow, int nCol, boolean bRecalc) {
        Cell cell = getCell(nRow, nCol);
        boolean result = false;
        if (cell != null) {
            if (bRecalc && cell.hasFormula())
                workbook.markNeedsRecalc(true);
            result = cell.isDirtyFor(getCalcEngine());
        }
        return result;
    }

    /**
     * keyCode 0 moves left, 1 right, 2 up and 3 down. The first step decides the kind of move. An
     * empty neighbour makes the scan run to the next occupied cell or off the grid. An occupied
     * start with an occupied neighbour makes it run to the end of that run.
     */
    public void moveSelection(short keyCode, Cell2 dest) {
        int rows = this.cellFormats.size();
        int r = dest.getRow();
        int c = dest.getTop();
        int dr = 0;
        int dc = 0;
        switch (keyCode) {
            case 0:
                dc = -1;
                break;
            case 1:
                dc = 1;
                break;
            case 2:
                dr = -1;
                break;
            case 3:
                dr = 1;
                break;
            default:
                break;
        }
        boolean isOccupied = isCellOccupied(r, c);
        r += dr;
        c += dc;
        originPart10:
        if (r >= 0 && r <= 1048575 && c >= 0 && c <= 16383) {
            if (!isCellOccupied(r, c)) {
                do {
                    r += dr;
                    c += dc;
                    if (r < 0 || r > 1048575 || c < 0 || c > 16383 || isCellOccupied(r, c))
                        break originPart10;
                    // Rows past the stored rows are empty, so the scan jumps instead of stepping.
                    // With 10 stored rows, moving down from row 12 jumps to row 1048575, and
                    // moving up from row 500 jumps to row 10, then checks row 9.
                    if (r >= rows && dr != 0)
                        r = (dr >= 0) ? 1048575 : rows;
                } while (true);
            }
            if (isOccupied) {
                do {
                    r += dr;
                    c += dc;
                    if (r < 0 || r > 1048575 || c < 0 || c > 16383 || !isCellOccupied(r, c))
                        break;
                    if (r >= rows && dr != 0)
                        r = (dr >= 0) ? 1048575 : rows;
                } while (true);

                // The scan stopped one past the run, so it steps back onto its last occupied cell.
                r -= dr;
                c -= dc;
            }
        }
        // The result is clamped to rows 0..1048575 and columns 0..16383, even when the scan left
        // the grid.
        if (r < 0)
            r = 0;
        else if (r > 1048575)
            r = 1048575;

        if (c < 0)
            c = 0;
        else if (c > 16383)
            c = 16383;

        dest.setPosition(r, c);
    }

    public final int getRowStoreCount() {
        return this.cellFormats.size();
    }

    /**
     * A missing cell reads as 0.0, the same as a stored zero.
     */
    public double getCellNumber(int nRow, int nCol, boolean bRecalc) {
        Cell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bRecalc && cell.hasFormula())
                workbook.markNeedsRecalc(true);
            return cell.getNumber(getCalcEngine());
        }
        return 0.0D;
    }

    public void applyFormat(int type, Formula formatString) throws CellException {
        SheetAttribute att = SheetAttribute.forType(type);
        this.workbook.applyAttribute(this, formatString, att, false, (type == 13));
    }

    public void applyFormatText(int type, String formatString) throws CellException {
        Formula value = workbook.getRecalcEngine().compile(formatString, workbook, this, 0, 0, 1085440, null, getCalcEngine().derive(536870912));
        applyFormat(type, value);
    }

    private void fetchProperty(Region ranges, int type) {
        SheetAttribute att = workbook.findAttribute(SheetAttribute.forType(type), this);
        if (att != null)
            att.collect(this, ranges);
        else
            ranges.clear();
    }

    public Formula getFormatRef() {
        SheetAttribute att = workbook.findAttribute(SheetAttribute.forType(13), this);
        if (att != null) {
            return att.formula;
        }
        return null;
    }

    public void fetchRefProperty(Region ranges) {
        fetchProperty(ranges, 13);
    }

    public HeaderFooter getChartSet() {
        return this.charts;
    }

    public void getUsedBounds(Region ranges) {
        computeBounds(ranges, false);
    }

    public void computeBounds(Region region, boolean bValidateOnly) {
        if (!bValidateOnly)
            fetchTextProperty(region);
        fetchTextProperty(region);
        // With no text-property ranges, bounds come from used cells and shape anchors. Shapes only
        // extend the bottom and right. The appended range always starts at row 0, column 0.
        if (region.size() == 0) {
            Range range1 = new Range();
            accumulateBounds(range1);
            Range range2 = new Range();
            if (hasUndo()) {
                ShapeList shapes = getCurrentState();
                for (int i = 0; i < shapes.getRecordCount(); i++) {
                    ObjectAnchor anchor = (ObjectAnchor) shapes.getRecord(i).getAnchorObject();
                    if (anchor.getBottom() > range2.getBottom())
                        range2.setBottom(anchor.getBottom());
                    if (anchor.getRight() > range2.getRight())
                        range2.setRight(anchor.getRight());
                }
            }
            if (!range2.isInvalid())
                if (range1.isInvalid()) {
                    range1.assignFrom(range2);
                } else {
                    if (range2.getBottom() > range1.getBottom())
                        range1.setBottom(range2.getBottom());
                    if (range2.getRight() > range1.getRight())
                        range1.setRight(range2.getRight());
                }
            if (!range1.isInvalid()) {
                range1.setLeft2(0);
                range1.setTop2(0);
                region.appendRange(range1);
            }
        }
    }

    public void fetchTextProperty(Region ranges) {
        SheetAttribute att = workbook.findAttribute(SheetAttribute.forType(6), this);
        if (att != null)
            att.collect(this, ranges);
        else
            ranges.clear();
    }

    public void fetchFontProperty(Region ranges) {
        SheetAttribute att = workbook.findAttribute(SheetAttribute.forType(7), this);
        if (att != null)
            att.collect(this, ranges);
        else
            ranges.clear();
    }

    public final CellRow getRowObject(int row) {
        // Rows past the stored row count give null.
        return (row >= this.cellFormats.size()) ? null :
                this.cellFormats.getRow(row);
    }

    public final int getFirstIndex() {
        return this.cellFormats.firstIndex();
    }

    /**
     * Get the last index into the cellFormats row offset list.
     */
    public final int getLastIndex() {
        // This is -1 when no rows are stored.
        return this.cellFormats.size() - 1;
    }

    public SheetState getSheetState() {
        return this.formatter.getState();
    }

    public void getCellRawText(int nRow, int nCol, boolean bRecalc, StringSink buffer) {
        buffer.clear();
        Cell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bRecalc && cell.hasFormula())
                workbook.markNeedsRecalc(true);
            cell.writeDisplay(buffer, getCalcEngine());
        }
    }

    /**
     * The column style wins unless it is the cells anchor. When row and column both have distinct
     * non-anchor styles, the merge is cached per level and reused while the same pair, compared by
     * identity, comes in. The returned cache object is overwritten by the next call for the same
     * level with a different pair, so callers must not keep it. columnModels[level] must already
     * hold a style.
     */
    public CellStyle2 resolveStyle(final int row, final int col, final int level) {
        CellStyle2 rowFormat = this.columnInfo.nodeAt(row).getStyle();
        CellStyle2 colFormat = this.colModel.nodeAt(col).getStyle();
        CellStyle2 format;
        if (colFormat != workbook.getCellsAnchor()) {
            format = colFormat;
            if (rowFormat != workbook.getCellsAnchor() &&
                    rowFormat != colFormat) {
                CellStyle2 cached = this.columnModels[level];
                if (this.defaultFormats[level] == format &&
                        this.auxFormats[level] == rowFormat) {
                    format = cached;
                } else {
                    this.defaultFormats[level] = format;
                    cached.copy(format, workbook.getCalcSettings());
                    this.auxFormats[level] = rowFormat;
                    cached.merge(rowFormat);
                    // The merged scratch style is marked neither owned nor shared.
                    cached.ownedFlag = false;
                    cached.sharedFlag = false;
                    format = cached;
                }
            }
        } else {
            format = rowFormat;
        }
        return format;
    }

    /**
     * Applies the first matching conditional rule to a copy of the base format.
     */
    CellStyle2 findStyleOverride(Cell cell, int nRow, int nCol, CellStyle2 baseFormat) {
        CellStyle2 resolved = baseFormat;
        int c = getRangeListCount();
        if (nRow == 18 && nCol == 8) {
            nRow++;
            nRow--;
        }
        // Rule sets are scanned from last to first. In each set, the first range that holds the
        // cell decides. The first rule that is true is applied to a clone, so baseFormat itself is
        // never changed.
        while (--c >= 0) {
            ConditionalRuleSet set = this.dependencies.getItem(c);
            if (set
                    .containsCell(nRow, nCol)) {

                for (int i = set.countRanges(); --i >= 0; ) {
                    Range range = set.getRect(i);
                    if (range
                            .contains(nRow, nCol)) {

                        for (int j = 0, count = set.ruleCount(); j < count; j++) {
                            ConditionalRule cf = set.getRule(j);
                            if (cf.evaluate(cell, nRow, nCol)) {
                                try {
                                    resolved = (CellStyle2) baseFormat.clone(this.workbook.getCalcSettings());
                                    cf.applyTo(resolved);
                                    return resolved;
                                } catch (Throwable cloneError) {
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }  // while
        return resolved;
    }

    public final CellRow getRowAt(int nRow) {
        return this.cellFormats.getRow(nRow);
    }

    public void fillCellInfo(int row, int col, CellInfo cellMetrics) {
        if (row < this.cellFormats.size()) {
            CellRow rowMetrics = this.cellFormats.getRow(row);
            if (rowMetrics != null) {
                Cell cell = rowMetrics.getCell(col);
                if (cell != null) {
                    cellMetrics.setFrom(cell);
                    return;
                }
            }
        }
        // With no stored cell, the metrics are reset rather than left stale.
        cellMetrics.reset();
    }

    private class RecalcTask extends CellRecord.ChangeSet {

        @Override
        protected void finishAll() {
            // The count is read before super.finishAll runs. Duplicates are merged only when the
            // set had entries.
            int count = this.count();
            boolean isSort = (count > 0);
            super.finishAll();
            if (isSort)
                Sheet2.this.dependencies.mergeDuplicates();
        }
    }
}
