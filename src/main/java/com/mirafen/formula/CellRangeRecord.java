/*
 * Area reference token on the evaluator's current sheet, with each corner stored separately with
 * its own relative flag. flags holds two bits. Bit 1 mirrors isValueToken and makes execute and
 * advance use intersection rather than a plain range. Bit 2, set by the trackSelection constructor
 * argument, lets attach skip registering the token in one neighbouring-row case. Relative corners
 * are offset by the evaluator's curRow and curCol, or the writer's start row and column, and
 * wrapped to 20-bit rows and 14-bit columns.
 */
package com.mirafen.formula;

import com.mirafen.biff.CellReferenceUtil;
import com.mirafen.biff.CopyContext;
import com.mirafen.collation.StringSink;

public class CellRangeRecord extends Token {
    public int firstRow;
    public short firstColumn;
    public int lastRow;
    public short lastColumn;
    /**
     * Not part of sameAs or hashInto, so two tokens that differ only in these bits compare equal.
     */
    public byte flags;
    public boolean rowRelative;
    public boolean columnRelative;
    public boolean lastRowRelative;
    public boolean lastColumnRelative;

    @Override
    public Token withContext(CopyContext context) {
        // Uses the ten-argument constructor, so the copy recomputes bit 1 from its opcode but does
        // not carry bit 2 over.
        return new CellRangeRecord(this.firstRow, this.firstColumn, this.lastRow, this.lastColumn, this.rowRelative, this.columnRelative, this.lastRowRelative, this.lastColumnRelative, this.getOpcodeValue(), this.getArgument());
    }

    @Override
    public boolean sameAs(Token other) {
        if (!super.sameAs(other)) {
            return false;
        } else {
            CellRangeRecord range = (CellRangeRecord) other;
            return this.firstRow != range.firstRow ? false : (this.firstColumn != range.firstColumn ? false : (this.lastRow != range.lastRow ? false : (this.lastColumn != range.lastColumn ? false : (this.rowRelative != range.rowRelative ? false : (this.columnRelative != range.columnRelative ? false : (this.lastRowRelative != range.lastRowRelative ? false : this.lastColumnRelative == range.lastColumnRelative))))));
        }
    }

    @Override
    public void execute(FormulaEvaluator evaluator) throws InterruptedException {
        evaluator.currentOp = this.next;
        if ((this.flags & 1) != 0) {
            // Example: with a relative firstRow of 1048574 and curRow 10, (1048574 + 10) & 1048575
            // = 8, so the stored value acts as an offset of -2.
            evaluator.pushIntersection(this.rowRelative ? this.firstRow + evaluator.curRow & 1048575 : this.firstRow, this.columnRelative ? this.firstColumn + evaluator.curCol & 16383 : this.firstColumn, this.lastRowRelative ? this.lastRow + evaluator.curRow & 1048575 : this.lastRow, this.lastColumnRelative ? this.lastColumn + evaluator.curCol & 16383 : this.lastColumn);
        } else {
            evaluator.pushRange(this.rowRelative ? this.firstRow + evaluator.curRow & 1048575 : this.firstRow, this.columnRelative ? this.firstColumn + evaluator.curCol & 16383 : this.firstColumn, this.lastRowRelative ? this.lastRow + evaluator.curRow & 1048575 : this.lastRow, this.lastColumnRelative ? this.lastColumn + evaluator.curCol & 16383 : this.lastColumn);
        }
    }

    @Override
    public void attach(CalcEngine engine) {
        // Registration is skipped only when all of these hold: bit 2 is set, a recalc is running,
        // the area ends on the row just above the engine's source rows, its columns fit inside the
        // source columns, and neighbourFlag is set. Example: with source rows starting at 10 and
        // source columns 2 to 5, a range with lastRow 9 and columns 3 to 4 is not recorded.
        if ((this.flags & 2) != 0
                && engine.isRecalcing()
                && this.lastRow == engine.sourceFirstRow - 1
                && this.firstColumn >= engine.sourceFirstCol
                && this.lastColumn <= engine.sourceLastCol
                && engine.neighbourFlag) {
            ;
        } else {
            engine.recordToken(this);
        }

    }

    @Override
    public int getFlags() {
        // Yields 32 when all four corners are relative, 48 when some are, and 16 when none are.
        // Unlike CellFormulaRangeRecord, it does not combine the result with super.getFlags().
        return this.rowRelative & this.columnRelative & this.lastRowRelative & this.lastColumnRelative ? 32 : (this.rowRelative | this.columnRelative | this.lastRowRelative | this.lastColumnRelative ? 48 : 16);
    }

    @Override
    public void hashInto(FormulaCell target) {
        super.hashInto(target);
        target.mixHash(this.firstColumn);
        target.mixHash(this.lastColumn);
        target.mixHash(this.firstRow);
        target.mixHash(this.lastRow);
    }

    @Override
    public void advance(FormulaEvaluator evaluator) throws InterruptedException {
        evaluator.nextOp = this.next;
        if ((this.flags & 1) != 0) {
            // The intersection check is given evaluator.book, while the plain range check takes
            // only coordinates.
            evaluator.checkIntersection(evaluator.book, this.rowRelative ? this.firstRow + evaluator.curRow & 1048575 : this.firstRow, this.columnRelative ? this.firstColumn + evaluator.curCol & 16383 : this.firstColumn, this.lastRowRelative ? this.lastRow + evaluator.curRow & 1048575 : this.lastRow, this.lastColumnRelative ? this.lastColumn + evaluator.curCol & 16383 : this.lastColumn);
        } else {
            evaluator.checkRange(this.rowRelative ? this.firstRow + evaluator.curRow & 1048575 : this.firstRow, this.columnRelative ? this.firstColumn + evaluator.curCol & 16383 : this.firstColumn, this.lastRowRelative ? this.lastRow + evaluator.curRow & 1048575 : this.lastRow, this.lastColumnRelative ? this.lastColumn + evaluator.curCol & 16383 : this.lastColumn);
        }

    }

    @Override
    public void setOpcodeType(short opcode) {
        super.setOpcodeType(opcode);
        // Bit 1 is rebuilt because isValueToken depends on the newly stored opcode type; bit 2 is
        // left as it was.
        if (this.isValueToken()) {
            this.flags = (byte) (this.flags | 1);
        } else {
            this.flags = (byte) (this.flags & -2);
        }

    }

    public CellRangeRecord(int firstRow, int firstColumn, int lastRow, int lastColumn, boolean rowRelative, boolean columnRelative, boolean lastRowRelative, boolean lastColumnRelative, short opcode, int argument) {
        this(firstRow, firstColumn, lastRow, lastColumn, rowRelative, columnRelative, lastRowRelative, lastColumnRelative, opcode, argument, false);
    }

    public CellRangeRecord(int firstRow, int firstColumn, int lastRow, int lastColumn, boolean rowRelative, boolean columnRelative, boolean lastRowRelative, boolean lastColumnRelative, short opcode, int argument, boolean trackSelection) {
        super(opcode, argument);
        this.firstRow = firstRow;
        this.firstColumn = (short) firstColumn;
        this.lastRow = lastRow;
        this.lastColumn = (short) lastColumn;
        this.rowRelative = rowRelative;
        this.columnRelative = columnRelative;
        this.lastRowRelative = lastRowRelative;
        this.lastColumnRelative = lastColumnRelative;
        this.flags = 0;
        // Bit 1 is derived here and again in setOpcodeType, so callers choose only bit 2.
        if (this.isValueToken()) {
            this.flags |= 1;
        }

        if (trackSelection) {
            this.flags = (byte) (this.flags | 2);
        }

    }

    @Override
    public void writeTo(FormulaWriter writer) {
        // Opens a new output slot for the area, so it stands as its own operand.
        StringSink output = writer.outputs[++writer.index];
        CellReferenceUtil.appendArea(this.rowRelative ? this.firstRow + writer.getStartRow() & 1048575 : this.firstRow, this.columnRelative ? this.firstColumn + writer.getStartColumn() & 16383 : this.firstColumn, this.lastRowRelative ? this.lastRow + writer.getStartRow() & 1048575 : this.lastRow, this.lastColumnRelative ? this.lastColumn + writer.getStartColumn() & 16383 : this.lastColumn, !this.rowRelative, !this.columnRelative, !this.lastRowRelative, !this.lastColumnRelative, true, output);
    }

    @Override
    public void serialize(RecordBuffer buffer) {
        short opcode = this.getOpcodeValue();
        // When bit 8192 of buffer.flags is clear, the opcode is written plus 8; otherwise it is
        // written unchanged.
        buffer.writeRefIndexEx((buffer.flags & 8192) == 0 ? opcode + 8 : opcode);
        buffer.setRelativeArea(this.firstRow, this.firstColumn, this.lastRow, this.lastColumn, this.rowRelative, this.columnRelative, this.lastRowRelative, this.lastColumnRelative, -1, (short) 43);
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
    public boolean isRowRelative() {
        return this.rowRelative;
    }

    @Override
    public boolean isLastRowRelative() {
        return this.lastRowRelative;
    }

    @Override
    public boolean isDefined() {
        return true;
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
    public boolean isOperand() {
        return true;
    }
}
