package com.mirafen.collation;

/**
 * A separator character of formula text (arguments, array columns, array rows) in the
 * conventions of a language.
 */
public class Separator {
    /** The character. */
    public char value;

    /**
     * The separator of a language of the source: in a language that is not invariant, the comma
     * is replaced by the list separator of the source's settings.
     */
    public Separator(CollationSource source, int language, char standard) {
        this.value = standard == ',' && !FormulaCodec.isAnyRefType(language)
            ? CollationSource.settingsOf(source).listSeparator : standard;
    }
}
