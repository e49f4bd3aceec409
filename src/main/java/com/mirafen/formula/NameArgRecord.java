/*
 * Function-call token with an explicit argument count that forwards evaluation, flags and
 * rendering to an AnalysisFunction. The count is kept in argIndex and reported as the stack size.
 * serialize writes the opcode, that count and the function index.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;

public class NameArgRecord extends Token {
    public AnalysisFunction name;
    /**
     * Narrowed to a byte by the constructor, so a count of 128 is stored as -128.
     */
    public byte argIndex;

    @Override
    public Token withContext(CopyContext context) {
        return new NameArgRecord(this.name, this.argIndex, this.getOpcodeValue(), this.getArgument());
    }

    @Override
    public boolean sameAs(Token other) {
        if (!super.sameAs(other)) {
            return false;
        } else {
            NameArgRecord reference = (NameArgRecord) other;
            // Functions are compared by identity, not by index.
            return this.name != reference.name ? false : this.argIndex == reference.argIndex;
        }
    }

    @Override
    public void execute(FormulaEvaluator evaluator) throws InterruptedException {
        // currentOp is assigned after the call, so any value the call left there is replaced by
        // next; NameRefRecord assigns it before.
        this.name.execute(evaluator, this.argIndex);
        evaluator.currentOp = this.next;
    }

    @Override
    int stackSize() {
        return this.argIndex;
    }

    @Override
    public int getFlags() {
        return this.name.getFlags();
    }

    @Override
    public int getFlagMaskA() {
        return this.name.getFlagMaskA();
    }

    @Override
    public int getFlagMaskB() {
        return this.name.getFlagMaskB();
    }

    @Override
    public void hashInto(FormulaCell target) {
        super.hashInto(target);
        // Both the function index and the argument count feed the hash.
        target.mixHash(this.name.getIndex());
        target.mixHash(this.argIndex);
    }

    public NameArgRecord(AnalysisFunction name, int argIndex, short opcode, int argument) {
        super(opcode, argument);
        this.name = name;
        this.argIndex = (byte) argIndex;
    }

    @Override
    public void writeTo(FormulaWriter writer) {
        // render returns the output slot index the writer continues from.
        writer.index = this.name.render(writer, this.argIndex, writer.index);
    }

    @Override
    public void serialize(RecordBuffer buffer) {
        short index = this.name.getIndex();
        if (!buffer.extended) {
            switch (index) {
                case 70:
                    // Applies only when the buffer is not extended: function index 70 with more
                    // than one argument sets buffer.clipped, and the token is still written in
                    // full.
                    if (this.argIndex > 1) {
                        buffer.clipped = true;
                    }
                    break;
                default:
                    break;
            }
        }

        buffer.writeRefIndexEx(this.getOpcodeValue());
        buffer.writeByte(this.argIndex);
        buffer.writeUShort(index);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
