/*
 * CHOOSE dispatch token. When flag is set and the cursor holds an array of indexes, execute marks
 * each valid index in a bit set and jumps into the first selected branch, leaving cursor.helper
 * pointing at this token. Otherwise it pops one index and jumps to choices[index - 1]. An index
 * that fails evaluateInt or is out of range ends at jumpTarget with the evaluator cursor advanced.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.StringSink;

/**
 * CHOOSE token; the index selects one of the choices branches, and jumpTarget continues after the
 * choice.
 */
public class ChooseRecord extends RefNode {
    public Token[] choices;
    /**
     * Compared with RefNode.KIND_NONE to choose between the array path and the scalar path.
     */
    short flag;

    @Override
    public Token withContext(CopyContext context) {
        ChooseRecord copy = new ChooseRecord();
        copy.jumpTarget = this.jumpTarget;
        // The copy gets its own array but shares the branch tokens themselves.
        copy.choices = new Token[this.choices.length];

        for (int index = 0; index < copy.choices.length; ++index) {
            copy.choices[index] = this.choices[index];
        }

        copy.flag = this.flag;
        return copy;
    }

    @Override
    public void execute(FormulaEvaluator evaluator) throws InterruptedException {
        if (this.flag != RefNode.KIND_NONE) {
            CellRange cursor = evaluator.cursor;
            cursor.commit();
            ArrayBlock cells = cursor.cells;
            StringSink selected = cursor.formulaText;
            if (selected == null) {
                selected = cursor.formulaText = new StringSink();
            }

            // selected serves as a bit set indexed from 1 to choices.length; slot 0 is unused.
            selected.setLength(this.choices.length + 1);
            int row = cells.getRowCount();
            // Mark every valid index in the array; any non-matching cell or out-of-range index falls back to the scalar path.
            rows:
            while (true) {
                if (row-- > 0) {
                    Cell[] rowCells = cells.getRow(row);
                    int column = cells.getColumnCount();
                    while (true) {
                        if (column-- <= 0) {
                            continue rows;
                        }

                        Cell cell = rowCells[column];
                        if (!cell.matches(evaluator.context.host)) {
                            cursor.addCell(cell);
                            break rows;
                        }

                        int value = (int) cell.value;
                        if (value <= 0 || value > this.choices.length) {
                            break;
                        }

                        selected.setFlag(value, true);
                    }

                    // Reached when an index is out of range: error code 3 is set on the cursor and
                    // the scalar path below runs.
                    cursor.setErrorCode((short) 3);
                    break;
                }

                int choice;
                // One pending cell is skipped for each unselected choice before the first selected
                // one. Example: with three choices and an array holding 2 and 3, choice 1 is
                // unset, so skipPending runs once and execution continues at choices[1].
                for (choice = 1; !selected.isSet(choice); ++choice) {
                    evaluator.nextCell().skipPending();
                }

                cursor.helper = this;
                evaluator.currentOp = this.choices[choice - 1];
                return;
            }
        }

        CellRange index = evaluator.popCellNext();
        if (index.evaluateInt(evaluator)) {
            int choice = (int) index.value;
            // Indexes are one-based, so a value of 1 picks choices[0]. Zero, negative values and
            // values past the last choice set error code 3 on the index cell.
            if (choice > 0 && choice <= this.choices.length) {
                evaluator.currentOp = this.choices[choice - 1];
                return;
            }

            index.setErrorCode((short) 3);
        }

        // Reached both for out-of-range indexes and when evaluateInt returns false.
        evaluator.currentOp = this.jumpTarget;
        evaluator.advanceCursor();
    }

    @Override
    public void replaceNext(Token oldToken, Token newToken) {
        // Branch targets are checked too, so replacing a token in the chain also redirects any
        // choice that pointed at it.
        super.replaceNext(oldToken, newToken);
        if (this.choices != null) {
            for (int index = this.choices.length; index-- > 0; ) {
                if (this.choices[index] == oldToken) {
                    this.choices[index] = newToken;
                }
            }
        }

    }

    @Override
    public void serialize(RecordBuffer buffer) {
        // The header is the opcode, a byte 4 and the number of choices as an unsigned short.
        buffer.writeRefShort(this.getOpcodeValue());
        buffer.writeByte(4);
        int length = this.choices.length;
        buffer.writeUShort(length);

        int index;
        for (index = 0; index < length; ++index) {
            buffer.addFixup(this.choices[index], (index + 1) * 2);
        }

        // Writes one fixup per choice at (i+1)*2, then the jump to jumpTarget at (length+1)*2.
        buffer.addFixup(this.jumpTarget, (length + 1) * 2);
    }
}
