/*
 * Function token without an explicit argument count. The AnalysisFunction's stackDepth supplies
 * the count for stack sizing and rendering. Evaluation, flags and the serialized index all come
 * from the function.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;

public class NameRefRecord extends Token {
    public AnalysisFunction name;

    @Override
    public Token withContext(CopyContext context) {
        return new NameRefRecord(this.name, this.getOpcodeValue(), this.getArgument());
    }

    @Override
    public boolean sameAs(Token other) {
        if (!super.sameAs(other)) {
            return false;
        } else {
            NameRefRecord reference = (NameRefRecord) other;
            // The function object is compared by identity.
            return this.name == reference.name;
        }
    }

    @Override
    public void execute(FormulaEvaluator evaluator) {
        // next is stored first, so the function's execute can redirect control by overwriting
        // currentOp.
        evaluator.currentOp = this.next;
        this.name.execute(evaluator);
    }

    @Override
    int stackSize() {
        return this.name.stackDepth;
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
        target.mixHash(this.name.getIndex());
    }

    public NameRefRecord(AnalysisFunction name, short opcode, int argument) {
        super(opcode, argument);
        this.name = name;
    }

    @Override
    public void writeTo(FormulaWriter writer) {
        // Renders with stackDepth as the argument count, and the writer resumes at the returned
        // slot index.
        writer.index = this.name.render(writer, this.name.stackDepth, writer.index);
    }

    @Override
    public void serialize(RecordBuffer buffer) {
        buffer.writeRefIndexEx(this.getOpcodeValue());
        // Unlike NameArgRecord, no argument-count byte is written.
        buffer.writeUShort(this.name.getIndex());
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
