package com.mirafen.collation;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Character rules of a language: the collation weights {@link StringCollator} compares strings
 * by, and the character classes the formula and reference parsers ask about (name characters,
 * digits, characters that make a sheet name need quotes).
 * <p>
 * A weight packs three levels: bits 0-16 the primary weight (the letter), bits 17-25 the secondary
 * weight (accents; 32 for none) and bits 26-30 the tertiary weight (2 lower case or caseless, 3
 * upper case, 6 and 7 for compatibility forms such as full-width letters). Bit 31 marks a special
 * entry: with bit 30 set an expansion (bits 16-20 the number of weights, bits 0-15 their index in
 * {@link #expansions}), else a contraction (bits 0-15 the index of its chain in
 * {@link #contractions}). A weight of 0 is ignored at every level.
 * <p>
 * The order is: punctuation and symbols, digits, then letters; case and accents only break ties.
 * Hyphens and apostrophes count only at the tertiary level, so "co-op" sorts next to "coop".
 * Subclasses name the character ranges the table covers in {@link #registerRanges()}; other
 * characters sort after all of them, by code point.
 */
public class CharRangeTable extends CollationBase {
    /** Secondary weight of a character without accents. */
    public static final int PLAIN_SECONDARY = 0x400000;
    /** Tertiary weight of a lower case or caseless character. */
    public static final int LOWER = 0x08000000;
    /** Tertiary bit of upper case. */
    public static final int UPPER_BIT = 0x04000000;
    /** Tertiary bit of a compatibility form. */
    public static final int COMPAT_BIT = 0x10000000;

    /** Classes that classOf gives. */
    public static final short CLASS_OTHER = 0;
    public static final short CLASS_LETTER = 1;
    public static final short CLASS_DIGIT = 2;
    public static final short CLASS_SPACE = 3;
    public static final short CLASS_NAME_PUNCT = 4;
    public static final short CLASS_CONTROL = 5;

    private static final int classKey = nextClassId();

    /** Weights of U+0000 to U+00FF. */
    public int[] latin1Weights;
    /** Weights of rangeStart to rangeEnd. */
    public int[] rangeWeights;
    public char rangeStart;
    public char rangeEnd;
    /** Weights of the other characters by rows of 1024 (c >>> 10); a null row has none. */
    public int[][] rows;
    /** Weights that expansions point into. */
    public int[] expansions;
    /** Contraction chains; the table has none, only the end marker. */
    public int[] contractions;
    /** 1 when secondary weights compare from the end of the strings (French). */
    public int secondaryDirection;

    private final ArrayList<char[]> ranges = new ArrayList<char[]>();
    private final StringBuilder extraChars = new StringBuilder();
    private final StringBuilder excludedChars = new StringBuilder();

    /** Tables already built, by the ranges they cover. */
    private static final Map<String, Object[]> built = new HashMap<String, Object[]>();

    public CharRangeTable() {
        super(classKey, 0, 0);
    }

    /** The class id under which sources keep these tables. */
    public static int tableKey() {
        return classKey;
    }

    // ------------------------------------------------------------------ building

    /** Names the ranges the table covers (addRange, addChars, excludeChars). */
    protected void registerRanges() {
        addRange('\u0000', '\u036f', "");
    }

    /**
     * Covers the characters from first to last. rules lists characters of the range in the order
     * they sort, ahead of the others; empty keeps the default order.
     */
    protected void addRange(char first, char last, String rules) {
        ranges.add(new char[] { first, last });
        if (rules != null) {
            extraChars.append(rules);
        }
    }

    /** Covers single characters besides the ranges. */
    protected void addChars(String chars) {
        if (chars != null) {
            extraChars.append(chars);
        }
    }

    /** Leaves characters out: they sort after all others, by code point. */
    protected void excludeChars(String chars) {
        if (chars != null) {
            excludedChars.append(chars);
        }
    }

    /** Builds the weights for the locale code (shared between tables of the same ranges). */
    public void initialize(int backend) {
        variant = backend;
        backEndId = backend;
        ranges.clear();
        extraChars.setLength(0);
        excludedChars.setLength(0);
        registerRanges();
        StringBuilder key = new StringBuilder();
        for (char[] r : ranges) {
            key.append(r[0]).append(r[1]);
        }
        key.append('|').append(extraChars).append('|').append(excludedChars);
        Object[] tables;
        synchronized (built) {
            tables = built.get(key.toString());
            if (tables == null) {
                tables = new Builder(this).build();
                built.put(key.toString(), tables);
            }
        }
        latin1Weights = (int[]) tables[0];
        rangeWeights = (int[]) tables[1];
        rangeStart = (Character) tables[2];
        rangeEnd = (Character) tables[3];
        rows = (int[][]) tables[4];
        expansions = (int[]) tables[5];
        contractions = (int[]) tables[6];
    }

    /** Weight of a character that no table covers. */
    static int defaultWeight(char c) {
        return c | 0x10000 | PLAIN_SECONDARY | LOWER;
    }

    /** Builds the weight arrays of a table. */
    private static final class Builder {
        final CharRangeTable table;
        final HashMap<Character, Integer> primaries = new HashMap<Character, Integer>();
        final ArrayList<Integer> expansionList = new ArrayList<Integer>();
        int nextPrimary = 1;

        Builder(CharRangeTable table) {
            this.table = table;
        }

        boolean covers(char c) {
            if (table.excludedChars.indexOf(String.valueOf(c)) >= 0) {
                return false;
            }
            if (table.extraChars.indexOf(String.valueOf(c)) >= 0) {
                return true;
            }
            for (char[] r : table.ranges) {
                if (c >= r[0] && c <= r[1]) {
                    return true;
                }
            }
            return false;
        }

        void assign(char c) {
            if (!primaries.containsKey(c)) {
                primaries.put(c, nextPrimary++);
            }
        }

        Object[] build() {
            String ascii = " !\"#$%&()*,./:;?@[\\]^_`{|}~+<=>";
            for (int i = 0; i < ascii.length(); i++) {
                assign(ascii.charAt(i));
            }
            // other symbols of the covered ranges, by code point
            for (int c = 0x80; c <= 0xffff; c++) {
                char ch = (char) c;
                if (covers(ch) && isSymbol(ch) && baseOf(ch) == ch) {
                    assign(ch);
                }
            }
            for (char c = '0'; c <= '9'; c++) {
                assign(c);
            }
            // tailored characters ahead of the other letters, then the default order
            for (int i = 0; i < table.extraChars.length(); i++) {
                char c = table.extraChars.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    assign(Character.toLowerCase(c));
                }
            }
            for (char c = 'a'; c <= 'z'; c++) {
                assign(c);
                if (c == 'z') {
                    // letters of their own after z
                    assign('\u00fe');
                }
            }
            for (int c = 0x80; c <= 0xffff; c++) {
                char ch = (char) c;
                if (covers(ch) && Character.isLetter(ch) && baseOf(ch) == ch
                        && STROKE_BASES.indexOf(ch) < 0) {
                    assign(Character.toLowerCase(ch));
                }
            }

            int[] latin1 = new int[256];
            for (int c = 0; c < 256; c++) {
                latin1[c] = covers((char) c) ? weightOf((char) c) : defaultWeight((char) c);
            }
            char start = '\u0100';
            char end = '\u036f';
            int[] range = new int[end - start + 1];
            for (int c = start; c <= end; c++) {
                range[c - start] = covers((char) c) ? weightOf((char) c) : defaultWeight((char) c);
            }
            int[][] rows = new int[64][];
            for (int c = 0x370; c <= 0xffff; c++) {
                char ch = (char) c;
                if (covers(ch)) {
                    int[] row = rows[c >>> 10];
                    if (row == null) {
                        row = rows[c >>> 10] = new int[1024];
                        int base = c & ~0x3ff;
                        for (int i = 0; i < 1024; i++) {
                            row[i] = defaultWeight((char) (base + i));
                        }
                    }
                    row[c & 0x3ff] = weightOf(ch);
                }
            }
            int[] exp = new int[expansionList.size()];
            for (int i = 0; i < exp.length; i++) {
                exp[i] = expansionList.get(i);
            }
            int[] contractions = { 0xffff0000, 0 };
            return new Object[] { latin1, range, start, end, rows, exp, contractions };
        }

        /** The weight (or expansion entry) of a covered character. */
        int weightOf(char c) {
            if (isIgnorable(c)) {
                return 0;
            }
            if (c == '-' || c == '\'' || c == '\u00ad' || c == '\u2010' || c == '\u2011') {
                // counts only as a tie breaker
                return LOWER;
            }
            if (c >= '\u0300' && c <= '\u036f') {
                return (33 + (c - 0x300)) << 17;
            }
            String expansion = EXPANSIONS.get(c);
            String d = expansion != null ? expansion : Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKD);
            boolean compat = expansion == null && !d.equals(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD));
            int compatBit = compat ? COMPAT_BIT : 0;
            // base letters and the marks that follow them
            ArrayList<Integer> weights = new ArrayList<Integer>();
            for (int i = 0; i < d.length(); i++) {
                char b = d.charAt(i);
                if (b >= '\u0300' && b <= '\u036f' && !weights.isEmpty()) {
                    int last = weights.remove(weights.size() - 1);
                    if ((last & 0x3fe0000) == PLAIN_SECONDARY) {
                        last = (last & ~0x3fe0000) | ((33 + (b - 0x300)) << 17);
                        weights.add(last);
                    } else {
                        weights.add(last);
                        weights.add((33 + (b - 0x300)) << 17);
                    }
                    continue;
                }
                Integer p = primaryOf(b);
                if (p == null) {
                    weights.add(b == c ? defaultWeight(c) : defaultWeight(b));
                    continue;
                }
                int secondary = STROKE_BASES.indexOf(Character.toLowerCase(b)) >= 0
                    ? (33 + 0x70) << 17 : PLAIN_SECONDARY;
                int t = (Character.isUpperCase(b) || Character.isTitleCase(b) ? LOWER | UPPER_BIT : LOWER)
                    | compatBit;
                weights.add(p | secondary | t);
            }
            if (weights.isEmpty()) {
                return 0;
            }
            if (weights.size() == 1) {
                return weights.get(0);
            }
            int index = expansionList.size();
            expansionList.addAll(weights);
            return 0x80000000 | 0x40000000 | (weights.size() << 16) | index;
        }

        Integer primaryOf(char b) {
            char lower = Character.toLowerCase(b);
            int stroke = STROKE_BASES.indexOf(lower);
            if (stroke >= 0) {
                lower = STROKE_LETTERS.charAt(stroke);
            }
            return primaries.get(lower);
        }
    }

    /** Letters with a stroke or a bar, and the letters they sort with. */
    private static final String STROKE_BASES = "\u00f8\u0142\u0111\u0127\u0167\u0180\u0131\u00f0\u0268";
    private static final String STROKE_LETTERS = "oldhtbidi";

    /** Letters that sort as two letters. */
    private static final Map<Character, String> EXPANSIONS = new HashMap<Character, String>();
    static {
        EXPANSIONS.put('\u00df', "ss");
        EXPANSIONS.put('\u00e6', "ae");
        EXPANSIONS.put('\u00c6', "AE");
        EXPANSIONS.put('\u0153', "oe");
        EXPANSIONS.put('\u0152', "OE");
    }

    private static boolean isIgnorable(char c) {
        int type = Character.getType(c);
        return c < ' ' || (c >= '\u007f' && c < '\u00a0') || type == Character.FORMAT
            || type == Character.UNASSIGNED || type == Character.SURROGATE
            || type == Character.PRIVATE_USE;
    }

    private static boolean isSymbol(char c) {
        return !isIgnorable(c) && !Character.isLetterOrDigit(c) && !(c >= '\u0300' && c <= '\u036f')
            && Character.getType(c) != Character.NON_SPACING_MARK
            && Character.getType(c) != Character.ENCLOSING_MARK
            && Character.getType(c) != Character.COMBINING_SPACING_MARK;
    }

    /** The character itself when it does not decompose, else its first base character. */
    private static char baseOf(char c) {
        if (EXPANSIONS.containsKey(c)) {
            return 0;
        }
        String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKD);
        return d.length() == 1 ? d.charAt(0) : d.isEmpty() ? c : 0;
    }

    /**
     * Maps a tertiary weight for a case-sensitive comparison: only case counts (compatibility
     * forms compare as the plain ones). 0 stays 0.
     */
    public static int mapTertiary(int tertiary) {
        return tertiary == 0 ? 0 : LOWER | (tertiary & UPPER_BIT);
    }

    // ------------------------------------------------------------------ character classes

    /**
     * The character as the parsers read it: full-width forms become their ASCII characters and
     * other digits (Arabic-Indic, Devanagari ...) the ASCII digits.
     */
    public short classify(char c) {
        if (c >= '\uff01' && c <= '\uff5e') {
            return (short) (c - 0xfee0);
        }
        if (c == '\u3000') {
            return ' ';
        }
        if (c > 0x7f && Character.isDigit(c)) {
            return (short) ('0' + Character.digit(c, 10));
        }
        return (short) c;
    }

    /** The code the parsers read a character as (see classify). */
    public short codeOf(char c) {
        return classify(c);
    }

    public boolean isDigit(short c) {
        return c >= '0' && c <= '9';
    }

    /** Control characters, which never start an entry. */
    public boolean isSpecial(short c) {
        return (c >= 0 && c < ' ') || c == 0x7f;
    }

    /** The class of a character: CLASS_LETTER, CLASS_DIGIT and so on. */
    public short classOf(char c) {
        c = (char) classify(c);
        if (Character.isLetter(c)) {
            return CLASS_LETTER;
        }
        if (c >= '0' && c <= '9') {
            return CLASS_DIGIT;
        }
        if (c == ' ' || Character.isWhitespace(c)) {
            return CLASS_SPACE;
        }
        if (c == '_' || c == '\\') {
            return CLASS_NAME_PUNCT;
        }
        if (c < ' ' || c == 0x7f) {
            return CLASS_CONTROL;
        }
        return CLASS_OTHER;
    }

    /** True for a class that may start an unquoted name. */
    public boolean isSafe(short charClass) {
        return charClass == CLASS_LETTER || charClass == CLASS_NAME_PUNCT;
    }

    /** Letters start names. */
    public boolean isNameStart(short c) {
        return c != 0 && Character.isLetter((char) c);
    }

    public boolean isStartChar(short c) {
        return isNameStart(c);
    }

    /** Letters and digits continue names. */
    public boolean isNameChar(short c) {
        return c != 0 && Character.isLetterOrDigit((char) c);
    }

    public boolean isPartChar(short c) {
        return isNameChar(c);
    }

    /** Other characters names may hold: combining marks and connector punctuation. */
    public boolean isNameExtra(short c) {
        if (c <= 0x7f) {
            return false;
        }
        int type = Character.getType((char) c);
        return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
            || type == Character.CONNECTOR_PUNCTUATION || type == Character.MODIFIER_LETTER;
    }

    public boolean isOtherChar(short c) {
        return isNameExtra(c);
    }

    public boolean isExtraChar(short c) {
        return isNameExtra(c);
    }

    /** Characters a sheet reference may start with besides the name characters: digits. */
    public boolean isSheetChar(short c) {
        return isNameChar(c) || c == '_' || c == '\\';
    }

    /** The character compared without case: upper case. */
    public short fold(char c) {
        return (short) Character.toUpperCase(c);
    }

    /**
     * True when a sheet or book name must stand in quotes in a reference: when it is empty,
     * starts with a digit, holds characters other than letters, digits, '_', '.' and '\', or reads
     * as a cell reference (A1, R1C1).
     */
    public boolean needsQuotes(String name) {
        if (name == null) {
            return false;
        }
        int n = name.length();
        if (n == 0) {
            return true;
        }
        char first = name.charAt(0);
        if (!(Character.isLetter(first) || first == '_' || first == '\\')) {
            return true;
        }
        for (int i = 0; i < n; i++) {
            char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\\' || isNameExtra((short) c))) {
                return true;
            }
        }
        return looksLikeReference(name);
    }

    public boolean needsQuotes(StringSink name) {
        return name != null && needsQuotes(name.toString());
    }

    public boolean needsQuote(String name) {
        return needsQuotes(name);
    }

    /** A1 style (up to 3 letters then digits) or R1C1 style text. */
    private static boolean looksLikeReference(String s) {
        String u = s.toUpperCase();
        int i = 0;
        while (i < u.length() && i < 3 && u.charAt(i) >= 'A' && u.charAt(i) <= 'Z') {
            i++;
        }
        if (i > 0 && i < u.length()) {
            int j = i;
            while (j < u.length() && Character.isDigit(u.charAt(j))) {
                j++;
            }
            if (j == u.length()) {
                return true;
            }
        }
        if (u.startsWith("R") || u.startsWith("C")) {
            String rest = u.replaceAll("^R[0-9]*", "").replaceAll("^C[0-9]*", "");
            if (rest.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
