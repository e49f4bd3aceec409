package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.FormatRuns;

/**
 * Where the input of a range set goes: text typed for its cells is evaluated (written as a value
 * or formula), names are resolved, and the text of its first cell is read. The result bits of
 * evaluate are those of the sheets' cell writes.
 */
public interface Evaluator extends Copyable {
    String getText() throws CellException;

    int resolveName(String name) throws CellException;

    int evaluate(StringSink input) throws CellException;

    /**
     * Evaluates input whose characters carry the fonts of args (rich text).
     */
    int evaluateWithContext(StringSink input, FormatRuns args) throws CellException;

    /** the copy of this view for the copy described by info (made once per info) */
    Copyable copyFor(com.mirafen.collation.CopyInfo info);
}
