/*
 * Represents one formula operand that holds either a plain value inherited from Cell or a
 * reference. The reference kinds are a single cell (type 5), a rectangular range (6), a multi-area
 * selection (7), a range across sheets (8), a linked array (9), an owned pending array (10) or a
 * deferred function call (11). The evaluate methods reduce references to one value, by loading
 * sheet cells through load and loadCell or by picking one element of an ArrayBlock, and then
 * coerce it to a number, boolean, text or bounded integer, turning failures into error codes.
 * countItems, getNeighbor and fillArray walk the referenced cells in one flat order and can skip
 * hidden rows and columns through countHidden. commit and enterEdit turn reference operands into
 * array operands, and every method reads the shared type byte and the inclusive row and column
 * bounds.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.biff.CellRun;
import com.mirafen.biff.CellValue;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeSet;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.numeric.MathUtil;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StringSink;

/**
 * Extends Cell, so the type, value and text fields are shared with plain values. The short adapter
 * methods at the end give the CellValue view that the sheet model reads.
 */
public class CellRange extends Cell
        implements CellValue {
    /**
     * Function held by a deferred operand (type 11); setDeferred stores it and getFunc returns it.
     */
    public AnalysisFunction target;
    /**
     * Array owned by this operand and read while type is 10; beginValue creates it once, and
     * commit and setValueAt size and fill it.
     */
    public ArrayBlock cells;
    /**
     * Array read while type is 9. enterEdit points it at this operand's own cells, and copyFrom
     * points it at the source's active array object, so two operands can refer to one ArrayBlock.
     */
    public ArrayBlock linkedCells;
    /**
     * Workbook of a range across sheets (type 8); firstIndex and lastIndex pick its first and last
     * sheets through getSheetForce.
     */
    public Workbook tableRef;
    /**
     * Sheet of a cell or range reference; most reading paths set error 4 or return null or 0 when
     * it is null.
     */
    public Sheet2 sheet;
    /**
     * Areas of a selection operand (type 7). clear empties this Region without dropping it, so
     * setSelection and copyFrom can refill the same object.
     */
    public Region selection;
    /**
     * Sheet indexes of a range across sheets; setTableRange orders them so that firstIndex <=
     * lastIndex.
     */
    public int firstIndex;
    public int lastIndex;
    /**
     * Inclusive bounds of the referenced rectangle. setRange and setTableRange keep start <= end,
     * a single cell uses only startRow and startCol, and setFlags reuses startRow for its two flag
     * bits.
     */
    public int startRow;
    public int startCol;
    public int endRow;
    public int endCol;
    public int extra;
    public CellRange parent;
    public CellRange sibling;
    ChooseRecord helper;
    /**
     * Evaluator used by evaluateDefault() and by the deferred text path in
     * evaluateInto(StringSink).
     */
    public FormulaEvaluator context;
    /**
     * Collation source passed to parse and formatTo when text is turned into a number or a value
     * into text.
     */
    public CollationSource owner;


    /**
     * Overwrites startRow with a flag word: low sets bit 0 and high sets bit 1, so (true, true)
     * gives 3 and (false, true) gives 2. getFlags and isFlagged read the bits back, and any row
     * held before is lost.
     */
    public void setFlags(boolean low,
                         boolean high) {
        startRow = 0;
        if (low) {
            startRow |= 1;
        }
        if (high) {
            startRow |= 2;
        }
    }


    /**
     * Reads bit 1, the high flag written by setFlags.
     */
    public boolean isFlagged() {
        return ((startRow & 2) != 0);
    }


    /**
     * Merges the areas of sel into this operand's selection. A cell or range is first turned into
     * a Region by fillSelection and then becomes type 7. Any other kind, or areas on a different
     * sheet object, gives error 3, and running out of memory while the region grows gives error 7.
     */
    public void setSelection(Region sel) {
        try {
            if (type == 7) { //selection
                // The sheets are compared by identity, so both regions must refer to the same
                // Sheet2 object.
                if (selection.sheet == sel.sheet) {
                    selection.addAllDefault(sel);
                } else { //different sheet
                    setError((short) 3);
                }
            } else {
                // Reuses a Region left by an earlier selection, which clear emptied rather than
                // released.
                if (selection == null) {
                    selection = new Region();
                }
                // fillSelection has to run before the sheet test, because it is what stores this
                // operand's sheet in selection.sheet; for any kind other than a cell or range it
                // returns false and the merge fails.
                if (fillSelection(selection) && (selection.sheet == sel.sheet)) {
                    selection.addAllDefault(sel);
                    type = 7; //selection
                } else {
                    setError((short) 3);
                }
            }
        } catch (OutOfMemoryError e) {
            setError((short) 7);
        }
    }

    /**
     * Turns a plain value or cell reference into a 1x1 pending array that holds the value. Ranges,
     * selections, ranges across sheets and both array kinds return at once; a cell reference is
     * loaded by resolve first.
     */
    public void normalize() {
        if ((type == 9) || (type == 10) ||
            (type == 6) || (type == 7) ||
            (type == 8)) {
            return;
        }
        resolve(null);
        // setValueAt switches type to 10, so the resolved type is saved and put back before the
        // copy, letting the array element take the value's own kind rather than the pending
        // marker.
        short et = (short) type;
        ArrayBlock block = setValueAt(1,
                                      1);
        type = (byte) et;
        block.get(0,
                  0).copyFrom(this);
        // The operand becomes the pending array only after its value is safely stored in element
        // 0,0.
        type = 10; //pend
    }


    /**
     * Materializes the operand as a pending array (type 10) and always returns true. A range is
     * read cell by cell from its sheet, a linked array is copied into the owned array, and any
     * other value becomes a 1x1 array. An operand that is already pending returns unchanged.
     */
    public boolean commit() {
        if (type == 10) { //pend
            return true;
        }
        if (isRange() && (sheet != null)) {
            int mrow = getRowCount();
            int mcol = getColCount();
            // A span of 1048576 rows or 16384 columns is cut to the sheet's last used row or
            // column plus one; for example, a full-height span on a sheet whose last row is 99
            // loads 100 rows instead of the whole height.
            if (mrow == 1048576) {
                mrow = sheet.getLastRow() + 1;
            }
            if (mcol == 16384) {
                mcol = sheet.getLastCol() + 1;
            }
            // The last argument is evaluated before the call, so setValueAt sizes the owned array
            // and switches type to 10 before loadArea fills it from the rows
            // startRow..startRow+mrow-1.
            loadArea(sheet, startRow,
                           startCol,
                           startRow +
                           mrow - 1,
                           startCol +
                           mcol - 1,
                           setValueAt(mrow,
                                      mcol));
        } else if (type == 9) { //ref
            // When the linked array is the operand's own one, as enterEdit leaves it, only the
            // type changes. Otherwise beginValue ensures an owned array and switches to type 10,
            // and the linked contents are copied into it.
            if (linkedCells != cells) {
                ArrayBlock own = beginValue();
                own.copyFrom(linkedCells);
            } else {
                type = 10; //pend
            }
        } else { //single
            // Same steps as normalize: a cell reference is loaded first, and the resolved value
            // then becomes the single element of a 1x1 array.
            resolve(null);
            short et = (short) type;
            ArrayBlock block = setValueAt(1,
                                          1);
            type = (byte) et;
            block.get(0,
                      0).copyFrom(this);
            type = 10; //pend
        }
        return true;
    }


    /**
     * Commits the operand into its own array and then reads that array as a linked array (type 9).
     * A second call on type 9 does nothing, and the method returns true either way.
     */
    public boolean enterEdit() {
        if (type == 9) { //ref
            //NOP
        } else {
            commit();
            type = 9; //ref
            linkedCells = cells;
        }
        return true;
    }


    /**
     * Converts the operand through evaluateInto and rejects numbers outside the int range with
     * error 3. Fractions are not rounded here, so 2.5 passes with its value unchanged.
     */
    public boolean evaluateInt(FormulaEvaluator ev) {
        boolean res = evaluateInto(ev);
        if (res &&
            ((value < Integer.MIN_VALUE) ||
             (value > Integer.MAX_VALUE))) {
            setError((short) 3);
            res = false;
        }
        return res;
    }

    /**
     * A blank argument takes dft instead of being converted, so an omitted argument gets the
     * default rather than the 0 a blank would give.
     */
    public boolean evaluateIntOr(FormulaEvaluator ev,
                                 int dft) {
        if (isEmpty()) {
            setInt(dft);
            return true;
        }
        return evaluateInt(ev);
    }


    /**
     * Converts the operand to a boolean and returns whether that worked. Booleans pass as they
     * are. With strict only a value that resolves to a boolean succeeds; without strict, numbers
     * are relabeled as booleans with their value kept, and other kinds are converted through
     * evaluateInto first.
     */
    public boolean evaluate(FormulaEvaluator ev,
                            boolean strict) {
        if (isBoolean()) {
            return true;
        }
        // Only the type changes, so a number such as 5 stays 5; evaluateBoolean is what squeezes
        // the value to 0 or 1.
        if (!strict && isNumber()) {
            type = 3; //boo
            return true;
        }
        resolve(ev);
        boolean res = false;
        // A second pass happens only after evaluateInto, which leaves either a number or an error,
        // so the loop ends on that pass at the latest.
        while (true) {
            switch (type) {
            case 1: //num
                if (!strict) {
                    type = 3; //boo
                    res = true;
                }
                break;
            case 3: //boo
                res = true;
                break;
            default:
                if (!isError() && !strict) {
                    // convert the resolved value and check its new state again
                    evaluateInto(ev);
                    continue;
                }
                break;
            }
            return res;
        }
    }


    /**
     * Non-strict boolean conversion that also normalizes the value to 0.0 or 1.0; for example 5
     * becomes 1.0 and -0.0 becomes 0.0, so compareValue's subtraction of booleans stays within
     * -1..1.
     */
    public boolean evaluateBoolean(FormulaEvaluator ev) {
        if (isBoolean()) {
            return true;
        }
        boolean now = evaluate(ev,
                               false);
        if (now) {
            value = (value == 0.0) ? 0.0 : 1.0;
            type = 3; //boo
        }
        return now;
    }


    /**
     * A blank takes the boolean empty instead of being converted; any other operand goes through
     * evaluate with strict.
     */
    public boolean evaluateOrBlank(FormulaEvaluator ev,
                                   boolean empty,
                                   boolean strict) {
        if (isEmpty()) {
            setBoolean(empty);
            return true;
        }
        return evaluate(ev,
                        strict);
    }


    /**
     * Converts the operand to a number in place and returns whether that worked. References are
     * first reduced to one value: a cell is loaded from its sheet, a range picks the cell for the
     * current formula position, and arrays pick one element through evaluateRef. Booleans and
     * blanks then keep their value as a number, text is parsed (or counts as 0 under strict
     * types), and anything else becomes error 3 unless it already holds an error.
     */
    public boolean evaluateInto(FormulaEvaluator ev) {
        if (isNumber()) {
            return true;
        }
        if (isSingleCell()) {
            if (sheet == null) {
                setError((short) 4);
                return false;
            }
            // If the loaded cell holds a number, the method returns here; otherwise the cell is
            // loaded again through loadValue and goes through the conversions below.
            if (loadCell(sheet, startRow, startCol,
                                  this) && isNumber()) {
                return true;
            }
            loadValue(sheet.getCell(startRow, startCol));
        } else if (isRange()) {
            resolveRelative(ev);
        } else if (isPendingValue()) {
            evaluateRef(ev, cells);
        } else if (isEditMode()) {
            evaluateRef(ev, linkedCells);
        }
        if (isNumber()) {
            return true;
        }
        // Only the type changes: a boolean keeps its value, 0 or 1, as the number, and a blank
        // becomes the number already stored in value.
        if (isBoolean() || isEmpty()) {
            type = 1; //num
            return true;
        }
        if (isString()) {
            // Under strict types any text counts as 0 and is never parsed, so "12" gives 0 rather
            // than 12.
            if ((ev != null) && ev.book.strictTypes) {
                type = 1; //num
                value = 0.0;
                return true;
            }
            // parse has to leave the number in value, since only the type is set afterwards; text
            // that does not read as a number falls through to error 3.
            if (parse(owner, text.toString(), null)) {
                type = 1; //num
                return true;
            }
        }
        if (!isError()) {
            setError((short) 3);
        }
        return false;
    }


    /**
     * Shorthand for evaluateInto with the evaluator given at construction.
     */
    public final boolean evaluateDefault() {
        return evaluateInto(context);
    }

    /**
     * Prepares a reference for a function that walks a range. A cell reference becomes a 1x1 range
     * by copying its start into its end bounds, and a range passes. Any other kind gets error 7
     * (an error already present is kept), and a range without a sheet gets error 4.
     */
    public boolean prepareCalc() {
        switch (type) {
        case 6: //range
            break;
        case 5: //cell ref
            endRow = startRow;
            endCol = startCol;
            type = 6; //range
            break;
        default:
            if (!isError()) {
                setError((short) 7);
            }
            return false;
        }
        if (sheet == null) {
            setError((short) 4);
            return false;
        }
        return true;
    }


    /**
     * Same as evaluateInt with the short range -32768..32767; for example 40000 gives error 3.
     */
    public boolean evaluateShort(FormulaEvaluator evaluator) {
        boolean res = evaluateInto(evaluator);
        if (res &&
            ((value < Short.MIN_VALUE) ||
             (value > Short.MAX_VALUE))) {
            setError((short) 3);
            res = false;
        }
        return res;
    }


    /**
     * Converts the operand to text. Text passes, and references and arrays are resolved first.
     * Under strict types any non-text result is error 3, an error is kept and returns false, and
     * any other value is formatted through owner. evaluator must not be null once the value is not
     * already text, because its book is read.
     */
    public boolean evaluateString(FormulaEvaluator evaluator) {
        if (isString()) {
            return true;
        }
        resolve(evaluator);
        if (isString()) {
            return true;
        }
        if (evaluator.book.strictTypes) {
            setError((short) 3);
            return false;
        }
        if (isError()) {
            return false;
        }
        try {
            // The existing string buffer is reused when present, emptied before formatting writes into it.
            if (text == null) {
                text = new StringSink();
            }
            text.setLength(0);
            formatTo(text, owner);
            type = 2; //str
            return true;
        } catch (OutOfMemoryError ex) {
            setError((short) 7);
        }
        return false;
    }

    /**
     * A blank argument takes the text dft; any other operand goes through evaluateString.
     */
    public boolean evaluateStringOr(FormulaEvaluator evaluator,
                                    String dft) {
        if (isEmpty()) {
            setText(dft);
            return true;
        }
        return evaluateString(evaluator);
    }

    /**
     * Reduces a reference or array operand, in place, to the single value it stands for; plain
     * values stay as they are. A number at either infinity becomes error 6, selections and ranges
     * across sheets cannot be reduced (error 3), and a cell without a sheet gives error 4.
     */
    public void resolve(FormulaEvaluator evaluator) {
        switch (type) {
        case 1: //num
            if ((value <= Double.NEGATIVE_INFINITY) ||
                (value >= Double.POSITIVE_INFINITY)) {
                setError((short) 6);
            }
            break;
        case 7: //selection
        case 8: //table
            setError((short) 3);
            break;
        case 5: //cell ref
            if (sheet == null) {
                setError((short) 4);
            } else {
                loadCell(sheet, startRow, startCol,
                               this);
            }
            break;
        case 6: //range
            resolveRelative(evaluator);
            break;
        case 10: //pend
            evaluateRef(evaluator, cells);
            break;
        case 9: //ref
            evaluateRef(evaluator, linkedCells);
            break;
        default:
            break;
        }
    }

    /**
     * Accepts numbers from 0 to Character.MAX_VALUE (65535); negatives and larger values give
     * error 3, while fractions such as 65.5 pass unchanged.
     */
    public boolean evaluateChar(FormulaEvaluator ev) {
        boolean res = evaluateInto(ev);
        if (res && (isNegative() ||
                    (value > Character.MAX_VALUE))) {
            setError((short) 3);
            res = false;
        }
        return res;
    }

    /**
     * A blank argument takes dft as an int; any other operand goes through evaluateChar.
     */
    public boolean evaluateCharOr(FormulaEvaluator ev,
                                  int dft) {
        if (isEmpty()) {
            setInt(dft);
            return true;
        }
        return evaluateChar(ev);
    }


    /**
     * Besides clearing the Cell value, drops the sheet, workbook and array links. The selection
     * Region is only emptied, so later selection code can refill the same object.
     */
    @Override
    public void clear() {
        super.clear();
        tableRef = null;
        sheet = null;
        if (selection != null) {
            selection.clear();
        }
        linkedCells = null;
        cells = null;
    }


    /**
     * Orders two values for sorting and lookup. Values of the same kind compare by content:
     * numbers through compareRounded, text through the evaluator's collator, and booleans and
     * errors by their stored codes. Mixed kinds follow the rules below, and as a last resort the
     * type codes are compared. ev must not be null, since its book and context are read.
     */
    public int compareValue(Cell other,
                            FormulaEvaluator ev) {
        if (type ==
            other.type) {
            if (isNumber()) {
                return MathUtil.compareRounded(value, other.value);
            }
            if (isString()) {
                // Strings compare through the evaluator's collator, so the order follows its rules
                // rather than raw char codes; case does not count.
                return text.compare(ev.context.host,
                                            other.text, true);
            }
            if (isBoolean()) {
                // With booleans held as 0 or 1 this subtraction gives -1, 0 or 1.
                return (int) value -
                        (int) other.value;
            }
            if (isError()) {
                int left = (int) value;
                int right = (int) other.value;
                return ((left < right) ? -1 :
                        ((left == right) ? 0 : 1));
            }
            return 0;
        }

        // Under strict types, numbers and booleans compare by value while text and blanks count as
        // 0; for example "abc" against FALSE gives 0, and 2 against "x" is greater. If either side
        // is some other kind, such as an error, the order falls back to the type codes.
        if (ev.book.strictTypes) {
            double ax;
            double bx;
            if (!isNumber() && !isBoolean()) {
                if (!isString() && !isEmpty()) {
                    int x = ((type < other.type) ? -1 :
                             ((type == other.type) ? 0 : 1));
                    return x;
                }
                ax = 0.0; //empty or string
            } else {
                ax = value;
            }
            if (!other.isNumber() && !other.isBoolean()) {
                if (!other.isString() && !other.isEmpty()) {
                    int x = ((type < other.type) ? -1 :
                             ((type == other.type) ? 0 : 1));
                    return x;
                }
                bx = 0.0; //empty or string
            } else {
                bx = other.value;
            }
            return MathUtil.compareRounded(ax, bx);
        }
        // Without strict types a blank equals 0, FALSE or empty text; for example blank against 3
        // returns compareRounded(0, 3), which is negative. Other mixes, including a blank against
        // non-empty text, are ordered by type code.
        if (other.isEmpty()) {
            if (isNumber() || isBoolean()) {
                return MathUtil.compareRounded(value,
                                               0.0);
            }
            if (isString() &&
                (text.length ==
                 0)) {
                return 0;
            }
        } else if (isEmpty()) {
            if (other.isNumber() || other.isBoolean()) {
                return MathUtil.compareRounded(0.0,
                                               other.value);
            }
            if (other.isString() &&
                (other.text.length ==
                 0)) {
                return 0;
            }
        }
        return ((type < other.type) ? -1 :
                ((type == other.type) ? 0 : 1));
    }


    @Override
    public int compare(CopyableValue other) {
        return super.compare(other);
    }


    /**
     * The cast requires the source to be a CellRange; any other CopyableValue throws
     * ClassCastException.
     */
    @Override
    public void copy(CopyableValue source,
                     CopyInfo info) {
        copyFrom((CellRange) source);
    }


    /**
     * Copies the sheet, workbook, sheet indexes and bounds, then the value. A selection source
     * copies its areas into this operand's Region, reusing the Region when one exists. A linked or
     * pending array source is not copied element by element: this operand becomes type 9 sharing
     * the source's active ArrayBlock, and it returns before the Cell fields are copied.
     */
    public void copyFrom(CellRange source) {
        tableRef = source.tableRef;
        sheet = source.sheet;
        firstIndex = source.firstIndex;
        startRow = source.startRow;
        startCol = source.startCol;
        lastIndex = source.lastIndex;
        endRow = source.endRow;
        endCol = source.endCol;
        if (source.isSelection()) {
            if (selection != null) {
                selection.replaceWith(source.selection);
            } else {
                selection = new Region(source.
                        selection);
            }
        } else if (source.isReference()) {
            type = 9; //ref
            linkedCells = source.getActiveCells();
            return;
        }
        super.copyFrom((Cell) source);
    }


    /**
     * A null source leaves the operand unchanged; any other source has to be a CellRange, or the
     * cast throws.
     */
    public void copyFromInterface(CellValue in) {
        if (in == null) {
            return; //keep existing value
        }
        copyFrom((CellRange) in);
    }


    /**
     * Copies into this operand the element of row that belongs to the cell being computed. When
     * the current formula's hasFlag8 holds, the offset is the current cell minus the formula's
     * first row and column; while the evaluator is busy, ev.rangeDepth and ev.lastRow give the row
     * and column offsets. With no evaluator or no current item the offset stays 0,0.
     */
    public void evaluateRef(FormulaEvaluator ev,
                            ArrayBlock row) {
        int rrow = 0;
        int rcol = 0;
        if (ev != null) {
            FormulaCell2 cell = ev.currentItem;
            if (cell != null) {
                FormulaCell formula = cell.formula;
                if (!ev.isBusy) {
                    if (formula.hasFlag8()) {
                        rrow = cell.row -
                                formula.getFirstRow();
                        rcol = cell.column -
                                formula.getFirstCol();
                    }
                } else {
                    rrow = ev.rangeDepth;
                    rcol = ev.lastRow;
                }
            }
        }
        // A single-row or single-column array repeats along that axis. For example, a 3x1 array
        // read at offset (1,2) takes row 1 because the column offset is reset to 0, while offset
        // (4,2) gives error 7 because 4 >= 3.
        int srow = row.rows();
        if (srow == 1) {
            rrow = 0;
        }
        int scol = row.cols();
        if (scol == 1) {
            rcol = 0;
        }
        if ((rrow < srow) && (rcol < scol)) {
            copyFrom(row.get(rrow, rcol));
        } else {
            setError((short) 7);
        }
    }


    /**
     * Picks the one cell of a range that belongs to the formula being computed and loads it into
     * this operand. Without hasFlag8, the evaluator's current row and column are used. A
     * one-column range takes the current row and a one-row range the current column, and a
     * one-cell range always gives its cell. For example, a range over rows 2..10 of one column,
     * read from row 5, loads row 5 of that column, and read from row 12 gives error 3.
     */
    public void resolveRelative(FormulaEvaluator ev) {
        int rrow = 0;
        int rcol = 0;
        FormulaCell2 cell = null;
        if (ev != null) {
            cell = ev.currentItem;
            if (!ev.isBusy) {
                // While savedTop is set, no current position is read, so rrow and rcol stay 0.
                if (ev.savedTop ==
                    null) {
                    rrow = ev.getRow();
                    rcol = ev.getCurCol();
                }
            } else {
                // While the evaluator is busy, ev.rangeDepth and ev.lastRow act as row and column
                // offsets from the range's start.
                rrow = startRow + ev.rangeDepth;
                rcol = startCol + ev.lastRow;
            }
        }
        // Under hasFlag8, the offset is added only along an axis wider than one; a range one
        // column wide always uses its start column, so every formula row reads the same column.
        if ((cell != null) &&
            cell.formula.hasFlag8()) {
            if (!ev.isBusy) {
                rrow = ((startRow !=
                         endRow) ? startRow +
                        (cell.row -
                         cell.formula.getFirstRow()) : startRow);
                rcol = ((startCol !=
                         endCol) ? startCol +
                        (cell.column -
                         cell.formula.getFirstCol()) : startCol);
            } else {
                rrow = ((startRow !=
                         endRow) ? startRow +
                        ev.rangeDepth : startRow);
                rcol = ((startCol !=
                         endCol) ? startCol +
                        ev.lastRow : startCol);
            }
        } else if ((startCol ==
                    endCol) && (rrow >= startRow) &&
                   (rrow <= endRow)) { //col
            rcol = startCol;
        } else if ((startRow ==
                    endRow) && (rcol >= startCol) &&
                   (rcol <= endCol)) { //row
            rrow = startRow;
        } else if ((startRow ==
                    endRow) && (startCol ==
                                endCol)) { //one
            rrow = startRow;
            rcol = startCol;
        }
        // A missing sheet or a position outside the bounds gives error 7 under hasFlag8 and error
        // 3 otherwise.
        if ((sheet == null) || (rrow < startRow) ||
            (rrow > endRow) || (rcol < startCol) ||
            (rcol > endCol)) {
            setErrorType((cell != null) && cell.formula.
              hasFlag8()
              ? 7
              : 3);
        } else {
            loadCell(sheet, rrow, rcol, this);
        }
    }


    public final ArrayBlock getCells() {
        return cells;
    }


    public final ArrayBlock getLinkedCells() {
        return linkedCells;
    }


    public final int getStartCol() {
        return startCol;
    }


    public final int getEndCol() {
        return endCol;
    }


    /**
     * Inclusive width; for example columns 2..4 give 3.
     */
    public final int getColCount() {
        return (endCol - startCol +
                1);
    }


    /**
     * Returns a new Cell copied from the sheet cell when the point lies inside this range, or null
     * outside it; valueOf also gives null when the sheet returns no cell.
     */
    Cell getValueAt(int crow,
                    int ccol) {
        return (containsPoint(crow, ccol) ? valueOf(sheet.getCell(crow, ccol)) : null);
    }


    /**
     * Same as getValueAt, but tests the point against the area rng rather than this operand's
     * bounds.
     */
    Cell getValueIn(Range rng,
                    int crow,
                    int ccol) {
        return (rng.containsCell(crow, ccol) ? valueOf(sheet.getCell(crow, ccol)) : null);
    }


    /**
     * Writes only to the start cell of a cell or range reference; other kinds and a missing sheet
     * leave the sheet unchanged.
     */
    public void writeNumber(double value) throws CellException {
        if (isSimpleRef()) {
            if (sheet != null) {
                sheet.setNumber(getStartRow(),
                                getStartCol(),
                                value);
            }
        }
    }


    /**
     * Returns the value at flat position rel, or null when rel lies outside the operand. A range
     * or array is read along its longer side, or down its rows when above is set. A selection
     * walks its areas in order, and a number or text is its own position 0. With strict, hidden
     * rows and columns are skipped so that rel counts only visible cells.
     */
    public Cell getNeighbor(int rel,
                            boolean strict,
                            boolean above) {
        Cell x = null;
        switch (type) {
        case 7: //selection
            if (sheet == null) {
                return null;
            }
            int rangeCount = selection.size();
            int sum = 0;
            for (int rangeIndex = 0;
                         rangeIndex < rangeCount; ++rangeIndex) {
                Range rng = selection.rangeAt(rangeIndex);
                int mrow = rng.getRowCount();
                int mcol = rng.getColumnCount();
                // Each selection area contributes its longer side (its height when above is set),
                // so for areas 3x1 then 1x4 item 5 is the third cell of the second.
                int count = above
                        ? sizeOf(true, strict, rng.getTop(),
                                 rng.getBottom())
                        : MathUtil.max(sizeOf(true, strict,
                        rng.getTop(),
                        rng.getBottom()), sizeOf(false, strict,
                        rng.getLeft(),
                        rng.getRight()));
                if (rel < (sum += count)) {
                    rel -= sum - count;
                    int crow = rng.getTop();
                    int ccol = rng.getLeft();
                    // The area is walked down its rows when above is set or when it is at least as
                    // tall as it is wide; otherwise it is walked across its columns, with hidden
                    // ones skipped under strict.
                    if (above || (mrow >= mcol)) {
                        crow += rel + ((strict)
                                      ? countHidden(true, rel,
                                crow, rng.getBottom()) : 0);
                    } else {
                        ccol += rel + ((strict)
                                      ? countHidden(false, rel,
                                ccol, rng.getRight()) : 0);
                    }
                    x = getValueIn(rng, crow, ccol);
                    break;
                }
            }
            break;

        case 9: //ref
        case 10: //pend
            int crow = 0;
            int ccol = 0;
            ArrayBlock row = getActiveCells();
            int srow = row.rows();
            int scol = row.cols();
            // Arrays have no hidden rows or columns, so rel indexes the rows directly (or the
            // columns of a wide array), and any position outside the block gives null.
            if (above || (srow >= scol)) {
                crow += rel;
            } else {
                ccol += rel;
            }
            if ((crow >= 0) && (crow < srow) &&
                (ccol >= 0) && (ccol < scol)) {
                x = row.get(crow, ccol);
            }
            break;

        case 5: //single
            if ((sheet == null) || (rel != 0)) {
                return null;
            }
            // A single cell in a hidden row or column has no visible position under strict, so it
            // returns null.
            if (strict && (sheet.getRowInfo(startRow).isHidden() ||
                           sheet.getColInfo(startCol).isHidden())) {
                return null;
            }
            x = valueOf(sheet.getCell(startRow, startCol));
            break;

        case 6: //range
            if (sheet == null) {
                return null;
            }
            // A tall range (or any range when above is set) is read down its last column, and a
            // wide one along its last row. With strict, a non-zero count of hidden columns (or
            // rows) from countHiddenFrom for rel makes the position null.
            if (above || (getRowCount() >=
                          getColCount())) {
                if ((strict) &&
                    (countHiddenFrom(false, rel) > 0)) {
                    return null;
                }
                // Hidden rows before the target are added so that rel counts visible rows. For
                // example, with rows 1..10, row 3 hidden and rel 2, countHidden returns 1, so row
                // 1+1+2 = 4 is read, which is the third visible row.
                crow = startRow + ((strict)
                                   ? countHiddenFrom(true,
                        rel) : 0) +
                        rel;
                ccol = endCol;
            } else {
                if ((strict) &&
                    (countHiddenFrom(true, rel) > 0)) {
                    return null;
                }
                crow = endRow;
                ccol = startCol + ((strict)
                                   ? countHiddenFrom(false,
                        rel) : 0) +
                        rel;
            }
            x = getValueAt(crow, ccol);
            break;

        case 4: //blank
            if (rel != 0) {
                return null;
            }
            // A blank at position 0 yields a new Cell holding the integer 1, not this operand.
            x = new Cell();
            x.setInt(1);
            return x;

        case 1: //num
        case 2: //str
            if (rel != 0) {
                return null;
            }
            x = this;
            break;
        }
        return x;
    }


    /**
     * Counts the flat positions that getNeighbor accepts. That is the longer side of a range (its
     * row count when above is set), the sum of the areas' lengths for a selection, the rows or the
     * longer side of an array, and 1 for a number, text, blank or single cell. With strict, hidden
     * rows and columns are left out. For example, a 4x2 range counts 4 and a 2x5 range counts 5. A
     * reference without a sheet counts 0, and kinds not listed count 0.
     */
    public int countItems(boolean strict,
                          boolean above) {
        int len = 0;
        switch (type) {
        case 7: //selection
            if (sheet == null) {
                return 0;
            }
            int rangeCount = selection.size();
            for (int rangeIndex = 0;
                         rangeIndex < rangeCount; ++rangeIndex) {
                Range rng = selection.rangeAt(rangeIndex);
                len += above
                        ? sizeOf(true, strict, rng.getTop(),
                                 rng.getBottom())
                        : MathUtil.max(sizeOf(true,
                        strict, rng.getTop(),
                        rng.getBottom()), sizeOf(false, strict, rng.getLeft(),
                        rng.getRight()));
            }
            break;
        case 1: //num
        case 2: //str
        case 4: //blank
        case 5: //single
            len = 1;
            break;
        case 6: //range
            if (sheet != null) {
                if (above) {
                    len = sizeOfSpan(true, strict);
                } else {
                    len = MathUtil.max(sizeOfSpan(true, strict),
                                       sizeOfSpan(false, strict));
                }
            }
            break;
        case 9: //ref
        case 10: //pend
            ArrayBlock row = getActiveCells();
            len = above ? row.rows() : MathUtil.max(row.rows(),
                    row.cols());
            break;
        }
        return len;
    }


    /**
     * Builds a two-level array of Cell copies for a range or a selection; other kinds leave out
     * unchanged. With up, each line is one row, taken from the bottom row upward, holding len
     * cells read from left to right. Otherwise each line is one column, taken from the rightmost
     * leftward, holding len cells read downward. Positions past the area stay null.
     */
    public void fillArray(NestedArray out,
                          int len,
                          boolean up,
                          boolean strict) {
        switch (type) {
        case 7: //selection
            if (sheet == null) {
                return;
            }
            int rangeCount = selection.size();
            int maxRows = 0;
            int maxCols = 0;
            for (int rangeIndex = 0;
                         rangeIndex < rangeCount; ++rangeIndex) {
                Range rng = selection.rangeAt(rangeIndex);
                maxRows = MathUtil.max(maxRows, rng.getRowCount());
                maxCols = MathUtil.max(maxCols, rng.getColumnCount());
            }
            // A selection gets as many lines as its tallest area has rows (up) or its widest area
            // has columns, so shorter areas leave some lines partly null.
            int outcount = (up ? maxRows : maxCols);
            setArrayOfArrays(out,
                             Cell.class,
                             outcount);
            // Each line is filled with len nulls first, so positions that no area reaches stay
            // null instead of holding older content.
            for (int j = 0; j < outcount; ++j) {
                NestedArray line = (NestedArray) out.
                        elementAt(j);
                line.ensureCapacity(len, true);
                for (int k = 0; k < len; ++k) {
                    line.setElementAt(k, null);
                }
            }
            // start is the position in each line where the current area's cells begin, and the
            // loop stops once len positions are used.
            int start = 0;
            int rangeIndex = 0;
            while ((rangeIndex < rangeCount) &&
                   (start < len)) {
                Range rng = selection.rangeAt(rangeIndex);
                int mrow = rng.getRowCount();
                int mcol = rng.getColumnCount();
                for (int lineIndex = 0; lineIndex < outcount;
                     ++lineIndex) {
                    NestedArray line = (NestedArray) out.
                            elementAt(lineIndex);
                    if (up) {
                        int rrow = rng.getBottom() -
                                lineIndex +
                                ((strict)
                                 ? countHidden(true,
                                               rng.getBottom() -
                                               rng.getTop() + lineIndex,
                                               rng.getTop(),
                                               rng.getBottom()) : 0);
                        for (int k = 0; k < mcol; ++k) {
                            int pos = start +
                                    k;
                            if (pos < len) {
                                int rcol = rng.getLeft() +
                                        k + ((strict)
                                             ? countHidden(false,
                                        k,
                                        rng.getLeft(),
                                        rng.getRight()) : 0);
                                line.setElementAt(pos,
                                           getValueIn(rng,
                                        rrow, rcol));
                            }
                        }
                    } else { //across
                        int rcol = rng.getRight() -
                                lineIndex +
                                ((strict)
                                 ? countHidden(false,
                                               rng.getRight() -
                                               rng.getLeft() + lineIndex,
                                               rng.getLeft(),
                                               rng.getRight()) : 0);
                        for (int k = 0; k < mrow; ++k) {
                            int pos = start +
                                    k;
                            if (pos < len) {
                                int rrow = rng.getTop() +
                                        k + ((strict)
                                             ? countHidden(true,
                                        k,
                                        rng.getTop(),
                                        rng.getBottom()) : 0);
                                line.setElementAt(pos,
                                           getValueIn(rng,
                                        rrow, rcol));
                            }
                        }
                    }
                }
                // The next area starts after this one's visible width (up) or visible height; for
                // example, areas 2 and 3 columns wide place the second area's cells from position
                // 2.
                start +=
                        (up ? sizeOf(false, strict, rng.getLeft(),
                                     rng.getRight())
                                : sizeOf(true, strict, rng.getTop(),
                                         rng.getBottom()));
                ++rangeIndex;
            }
            break;
        case 6: //range
            if (sheet != null) {
                int mrow = getRowCount();
                int mcol = getColCount();
                if (up) {
                    setArrayOfArrays(out, Cell.class,
                            mrow);
                    for (int lineIndex = 0;
                                 lineIndex < mrow; ++lineIndex) {
                        NestedArray line = (NestedArray) out.
                                elementAt(lineIndex);
                        line.ensureCapacity(len, true);
                        for (int pos = 0;
                                     pos < len; ++pos) {
                            // Line lineIndex reads row endRow - lineIndex, so rows 5..7 give lines
                            // for rows 7, 6 and 5; hidden rows shift it under strict.
                            int rrow = (endRow -
                                        lineIndex) + ((strict)
                                    ? countHiddenFrom(true,
                                    endRow -
                                    startRow + lineIndex) :
                                    0);
                            int rcol = (startCol +
                                        pos) + ((strict)
                                    ? countHiddenFrom(false,
                                    pos) : 0);
                            // getValueAt returns null past endCol, so a len wider than the range
                            // leaves nulls at the end of each line.
                            line.setElementAt(pos,
                                       getValueAt(rrow, rcol));
                        }
                    }
                } else { //across
                    setArrayOfArrays(out, Cell.class,
                            mcol);
                    for (int lineIndex = 0;
                                 lineIndex < mcol; ++lineIndex) {
                        NestedArray line = (NestedArray) out.
                                elementAt(lineIndex);
                        line.ensureCapacity(len, true);
                        for (int pos = 0;
                                     pos < len; ++pos) {
                            int rrow = (startRow +
                                        pos) + ((strict)
                                    ? countHiddenFrom(true,
                                    pos) : 0);
                            // Across mode mirrors up: line lineIndex reads column endCol -
                            // lineIndex, and pos walks down from startRow.
                            int rcol = (endCol -
                                        lineIndex) + ((strict)
                                    ? countHiddenFrom(false,
                                    endCol -
                                    startCol + lineIndex) :
                                    0);
                            line.setElementAt(pos,
                                       getValueAt(rrow, rcol));
                        }
                    }
                }
            }
            break;
        }
    }


    public final CellRange getParent() {
        return parent;
    }


    /**
     * Copies the bounds of a cell (as a one-cell range) or a range into range and returns true;
     * for any other kind it returns false and leaves range untouched.
     */
    public boolean fillRange(Range range) {
        boolean res = true;
        if (isSingleCell()) {
            range.setBounds2(startRow, startCol, startRow,
                             startCol);
        } else if (isRange()) {
            range.setBounds2(startRow, startCol, endRow, endCol);
        } else {
            res = false;
        }
        return res;
    }


    /**
     * Describes a cell, range or range across sheets as a RangeRef. It returns null for a cell or
     * range without a sheet, for a range across sheets without a workbook, and for every other
     * kind.
     */
    public RangeRef toRangeRef() {
        RangeRef ref = null;
        if (isSingleCell()) {
            if (sheet != null) {
                ref = new RangeRef(startRow, startCol,
                                   startRow, startCol,
                                   sheet);
            }
        } else if (isRange()) {
            if (sheet != null) {
                ref = new RangeRef(startRow, startCol, endRow,
                                   endCol, sheet);
            }
        } else if (isTable() && (tableRef != null)) {
            // A range across sheets names both its first and last sheet, looked up through
            // getSheetForce by index.
            ref = new RangeRef(startRow, startCol, endRow,
                               endCol, tableRef.getSheetForce(firstIndex),
                               tableRef.getSheetForce(lastIndex));
        }
        return ref;
    }


    /**
     * Describes the operand as sheets plus areas in refs, clearing refs first, and returns whether
     * the kind could be described. Other kinds return false and leave refs untouched.
     */
    public boolean fillRefs(RangeSet refs) {
        boolean res = true;
        if (isSingleCell()) {
            refs.clear();
            if (sheet != null) {
                refs.addSheet(sheet);
            }
            refs.resetArea();
            refs.setCell(startRow, startCol);
        } else if (isRange()) {
            refs.clear();
            if (sheet != null) {
                refs.addSheet(sheet);
            }
            refs.setArea(startRow, startCol, endRow, endCol);
        } else if (isTable() && (tableRef != null)) {
            refs.clear();
            // Sheets are added from lastIndex down to firstIndex, so refs receives them in reverse
            // index order.
            for (int index = lastIndex; index >= firstIndex;
                         --index) {
                refs.addSheet(tableRef.getSheetForce(index));
            }
            refs.setArea(startRow, startCol, endRow, endCol);
        } else if (isSelection()) {
            refs.clear();
            // A selection uses its Region's own sheet and falls back to the operand's sheet only
            // when the Region has none.
            if (selection.sheet != null) {
                refs.addSheet(selection.sheet);
            } else if (sheet != null) {
                refs.addSheet(sheet);
            }
            for (int index = 0;
                         index < selection.size();
                         ++index) {
                refs.addRange(selection.rangeAt(index));
            }
        } else {
            res = false;
        }
        return res;
    }


    public Region getSelection() {
        return selection;
    }


    /**
     * Writes the operand's areas into region: one area on this operand's sheet for a cell or
     * range, or a full copy for a selection. Other kinds return false and leave region untouched.
     */
    public boolean fillSelection(Region region) {
        boolean res = true;
        if (isSingleCell()) {
            region.setSheetRange(sheet, startRow, startCol,
                                 startRow, startCol);
        } else if (isRange()) {
            region.setSheetRange(sheet, startRow, startCol,
                                 endRow, endCol);
        } else if (isSelection()) {
            region.replaceWith(selection);
        } else {
            res = false;
        }
        return res;
    }


    /**
     * Runs countHidden over this operand's rows (hb) or columns, from its first row or column to
     * its last.
     */
    private int countHiddenFrom(boolean hb,
                                int len) {
        return countHidden(hb, len, hb
                                   ? startRow : startCol,
                                   hb ? endRow : endCol);
    }


    // Counts hidden rows (hb) or columns from first, walking run by run
    // while the position stays within len visible places and not past last.
    private int countHidden(boolean hb,
                            int len,
                            int first,
                            int last) {
        int pos = first;
        int hidden = 0;
        CellRun run = (hb) ? sheet.getRowInfo(pos)
                           : sheet.getColInfo(pos);
        // The window widens by every hidden row or column found so far, so with len 2 and one
        // hidden row the scan reaches first+3 and counts hidden rows that lie before the third
        // visible one.
        while ((pos <= (first + hidden + len)) &&
               (pos <= last)) {
            if (run.isHidden()) {
                // Counts the hidden run only up to last, so the result stays within the range.
                hidden += Math.min(run.getEnd(), last) + 1 -
                        pos;
            }
            // Each step jumps to the row or column after the current run, so the cost depends on
            // the number of runs, not on the number of cells.
            pos = run.getEnd() + 1;
            run = run.getNext();
        }
        return hidden;
    }


    private int sizeOfSpan(boolean hb,
                           boolean strict) {
        return sizeOf(hb, strict, hb ? startRow
                                     : startCol,
                                     hb ? endRow : endCol);
    }


    /**
     * Counts the rows or columns from first to last inclusive, minus the hidden ones when strict
     * is set. For example, rows 1..10 with row 3 hidden give 10 - 1 = 9. Passing len - 1 lets
     * countHidden scan the whole span.
     */
    private int sizeOf(boolean hb,
                       boolean strict,
                       int first,
                       int last) {
        int len = last - first + 1;
        if (strict) {
            len -= countHidden(hb, len - 1, first, last);
        }
        return len;
    }


    public final int getStartRow() {
        return startRow;
    }


    public final int getEndRow() {
        return endRow;
    }


    public final int getRowCount() {
        return (endRow - startRow +
                1);
    }


    public final Sheet2 getSheet() {
        return sheet;
    }


    /**
     * Formats the value through the Cell formatter with owner as the collation source.
     */
    public final void writeTo(StringSink out) {
        super.formatTo(out, owner);
    }


    /**
     * Builds the String from only the first length chars, since the sink's char buffer can be
     * longer than its content.
     */
    public String toText() {
        StringSink out = new StringSink();
        writeTo(out);
        return new String(out.chars, 0,
                          out.length);
    }


    /**
     * Returns the linked array for type 9 and the owned array for every other type; the owned
     * array is null until beginValue or getOrCreateCells makes it.
     */
    public final ArrayBlock getActiveCells() {
        return (type != 9) ? cells : linkedCells; //ref
    }


    /**
     * Reports whether position loc can be written, returning false when the row or column it
     * depends on is hidden. A tall range checks its start column and a wide one its start row. A
     * selection finds the area holding loc and makes the matching check, and a single cell at loc
     * 0 checks both. Every other case, including a missing sheet, returns true.
     */
    public boolean isEditable(int loc) {
        switch (type) {
        case 6: //range
            if (sheet == null) {
                break;
            }
            if (getRowCount() >= getColCount()) {
                if (sheet.getColInfo(startCol).isHidden()) {
                    return false;
                }
            } else {
                if (sheet.getRowInfo(startRow).isHidden()) {
                    return false;
                }
            }
            break;
        case 7: //selection
            if (sheet == null) {
                break;
            }
            int rangeCount = selection.size();
            int sum = 0;
            for (int rangeIndex = 0;
                         rangeIndex < rangeCount; ++rangeIndex) {
                Range rng = selection.rangeAt(rangeIndex);
                int mrow = rng.getRowCount();
                int mcol = rng.getColumnCount();
                int count = MathUtil.max(mrow,
                                         mcol);
                if (loc < (sum += count)) {
                    loc -= sum - count;
                    if (mrow >= mcol) {
                        if (sheet.getColInfo(startCol).isHidden()) {
                            return false;
                        }
                    } else {
                        if (sheet.getRowInfo(startRow).isHidden()) {
                            return false;
                        }
                    }
                    break;
                }
            }
            break;
        case 5: //single
            if (sheet == null) {
                break;
            }
            if (loc == 0) {
                if (sheet.getRowInfo(startRow).isHidden()) {
                    return false;
                }
                if (sheet.getColInfo(startCol).isHidden()) {
                    return false;
                }
            }
            break;
        case 1: //num
        case 2: //str
            break;
        }
        return true;
    }


    public final boolean isReference() {
        return (type >= 9) &&
                (type <= 10); //ref,pend
    }


    /**
     * True for a range spanning at least two rows and two columns (with cond, also at least one
     * visible row and one visible column), for a selection whose first area has several cells, and
     * for an array that isMatrix reports. The loop over the selection returns on its first area.
     */
    public boolean hasMultipleCells(boolean cond) {
        switch (type) {
        case 6: //range
            if (cond) {
                int rowSpan = sizeOfSpan(true, cond);
                int colSpan = sizeOfSpan(false, cond);
                return (getRowCount() > 1) &&
                        (getColCount() > 1) &&
                        (rowSpan != 0) && (colSpan != 0);
            }
            return (getRowCount() > 1) &&
                    (getColCount() > 1);
        case 7: //selection
            int rangeCount = selection.size();
            for (int rangeIndex = 0;
                         rangeIndex < rangeCount; ++rangeIndex) {
                if (cond) {
                    Range rng = selection.rangeAt(rangeIndex);
                    int rowSpan = sizeOf(true, cond, rng.getTop(),
                                         rng.getBottom());
                    int colSpan = sizeOf(false, cond, rng.getLeft(),
                                         rng.getRight());
                    return rng.isMultiCell() &&
                            (rowSpan != 0) && (colSpan != 0);
                }
                Range rng = selection.rangeAt(rangeIndex);
                return rng.isMultiCell();
            }
            return false;
        case 9: //ref
        case 10: //pend
            return getActiveCells().isMatrix();
        default:
            return false;
        }
    }


    public final boolean isEditMode() {
        return (type == 9); //ref
    }


    public final boolean isPendingValue() {
        return (type == 10); //pend
    }


    public final boolean isSingleCell() {
        return (type == 5);
    }


    public final boolean isDeferred() {
        return (type == 11); //defer
    }


    public boolean containsPoint(int crow,
                                 int ccol) {
        return ((crow >= startRow) &&
                (crow <= endRow) &&
                (ccol >= startCol) &&
                (ccol <= endCol));
    }


    public final boolean isRange() {
        return (type == 6); //range
    }


    public final boolean isTable() {
        return (type == 8);
    }


    public final boolean isSimpleRef() {
        return isSingleCell() || isRange();
    }


    public final boolean isSelection() {
        return (type == 7);
    }


    /**
     * A non-boolean is converted in place with no evaluator. A cell reference is loaded, an array
     * uses its element 0,0, and text is parsed, so the operand holds a boolean afterwards when the
     * conversion works.
     */
    public final boolean isTrue() {
        return (isBoolean() ||
                evaluateBoolean(null)) && value != 0;
    }


    /**
     * Switches the operand to its owned array, creating that array on the first call. Existing
     * contents stay until a caller sizes them through setValueAt or resize.
     */
    public ArrayBlock beginValue() {
        if (cells == null) {
            cells = new ArrayBlock();
        }
        type = 10; //pend
        return cells;
    }


    public ArrayBlock getOrCreateCells() {
        if (cells == null) {
            cells = new ArrayBlock();
        }
        return cells;
    }


    /**
     * Returns the same ArrayBlock that beginValue made, now sized rows by cols and with type set
     * to 10.
     */
    public ArrayBlock setValueAt(int rows,
                                 int cols) {
        beginValue().setSize(rows, cols);
        return cells;
    }


    public final void negate() {
        value = -value;
    }


    /**
     * Sets only the start bounds; the end bounds keep their old values until prepareCalc copies
     * the start into them.
     */
    public void setCell(Sheet2 sh,
                        int row,
                        int col) {
        sheet = sh;
        startRow = row;
        startCol = col;
        type = 5; //single
    }


    /**
     * Orders each pair of bounds, so (row1 5, col1 4, row2 2, col2 1) gives rows 2..5 and columns
     * 1..4.
     */
    public void setRange(Sheet2 sh,
                         int row1,
                         int col1,
                         int row2,
                         int col2) {
        sheet = sh;
        if (row1 <= row2) {
            startRow = row1;
            endRow = row2;
        } else {
            startRow = row2;
            endRow = row1;
        }
        if (col1 <= col2) {
            startCol = col1;
            endCol = col2;
        } else {
            startCol = col2;
            endCol = col1;
        }
        type = 6; //range
    }


    public void setRangeRef(Sheet2 sh,
                            Range range) {
        setRange(sh, range.getTop(), range.getLeft(), range.getBottom(),
                 range.getRight());
    }


    /**
     * Orders the sheet indexes, rows and columns independently, like setRange, so swapped corners
     * name the same block; the sheet field is left as it was.
     */
    public void setTableRange(Workbook tab,
                              int index1,
                              int row1,
                              int col1,
                              int index2,
                              int row2,
                              int col2) {
        tableRef = tab;
        if (index1 <= index2) {
            firstIndex = index1;
            lastIndex = index2;
        } else {
            firstIndex = index2;
            lastIndex = index1;
        }
        if (row1 <= row2) {
            startRow = row1;
            endRow = row2;
        } else {
            startRow = row2;
            endRow = row1;
        }
        if (col1 <= col2) {
            startCol = col1;
            endCol = col2;
        } else {
            startCol = col2;
            endCol = col1;
        }
        type = 8; //table
    }


    /**
     * A reference made of several ranges (a selection).
     */
    public boolean isRegion() {
        return type == 7 && selection != null;
    }

    public Region getRegion() {
        return selection;
    }

    public void setResult(boolean result) {
        setBoolean(result);
    }

    /**
     * Makes the operand the error with the code (3 #VALUE!, 7 #N/A, ...).
     */
    public void setStatus(int code) {
        setError((short) code);
    }

    public void setSheetRange(Workbook book, int firstSheet, int top, int left, int lastSheet, int bottom, int right) {
        setTableRange(book, firstSheet, top, left, lastSheet, bottom, right);
    }

    public void setNumberValue(double value) {
        setNumber(value);
    }

    /**
     * An empty result of a formula is the number 0.
     */
    public void setEmptyAsZero() {
        if (isEmpty())
            setNumber(0.0);
    }

    /**
     * Takes over a value of an array (number, text, boolean or error).
     */
    public void loadValue(Cell value) {
        copyFrom(value);
    }

    /**
     * The choices of an array CHOOSE still to be evaluated, one flag per choice index (see
     * ChooseRecord and RefNode).
     */
    public StringSink formulaText;

    /**
     * Leaves the operand slot of a branch that is not evaluated empty.
     */
    public void advance() {
        clear();
    }

    public void skipPending() {
        clear();
    }

    public void clear(boolean keep) {
        clear();
    }

    /**
     * Takes the value of an array element that stops the array path.
     */
    /**
     * An add-in function reached through a name: the operand is the function's name.
     */
    public void addOperand(String name) {
        setText(name);
    }

    /**
     * Takes an element of an array argument as the operand's value.
     */
    /**
     * Converts the operand to a number (see evaluateInto).
     */
    /**
     * Adds one to the operand's number.
     */
    /**
     * A deferred call (type 11) makes its text only when asked (see evaluateInto(StringSink)).
     */
    public boolean isLazy() {
        return isDeferred();
    }

    /**
     * Writes the text of the value (the value as it is shown, without format).
     */
    public void evaluateInto(StringSink sink) {
        // A deferred operand is resolved through context before its text is written via appendTo
        // and writeTo.
        if (isDeferred() && context != null) {
            resolve(context);
        }
        appendTo(sink);
    }

    /**
     * Whether the reference spans more than one value in the orientation: more than one row when
     * byRows, else more than one column.
     */
    public boolean isActiveIn(boolean byRows) {
        if (isRange() || isTable()) {
            return byRows ? endRow > startRow : endCol > startCol;
        }
        // Arrays use the size of their active block; a missing block gives false.
        if (isPendingValue() || isEditMode()) {
            ArrayBlock block = getActiveCells();
            return block != null && (byRows ? block.getRowCount() > 1 : block.getColCount() > 1);
        }
        return false;
    }

    /**
     * Fills rows (NestedArrays of collation.Cell, columnCount values each) with the values of the
     * reference: with vertical every column of it gives a row, else every row.
     */
    public void fillRow(com.mirafen.collation.NestedArray rows, int columnCount, boolean vertical, boolean byRows) {
        int height;
        int width;
        ArrayBlock block = null;
        Sheet2 on = resolveSheet();
        // Arrays read from their active block. Cell and range references and ranges across sheets
        // read the sheet from resolveSheet, which for type 8 is the first sheet. Any other kind
        // gives one value per position, a copy of this operand.
        if (isPendingValue() || isEditMode()) {
            block = getActiveCells();
            height = block.getRowCount();
            width = block.getColCount();
        } else if (isSimpleRef() || isTable()) {
            height = endRow - startRow + 1;
            width = endCol - startCol + 1;
            if (isSingleCell()) {
                height = width = 1;
            }
        } else {
            height = width = 1;
        }
        // With vertical, each line runs down one column, so lines counts the columns and count the
        // rows; otherwise it is the reverse.
        int lines = vertical ? width : height;
        int count = vertical ? height : width;
        for (int line = 0; line < lines; line++) {
            com.mirafen.collation.NestedArray row = new com.mirafen.collation.NestedArray(Cell.class);
            // columnCount caps each line, and 0 or a negative value means no cap; for example, a
            // 3x5 range with columnCount 2 and vertical false gives 3 lines of 2 values.
            for (int i = 0; i < Math.min(count, columnCount > 0 ? columnCount : count); i++) {
                int r = vertical ? i : line;
                int c = vertical ? line : i;
                Cell value;
                if (block != null) {
                    value = new Cell();
                    value.copyFrom(block.getRow(r)[c]);
                } else if (isSimpleRef() || isTable()) {
                    // A missing sheet or an absent sheet cell becomes a blank Cell, so each line
                    // holds exactly its count of values.
                    value = valueOf(on == null ? null : on.getCell(startRow + r, startCol + c));
                    if (value == null) {
                        value = new Cell();
                    }
                } else {
                    value = new Cell();
                    value.copyFrom(this);
                }
                row.add(value);
            }
            rows.add(row);
        }
    }

    public void increment() {
        setNumber(value + 1);
    }

    public boolean isNumber(FormulaEvaluator ev) {
        return evaluateInto(ev);
    }

    public void useCell(Cell cell) {
        copyFrom(cell);
    }

    public void selectValue(Cell cell) {
        copyFrom(cell);
    }

    /**
     * Takes over the reference of another operand.
     */
    public void setSource(CellRange source) {
        copyFrom(source);
    }

    public void addCell(Cell cell) {
        copyFrom(cell);
    }

    public void setValue(Cell value) {
        copyFrom(value);
    }

    /**
     * Takes a value of a pivot table (GETPIVOTDATA).
     */
    public void setValue(com.mirafen.pivot.CellValue v) {
        if (v == null || v.isEmpty()) {
            clear();
        } else if (v.isNumeric()) {
            setNumber(v.getNumber());
        } else if (v.isBoolean()) {
            // The pivot value's number decides the boolean: any non-zero number is true.
            setBoolean(v.getNumber() != 0);
        } else if (v.isError()) {
            setError(v.getErrorCode());
        } else {
            Object o = v.getValue();
            setText(o == null ? "" : o.toString());
        }
    }

    public boolean evaluateDefault(FormulaEvaluator ev) {
        return evaluateInto(ev);
    }

    /**
     * Whether the operand is a reference to cells (ISREF): a cell, a range, a selection or a
     * range across sheets.
     */
    public boolean isReferenceType() {
        return type >= 5 && type <= 8;
    }

    public boolean isReferenceToken() {
        return isReferenceType();
    }

    /**
     * Whether the operand is a range of one sheet a criterion can be counted over.
     */
    public boolean isRangeValid() {
        return isSimpleRef() && sheet != null;
    }

    /**
     * Whether the operand is neither a reference nor an array (SUBTOTAL wants references).
     */
    public boolean isInvalidRef() {
        // True for type codes below 5 or above 10, that is, anything other than the reference and
        // array kinds.
        return type < 5 || type > 10;
    }

    /**
     * Whether the operand carries an array of values (a constant or a pending result).
     */
    public boolean isArray() {
        return isPendingValue() || isEditMode();
    }

    public void setChar(char c) {
        setText(String.valueOf(c));
    }

    /**
     * The number 0 (CEILING by 0, N of a non-number).
     */
    public void clearValue() {
        setNumber(0.0);
    }

    public void setErrorCode(int code) {
        setError((short) code);
    }

    /**
     * Makes the operand an array of the size (its cells are kept where they fit).
     */
    public void setArraySize(int rows, int cols) {
        beginValue().resize(rows, cols);
    }

    /**
     * A count argument (LEFT, RIGHT, ...): blank gives dft; negative counts are #VALUE!.
     */
    public boolean evaluateCount(FormulaEvaluator ev, int dft) {
        // A blank takes dft, and any value then has to be a non-negative int; for example -1 gives
        // error 3, while 2.7 passes unchanged.
        if (!evaluateIntOr(ev, dft)) {
            return false;
        }
        if (value < 0) {
            setError((short) 3);
            return false;
        }
        return true;
    }

    /**
     * The sheet the reference is on (the first sheet of a range across sheets).
     */
    public Sheet2 resolveSheet() {
        // A range across sheets with a workbook reports its first sheet; every other operand
        // reports its sheet field, which may be null.
        return type == 8 && tableRef != null ? tableRef.getSheetForce(firstIndex) : sheet;
    }

    /**
     * Loads the value of a sheet cell into the operand (blank when there is none).
     */
    /**
     * The text written for a reference a formula can no longer name (a defined name that is
     * gone): the literal of the error code. Error literals are the same in every book and every
     * language of function names.
     */
    static String formatRef(short code, int book, int language) {
        return Cell.errorLiteral(code);
    }

    /**
     * Always reports true; a null sheet, or a sheet with no cell there, leaves into cleared
     * through load.
     */
    static boolean loadCell(Sheet2 sheet, int row, int col, CellRange into) {
        load(into, sheet == null ? null : sheet.getCell(row, col));
        return true;
    }

    /**
     * Fills the block with the values of the sheet's cells top..bottom, left..right.
     */
    static void loadArea(Sheet2 sheet, int top, int left, int bottom, int right, ArrayBlock block) {
        // The block is sized before the loop so that getRow(r - top) covers every row, and each
        // cell is written in place into the row's existing Cell objects.
        block.resize(bottom - top + 1, right - left + 1);
        for (int r = top; r <= bottom; r++) {
            Cell[] row = block.getRow(r - top);
            for (int c = left; c <= right; c++) {
                load(row[c - left], sheet.getCell(r, c));
            }
        }
    }

    /**
     * Marks the operand as a deferred call to function; its value is produced only when it is
     * later resolved.
     */
    public final void setDeferred(AnalysisFunction function) {
        type = 11; //defer
        target = function;
    }


    /**
     * context serves evaluateDefault and the deferred text path, and owner serves parse and
     * formatTo.
     */
    public CellRange(FormulaEvaluator context,
                     CollationSource owner) {
        this.context = context;
        this.owner = owner;
    }


    @Override
    public CellArray newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }


    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Takes over the value of a sheet cell: its kind, number and text.
     */
    public void loadValue(com.mirafen.biff.Cell cell) {
        load(this, cell);
    }

    /**
     * A null cell clears into, and a text cell goes through setValue with its text. Any other cell
     * has its type code copied as it is, together with its number, so the operand takes the sheet
     * cell's kind code unchanged.
     */
    static void load(Cell into, com.mirafen.biff.Cell cell) {
        if (cell == null) {
            into.clear();
        } else if (cell.type == TEXT) {
            into.setValue(cell.text);
        } else {
            into.type = cell.type;
            into.value = cell.number;
        }
    }

    /**
     * The value of a sheet cell as a value of its own, or null for no cell.
     */
    static Cell valueOf(com.mirafen.biff.Cell cell) {
        // Returns a new, independent Cell, so callers can keep or change it without touching the
        // sheet.
        if (cell == null) {
            return null;
        }
        Cell c = new Cell();
        load(c, cell);
        return c;
    }

    public double numberValue() {
        return value;
    }

    /**
     * The next argument of a call: the operand above this one.
     */
    public CellRange next() {
        return parent;
    }

    public CollationSource getHost() {
        return owner;
    }

    public boolean isNegative() {
        return value < 0;
    }

    public boolean isZero() {
        return value == 0;
    }

    public int getBottom() {
        return endRow;
    }

    public int getRight() {
        return endCol;
    }

    // The value as the sheet model reads it (biff.CellValue).

    public boolean isRef() {
        return isSingleCell();
    }

    public boolean isArea() {
        return isRange();
    }

    public boolean isCollection() {
        return isSelection();
    }

    public boolean isFunc() {
        return isDeferred();
    }

    public AnalysisFunction getFunc() {
        return target;
    }

    public int getTop() {
        return startRow;
    }

    public int getLeft() {
        return startCol;
    }

    public int getColumnCount() {
        return getColCount();
    }

    public void getRange(Range range) {
        fillRange(range);
    }

    public Region getRanges() {
        return getSelection();
    }

    public boolean copyTo(Region ranges) {
        return fillSelection(ranges);
    }

    public ArrayBlock toBlock() {
        return getActiveCells();
    }

    /**
     * Adapter for the sheet model: flatten becomes getNeighbor's strict argument and copy becomes
     * its above argument.
     */
    public Cell valueAt(int index, boolean flatten, boolean copy) {
        return getNeighbor(index, flatten, copy);
    }

    public Cell getCell(int index, boolean local, boolean copy) {
        return getNeighbor(index, local, copy);
    }

    /**
     * Adapter for the sheet model: flatten and copy become countItems's strict and above
     * arguments.
     */
    public int sizeFor(boolean flatten, boolean copy) {
        return countItems(flatten, copy);
    }

    public int getCount(boolean local, boolean copy) {
        return countItems(local, copy);
    }

    /**
     * Adapter for the sheet model: the position check is isEditable for the same index.
     */
    public boolean isSetAt(int index) {
        return isEditable(index);
    }

    /**
     * The flag word setFlags keeps in startRow.
     */
    public int getFlags() {
        return startRow & 3;
    }

    public void appendTo(StringSink sink) {
        writeTo(sink);
    }

    public void setFrom(StringSink text) {
        setValue(text);
    }

    public void clearText() {
        clear();
    }

    public void setValue(CellValue value) {
        copyFromInterface(value);
    }

    public void assign(CellValue value) {
        copyFromInterface(value);
    }

    public void copyFrom(CellValue value) {
        copyFromInterface(value);
    }

    public void reset() {
        clear();
    }
}
