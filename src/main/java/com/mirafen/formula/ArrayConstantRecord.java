/*
 * Array constant token holding an ArrayBlock of cells. Evaluation pushes the block onto the
 * evaluator as a type 9 cell. writeTo renders it as a literal in braces. serialize writes a
 * fixed-size token body and sends the cell data itself to a separate chained RecordBuffer.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.StringSink;

public class ArrayConstantRecord extends Token {
    /**
     * withContext shares this block rather than cloning it; only the constructor with copy set
     * takes a private copy.
     */
    public ArrayBlock array;

    @Override
    public int getFlags() {
        return super.getFlags() | 262144;
    }

    @Override
    public Token withContext(CopyContext context) {
        // Passes copy=false, so the new token and this one refer to the same ArrayBlock.
        return new ArrayConstantRecord(this.array, false, this.getOpcodeValue(), this.getArgument());
    }

    @Override
    public boolean sameAs(Token other) {
        if (!super.sameAs(other)) {
            return false;
        } else {
            ArrayConstantRecord constant = (ArrayConstantRecord) other;
            return this.array.sameAs(constant.array);
        }
    }

    @Override
    public void execute(FormulaEvaluator evaluator) {
        evaluator.currentOp = this.next;
        // Claims the next free evaluator slot and marks it type 9 with the block attached.
        // ParallelRecalcRecord treats types 9 and 10 as arrays and reads them through
        // getActiveCells.
        CellRange result = evaluator.nextCell();
        result.linkedCells = this.array;
        result.type = 9;
    }

    @Override
    public void hashInto(FormulaCell target) {
        super.hashInto(target);
        // Only the sum of the dimensions is mixed, so a 2x3 and a 3x2 array hash alike; sameAs
        // still tells them apart.
        target.mixHash(this.array.getRowCount() + this.array.getColumnCount());
    }

    public ArrayConstantRecord(ArrayBlock array, boolean copy, short opcode, int argument) {
        super(opcode, argument);
        this.array = array;
        if (copy) {
            this.array = new ArrayBlock();
            this.array.copyFrom(array);
        }

    }

    @Override
    public void writeTo(FormulaWriter writer) {
        int row = 0;
        int column = 0;
        // Moves to a fresh output slot before writing, so the literal stands as its own operand.
        StringSink output = writer.outputs[++writer.index];
        output.appendChar('{');

        while (true) {
            while (true) {
                Cell cell = this.array.getCell(row, column);
                boolean quoted = cell.isString();
                if (quoted) {
                    output.append('"');
                }

                cell.writeTo(output, writer.sheet.host, writer.context);
                if (quoted) {
                    output.append('"');
                }

                // Example with a 2x2 block holding 1, "a", 2, 3: unionSeparator goes between cells
                // in a row, and when a row ends the column resets and rowSeparator follows. The
                // result is {1<union>"a"<row>2<union>3}, with the brace closed after the last
                // cell.
                ++column;
                if (column < this.array.getColumnCount()) {
                    output.append(writer.unionSeparator);
                } else {
                    ++row;
                    if (row < this.array.getRowCount()) {
                        output.append(writer.rowSeparator);
                        column = 0;
                    } else {
                        output.append('}');
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void serialize(RecordBuffer buffer) {
        short opcode = this.getOpcodeValue();
        // An opcode of 32 is written as 96; any other opcode is written unchanged.
        buffer.writeRefIndexEx(opcode == 32 ? 96 : opcode);
        buffer.writeZeros(7);
        // The chain buffer is created once and reused, so successive array constants append their
        // cells in token order. It inherits the extended setting, so its cells are encoded the
        // same way as the main buffer.
        if (buffer.chain == null) {
            buffer.chain = new RecordBuffer(new byte[128]);
            buffer.chain.extended = buffer.extended;
        }

        buffer.chain.writeCells(this.array);
    }
}
