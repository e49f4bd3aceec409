package com.mirafen.collation;

import com.mirafen.formula.AnalysisFunction;

/**
 * The folded characters of a function name, as compared by the formula parser and the sorted
 * function indexes. Folding goes through the character table of the engine's language, so that
 * names compare without regard to letter case.
 */
public class SortKey {
    /** The folded characters, one word each. */
    public char[] keys;

    /**
     * Builds the key of the name at a position of the function name list.
     */
    public SortKey(FallbackFont table, int nameIndex) {
        this(table, AnalysisFunction.nameAt(nameIndex));
    }

    public SortKey(FallbackFont table, String text) {
        keys = new char[text.length()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = (char) table.fold(text.charAt(i));
    }

    /**
     * Whether both keys hold the same characters.
     */
    public boolean sameAs(SortKey other) {
        return java.util.Arrays.equals(keys, other.keys);
    }
}
