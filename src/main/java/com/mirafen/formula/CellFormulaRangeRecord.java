/*
 * Area reference token bound through a RangeRef2 to a workbook and one or more sheets. Each corner
 * is stored separately with its own relative flag. Relative corners are offset by the evaluator's
 * or writer's current row and column, then wrapped with a mask. execute pushes the resolved area
 * as an intersection when the token is a value token, as a plain range otherwise, or as a
 * multi-sheet range; advance resolves the same way through the check methods. The constructor and
 * setOpcodeType keep shared in step with isValueToken.
 */
package com.mirafen.formula;

import com.mirafen.biff.CellReferenceUtil;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

public class CellFormulaRangeRecord extends RefToken {
    public int firstRow;
    public short firstColumn;
    public int lastRow;
    public short lastColumn;
    public boolean columnRelative;
    public boolean rowRelative;
    /**
     * Derived from isValueToken, so it is not compared in sameAs and must be refreshed whenever
     * the opcode type changes.
     */
    public boolean shared;
    public boolean lastColumnRelative;
    public boolean lastRowRelative;

    @Override
    public Token withContext(CopyContext context) {
        // resolveRef gives the copy the reference resolved for the target context; coordinates and
        // relative flags are carried over unchanged.
        return new CellFormulaRangeRecord(this.resolveRef(context), this.firstRow, this.firstColumn, this.lastRow, this.lastColumn, this.rowRelative, this.columnRelative, this.lastRowRelative, this.lastColumnRelative, this.getOpcodeValue(), this.getArgument());
    }

    @Override
    public boolean sameAs(Token other) {
        if (!super.sameAs(other)) {
            return false;
        } else {
            CellFormulaRangeRecord range = (CellFormulaRangeRecord) other;
            // The derived shared flag is left out of the comparison.
            return this.firstRow != range.firstRow ? false : (this.firstColumn != range.firstColumn ? false : (this.lastRow != range.lastRow ? false : (this.lastColumn != range.lastColumn ? false : (this.rowRelative != range.rowRelative ? false : (this.columnRelative != range.columnRelative ? false : (this.lastRowRelative != range.lastRowRelative ? false : this.lastColumnRelative == range.lastColumnRelative))))));
        }
    }

    @Override
    public void execute(FormulaEvaluator evaluator) throws InterruptedException {
        evaluator.currentOp = this.next;
        short startCol = this.ref.startCol;
        short endCol = this.ref.endCol;
        Workbook workbook = this.ref.store.sheet;
        // ref.startCol and ref.endCol serve as sheet indexes here. A missing workbook, a negative
        // index, or opcode 61 or 93 each lead to error code 4 instead of an area.
        if (workbook != null && startCol >= 0 && endCol >= 0 && this.opcode != 61 && this.opcode != 93) {
            // Rows wrap into 20 bits and columns into 14. With firstRow 1048575 and curRow 5,
            // (1048575 + 5) & 1048575 = 4, so the stored value acts as an offset of -1.
            int row1 = this.rowRelative ? this.firstRow + evaluator.curRow & 1048575 : this.firstRow;
            int col1 = this.columnRelative ? this.firstColumn + evaluator.curCol & 16383 : this.firstColumn;
            int row2 = this.lastRowRelative ? this.lastRow + evaluator.curRow & 1048575 : this.lastRow;
            int col2 = this.lastColumnRelative ? this.lastColumn + evaluator.curCol & 16383 : this.lastColumn;
            // Equal indexes name a single sheet; otherwise both indexes and the workbook go to
            // pushSheetRange.
            if (startCol == endCol) {
                Sheet2 sheet = workbook.getSheetForce(startCol);
                if (this.shared) {
                    evaluator.pushIntersection(sheet, row1, col1, row2, col2);
                } else {
                    evaluator.pushRange(sheet, row1, col1, row2, col2);
                }
            } else {
                evaluator.pushSheetRange(workbook, startCol, row1, col1, endCol, row2, col2);
            }
        } else {
            evaluator.nextCell().setErrorCode((short) 4);
        }

    }

    @Override
    public void attach(CalcEngine engine) {
        engine.recordToken(this);
    }

    @Override
    public int getFlags() {
        // Adds 128 when all four corners are relative, 192 when only some are, and 64 when none
        // are.
        return super.getFlags() | (this.rowRelative & this.columnRelative & this.lastRowRelative & this.lastColumnRelative ? 128 : (this.rowRelative | this.columnRelative | this.lastRowRelative | this.lastColumnRelative ? 192 : 64));
    }

    @Override
    public void hashInto(FormulaCell target) {
        // Only the coordinates are mixed, so tokens that differ only in their relative flags hash
        // alike; sameAs separates them.
        super.hashInto(target);
        target.mixHash(this.firstColumn);
        target.mixHash(this.lastColumn);
        target.mixHash(this.firstRow);
        target.mixHash(this.lastRow);
    }

    @Override
    public void advance(FormulaEvaluator evaluator) throws InterruptedException {
        // Unlike execute, this sets nextOp, does not exclude opcodes 61 and 93, and pushes no
        // error when the reference cannot be resolved.
        evaluator.nextOp = this.next;
        short startCol = this.ref.startCol;
        short endCol = this.ref.endCol;
        Workbook workbook = this.ref.store.sheet;
        if (workbook != null && startCol >= 0 && endCol >= 0) {
            int row1 = this.rowRelative ? this.firstRow + evaluator.curRow & 1048575 : this.firstRow;
            int col1 = this.columnRelative ? this.firstColumn + evaluator.curCol & 16383 : this.firstColumn;
            int row2 = this.lastRowRelative ? this.lastRow + evaluator.curRow & 1048575 : this.lastRow;
            int col2 = this.lastColumnRelative ? this.lastColumn + evaluator.curCol & 16383 : this.lastColumn;
            if (startCol == endCol) {
                Sheet2 sheet = workbook.getSheetForce(startCol);
                if (this.shared) {
                    evaluator.checkIntersection(sheet, row1, col1, row2, col2);
                } else {
                    evaluator.checkRange(sheet, row1, col1, row2, col2);
                }
            } else {
                evaluator.checkSheetRange(workbook, startCol, row1, col1, endCol, row2, col2);
            }
        }

    }

    @Override
    public void setOpcodeType(short opcode) {
        super.setOpcodeType(opcode);
        // isValueToken depends on the opcode type, so shared is recomputed after the base class
        // has stored it.
        this.shared = this.isValueToken();
    }

    public CellFormulaRangeRecord(RangeRef2 ref, int firstRow, int firstColumn, int lastRow, int lastColumn, boolean rowRelative, boolean columnRelative, boolean lastRowRelative, boolean lastColumnRelative, short opcode, int argument) {
        super(ref, opcode, argument);
        this.firstRow = firstRow;
        // Columns are narrowed to short here and in the column setters.
        this.firstColumn = (short) firstColumn;
        this.lastRow = lastRow;
        this.lastColumn = (short) lastColumn;
        this.rowRelative = rowRelative;
        this.columnRelative = columnRelative;
        this.lastRowRelative = lastRowRelative;
        this.lastColumnRelative = lastColumnRelative;
        this.shared = this.isValueToken();
    }

    @Override
    public void writeTo(FormulaWriter writer) {
        // super.writeTo runs first. The area is then appended to outputs[writer.index] without
        // advancing the index, unlike CellRangeRecord.writeTo, which opens a new slot.
        super.writeTo(writer);
        int row1 = this.rowRelative ? this.firstRow + writer.getStartRow() & 1048575 : this.firstRow;
        int col1 = this.columnRelative ? this.firstColumn + writer.getStartColumn() & 16383 : this.firstColumn;
        int row2 = this.lastRowRelative ? this.lastRow + writer.getStartRow() & 1048575 : this.lastRow;
        int col2 = this.lastColumnRelative ? this.lastColumn + writer.getStartColumn() & 16383 : this.lastColumn;
        StringSink output = writer.outputs[writer.index];
        // Each absolute flag passed to appendArea is the negation of the matching relative flag.
        CellReferenceUtil.appendArea(row1, col1, row2, col2, !this.rowRelative, !this.columnRelative, !this.lastRowRelative, !this.lastColumnRelative, true, output);
    }

    @Override
    public void serialize(RecordBuffer buffer) {
        super.serialize(buffer);
        // The second-to-last argument is -3 for extended buffers and -15 otherwise.
        buffer.setRelativeArea(this.firstRow,
                this.firstColumn,
                this.lastRow,
                this.lastColumn,
                this.rowRelative,
                this.columnRelative,
                this.lastRowRelative,
                this.lastColumnRelative,
                buffer.extended ? -3 : -15,
                (short) 61);
    }

    @Override
    Workbook getRefTarget() {
        // This is the same workbook that execute and advance take their sheets from.
        return this.ref.store.sheet;
    }

    @Override
    public int getFirstColumn() {
        return this.firstColumn;
    }

    @Override
    public int getLastColumn() {
        return this.lastColumn;
    }

    @Override
    public int getFirstRow() {
        return this.firstRow;
    }

    @Override
    public int getLastRow() {
        return this.lastRow;
    }

    @Override
    RangeRef2 getRangeRef() {
        return this.ref;
    }

    @Override
    public boolean isAreaOperand() {
        return true;
    }

    @Override
    public boolean isColumnRelative() {
        return this.columnRelative;
    }

    @Override
    public boolean isLastColumnRelative() {
        return this.lastColumnRelative;
    }

    @Override
    public boolean isDefined() {
        return true;
    }

    @Override
    public boolean isOperand() {
        return true;
    }

    @Override
    public boolean isRowRelative() {
        return this.rowRelative;
    }

    @Override
    public boolean isLastRowRelative() {
        return this.lastRowRelative;
    }

    @Override
    void setFirstColumn(int column) {
        this.firstColumn = (short) column;
    }

    @Override
    void setLastColumn(int column) {
        this.lastColumn = (short) column;
    }

    @Override
    void setFirstRow(int row) {
        this.firstRow = row;
    }

    @Override
    void setLastRow(int row) {
        this.lastRow = row;
    }

    @Override
    void bind(RangeRef2 ref) {
        this.ref = ref;
    }
}
