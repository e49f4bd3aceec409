package com.mirafen.collation;

/**
 * The conventions of formula text: the languages of the separators, the function names, the
 * reference style, the character tables and the number formats (codes as FormulaCodec packs
 * them), and the separator characters. The invariant codes (FormulaCodec.isAnyRefType) stand for
 * the standard conventions: English function names and the comma and semicolon separators.
 */
public class ParseContext {
    /** Code 0x20000000: the invariant conventions. */
    public static final int INVARIANT = 0x20000000;

    /** Language of the separators. */
    public int localeCode;
    /** Language of the function names. */
    public int sheetCode;
    /** Language of reference texts. */
    public int rangeFlags;
    /** Language of the character tables. */
    public int fontFlags;
    /** Language of number texts. */
    public int formatFlags;
    public int locale;

    public Separator argSeparator;
    public Separator unionSeparator;
    public Separator rowSeparator;
    /** The text of the union operator. */
    public char[] separatorChars;
    /** The error literals, #NULL! to #N/A. */
    public String[] errorNames;

    /**
     * The invariant conventions.
     */
    public ParseContext() {
        this(null, INVARIANT);
    }

    /**
     * The conventions of one language code for every part; the separators of a language that is
     * not invariant come from the settings of the source.
     */
    public ParseContext(CollationSource source, int code) {
        localeCode = sheetCode = rangeFlags = fontFlags = formatFlags = locale = code;
        argSeparator = new Separator(source, code, ',');
        unionSeparator = new Separator(source, code, ',');
        rowSeparator = new Separator(source, code, ';');
        separatorChars = new char[] { argSeparator.value };
        errorNames = StringParser.ERROR_LITERALS.clone();
    }
}
