package com.mirafen.collation;

/**
 * A formula prepared once and evaluated for many cells, e.g. the formula a chart applies to the
 * values of its series. The formula text is kept as parsed; evaluating puts the value the
 * formula gives for a cell into a value list.
 */
public class CompiledFormula {
    private final int kind;
    private final boolean array;
    private String text;
    private Object base;
    private boolean compiled;

    public CompiledFormula(int kind, boolean array) {
        this.kind = kind;
        this.array = array;
    }

    /**
     * Takes the formula read by the parser; false when there is none.
     */
    public boolean compile(CollationSource source, StringParser parser, Object context, Object base) {
        this.base = base;
        text = parser == null ? null : parser.toString();
        compiled = text != null;
        return compiled;
    }

    public String getText() {
        return text;
    }

    /**
     * The values the formula gives for the cell: the cell's own value, as an array formula its
     * values one by one. False, with the list empty, when there is no value.
     */
    public boolean evaluate(CollationSource source, Cell cell, ValueList buffer) {
        if (cell == null) {
            buffer.clear();
            return false;
        }
        return cell.evaluate(buffer, source);
    }
}
