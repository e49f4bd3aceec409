package com.mirafen.collation;

/**
 * A cursor over text that formulas, references, criteria, page header codes and date strings are
 * read from. The text is chars[start] to chars[end - 1]; pos is the next character. Characters are
 * handed out as short codes (the formula lexer's tokens) by {@link #next()} and {@link #peek()},
 * and as chars by {@link #nextChar()} and {@link #peekChar()}; the end of the text reads as 0.
 */
public class StringParser {
    private static final char[] NO_CHARS = new char[0];

    /** The text. */
    public char[] chars = NO_CHARS;
    /** First character of the text (also the start of a marked table name, see markTable). */
    public int start;
    /** End of the text (exclusive). */
    public int end;
    /** The same as end. */
    public int length;
    /** Position of the next character. */
    public int pos;
    /** Position after a marked table name. */
    public int base;
    /** The character rules of the parser's language (name characters, folding). */
    public FallbackFont charTable;
    /** The same as charTable. */
    public FallbackFont table;
    /** The same as charTable. */
    public FallbackFont nameRules;
    /** The integer read by parseInt and inRange. */
    public int intValue;
    /** The same as intValue. */
    public int endPos;
    /** The number read by parseNumber and parseHex. */
    public int value;
    /** The number read by parseDouble and readNumber. */
    public double result;
    /** The same as result (the name the page-number and reference readers use). */
    public double number;
    /** The error code (1 #NULL! to 7 #N/A) read by matchErrorLiteral. */
    public short matchedValue;

    /** Error literals in the order of their codes 1 to 7. */
    static final String[] ERROR_LITERALS = {
        "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"
    };

    public StringParser() {
    }

    /** The decimal separator of the parser's language. */
    public char decimalSeparator = '.';

    public StringParser(CollationSource source) {
        decimalSeparator = CollationSource.settingsOf(source).decimalSeparator;
        charTable = table = nameRules = FallbackFont.getInstance(source);
    }

    // ------------------------------------------------------------------ text

    /** Reads text[offset] to text[end - 1], where end is exclusive. */
    public void resetRange(char[] text, int offset, int end) {
        chars = text != null ? text : NO_CHARS;
        start = pos = base = offset;
        this.end = length = end;
    }

    /** Reads count characters of text starting at offset. */
    public void reset(char[] text, int offset, int count) {
        resetRange(text, offset, offset + count);
    }

    public void setText(String text) {
        char[] t = text != null ? text.toCharArray() : NO_CHARS;
        resetRange(t, 0, t.length);
    }

    public void parse(StringSink text) {
        load(text);
    }

    /** Reads the text of the sink (shared, not copied). */
    public void load(StringSink text) {
        if (text == null) {
            resetRange(NO_CHARS, 0, 0);
        } else {
            resetRange(text.chars, 0, text.length);
        }
    }

    public void setSource(StringSink text) {
        load(text);
    }

    public void reset(StringSink text) {
        load(text);
    }

    /** Back to the start of the text. */
    public void rewind() {
        pos = start;
    }

    /** Reads count characters of text starting at offset. */
    public void set(char[] text, int offset, int count) {
        reset(text, offset, count);
    }

    /** Takes over the text and position of another parser. */
    public void set(StringParser other) {
        chars = other.chars;
        start = other.start;
        end = length = other.end;
        pos = other.pos;
        base = other.base;
        if (other.charTable != null) {
            charTable = table = nameRules = other.charTable;
        }
    }

    /** Number of characters from the position to the end. */
    public int remaining() {
        return end - pos;
    }

    public int length() {
        return end - pos;
    }

    public boolean atEnd() {
        return pos >= end;
    }

    public boolean hasNext() {
        return pos < end;
    }

    /** True when only spaces are left. */
    public boolean isFinished() {
        int p = pos;
        while (p < end && chars[p] == ' ') {
            p++;
        }
        return p >= end;
    }

    /** True when both texts (start to end) hold the same characters, ignoring case. */
    public boolean equalsRange(StringParser other) {
        int n = end - start;
        if (other.end - other.start != n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            char a = chars[start + i];
            char b = other.chars[other.start + i];
            if (a != b && Character.toUpperCase(a) != Character.toUpperCase(b)) {
                return false;
            }
        }
        return true;
    }

    /** The first character of the text, or 0 when it is empty. */
    public char firstChar() {
        return end > start ? chars[start] : 0;
    }

    // ------------------------------------------------------------------ moving

    public void seek(int position) {
        pos = position;
    }

    public void advance() {
        if (pos < end) {
            pos++;
        }
    }

    public void advance(int count) {
        pos = Math.min(pos + count, end);
    }

    public void skip() {
        advance();
    }

    public void skip(int count) {
        advance(count);
    }

    /** Steps back over the last character read. */
    public void unread() {
        if (pos > start) {
            pos--;
        }
    }

    public void skipSpaces() {
        while (pos < end && chars[pos] == ' ') {
            pos++;
        }
    }

    /** Skips spaces, tabs, line breaks and no-break spaces. */
    public void skipBlanks() {
        while (pos < end && isBlank(chars[pos])) {
            pos++;
        }
    }

    public void skipWhitespace() {
        while (pos < end && (Character.isWhitespace(chars[pos]) || chars[pos] == '\u00a0')) {
            pos++;
        }
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u00a0';
    }

    // ------------------------------------------------------------------ reading characters

    /** The next character, moving past it; 0 at the end. */
    public short next() {
        return pos < end ? (short) chars[pos++] : 0;
    }

    public char nextChar() {
        return pos < end ? chars[pos++] : 0;
    }

    public char take() {
        return nextChar();
    }

    /** The next character without moving; 0 at the end. */
    public short peek() {
        return pos < end ? (short) chars[pos] : 0;
    }

    public char peekChar() {
        return pos < end ? chars[pos] : 0;
    }

    /** The character offset places after the position (offset may be negative); 0 outside. */
    public short peekAt(int offset) {
        int p = pos + offset;
        return p >= start && p < end ? (short) chars[p] : 0;
    }

    /** Same as peekAt, as a char: charAt(-1) is the character just read. */
    public char charAt(int offset) {
        return (char) peekAt(offset);
    }

    public boolean isDigitAt(int offset) {
        char c = charAt(offset);
        return c >= '0' && c <= '9';
    }

    public boolean isSpaceAt(int offset) {
        return charAt(offset) == ' ';
    }

    /** Moves past c when it is the next character. */
    public boolean accept(short c) {
        if (pos < end && chars[pos] == c) {
            pos++;
            return true;
        }
        return false;
    }

    public boolean acceptChar(short c) {
        return accept(c);
    }

    /** Absolute index of the first c at or after the position, or -1; the position stays. */
    public int find(short c) {
        for (int p = pos; p < end; p++) {
            if (chars[p] == c) {
                return p;
            }
        }
        return -1;
    }

    public int indexOf(short c) {
        return find(c);
    }

    /** The count characters from index (absolute). */
    public String slice(int index, int count) {
        return new String(chars, index, Math.max(0, Math.min(count, end - index)));
    }

    public String substring(int index, int count) {
        return slice(index, count);
    }

    /** Moves past text when the next characters are it, ignoring case. */
    public boolean matchText(String text) {
        int n = text.length();
        if (end - pos < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            char a = chars[pos + i];
            char b = text.charAt(i);
            if (a != b && Character.toUpperCase(a) != Character.toUpperCase(b)) {
                return false;
            }
        }
        pos += n;
        return true;
    }

    /** Moves past the characters of sequence when the text continues with all of them. */
    public boolean matchesAny(short[] sequence) {
        if (end - pos < sequence.length) {
            return false;
        }
        for (int i = 0; i < sequence.length; i++) {
            if (chars[pos + i] != sequence[i]) {
                return false;
            }
        }
        pos += sequence.length;
        return true;
    }

    /**
     * Moves past the longest of the names (ignoring case) that the text continues with, and sets
     * matchedValue to its index + 1; false when none matches (or names is null).
     */
    public boolean matchAny(String[] names) {
        if (names == null) {
            return false;
        }
        int best = -1;
        int bestLength = 0;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name == null || name.length() <= bestLength || end - pos < name.length()) {
                continue;
            }
            boolean same = true;
            for (int k = 0; k < name.length() && same; k++) {
                char a = chars[pos + k];
                char b = name.charAt(k);
                same = a == b || Character.toUpperCase(a) == Character.toUpperCase(b);
            }
            if (same) {
                best = i;
                bestLength = name.length();
            }
        }
        if (best < 0) {
            return false;
        }
        pos += bestLength;
        matchedValue = (short) (best + 1);
        return true;
    }

    /**
     * Reads the rest of an error literal whose '#' was just read (NULL!, DIV/0!, VALUE!, REF!,
     * NAME?, NUM!, N/A) and sets matchedValue to its code 1 to 7.
     */
    public boolean matchErrorLiteral() {
        int save = pos;
        for (short code = 1; code <= ERROR_LITERALS.length; code++) {
            pos = save;
            if (matchText(ERROR_LITERALS[code - 1].substring(1))) {
                matchedValue = code;
                return true;
            }
        }
        pos = save;
        return false;
    }

    // ------------------------------------------------------------------ reading numbers

    /** Reads unsigned decimal digits into intValue. */
    public boolean parseInt() {
        int p = pos;
        long n = 0;
        while (p < end && chars[p] >= '0' && chars[p] <= '9') {
            n = n * 10 + (chars[p] - '0');
            if (n > Integer.MAX_VALUE) {
                return false;
            }
            p++;
        }
        if (p == pos) {
            return false;
        }
        intValue = endPos = (int) n;
        pos = p;
        return true;
    }

    /** Reads an optionally signed integer into value. */
    public boolean parseNumber() {
        int save = pos;
        boolean negative = false;
        if (pos < end && (chars[pos] == '+' || chars[pos] == '-')) {
            negative = chars[pos++] == '-';
        }
        if (!parseInt()) {
            pos = save;
            return false;
        }
        value = negative ? -intValue : intValue;
        return true;
    }

    /**
     * Reads an optionally signed integer and checks that it lies in min to max; the number is in
     * intValue.
     */
    public boolean inRange(int min, int max) {
        int save = pos;
        if (!parseNumber()) {
            return false;
        }
        if (value < min || value > max) {
            pos = save;
            return false;
        }
        intValue = endPos = value;
        return true;
    }

    /**
     * Reads a decimal number (sign, digits, decimal point, exponent) into result.
     */
    public boolean parseDouble() {
        int p = pos;
        if (p < end && (chars[p] == '+' || chars[p] == '-')) {
            p++;
        }
        int digits = 0;
        while (p < end && chars[p] >= '0' && chars[p] <= '9') {
            p++;
            digits++;
        }
        if (p < end && chars[p] == '.') {
            p++;
            while (p < end && chars[p] >= '0' && chars[p] <= '9') {
                p++;
                digits++;
            }
        }
        if (digits == 0) {
            return false;
        }
        if (p < end && (chars[p] == 'e' || chars[p] == 'E')) {
            int q = p + 1;
            if (q < end && (chars[q] == '+' || chars[q] == '-')) {
                q++;
            }
            int e = q;
            while (q < end && chars[q] >= '0' && chars[q] <= '9') {
                q++;
            }
            if (q > e) {
                p = q;
            }
        }
        try {
            result = number = Double.parseDouble(new String(chars, pos, p - pos));
        } catch (NumberFormatException ex) {
            return false;
        }
        pos = p;
        return true;
    }

    /**
     * Reads a constant value as a validation rule gives it: blanks, an optional '=', a signed
     * number (with the decimal separator of the options' conventions when they are not the
     * invariant ones) and blanks; the number is in result.
     */
    public boolean parseFormula(int flags, FormatOptions options) {
        int save = pos;
        skipBlanks();
        accept((short) '=');
        skipBlanks();
        boolean negative = false;
        if (peekChar() == '-' || peekChar() == '+') {
            negative = nextChar() == '-';
        }
        char decimal = options != null && (options.locale & 0x20000000) != 0 ? '.'
            : decimalSeparator;
        StringBuilder digits = new StringBuilder();
        while (pos < end && (Character.isDigit(chars[pos]) || chars[pos] == decimal)) {
            char c = chars[pos++];
            digits.append(c == decimal ? '.' : c);
        }
        if (digits.length() == 0 || digits.toString().equals(".")) {
            pos = save;
            return false;
        }
        if (pos < end && (chars[pos] == 'E' || chars[pos] == 'e')) {
            int e = pos + 1;
            if (e < end && (chars[e] == '+' || chars[e] == '-')) {
                e++;
            }
            if (e < end && Character.isDigit(chars[e])) {
                digits.append('E').append(chars, pos + 1, e - pos - 1);
                pos = e;
                while (pos < end && Character.isDigit(chars[pos])) {
                    digits.append(chars[pos++]);
                }
            }
        }
        try {
            double v = Double.parseDouble(digits.toString());
            result = number = negative ? -v : v;
        } catch (NumberFormatException ex) {
            pos = save;
            return false;
        }
        skipBlanks();
        return true;
    }

    /** Reads an unsigned decimal number (digits, fraction) into number. */
    public boolean readNumber() {
        char c = peekChar();
        if (c == '+' || c == '-') {
            return false;
        }
        return parseDouble();
    }

    /** Reads an unsigned integer from min to max into intValue; false (not moved) otherwise. */
    public boolean readNumber(int min, int max) {
        int save = pos;
        if (!parseInt()) {
            return false;
        }
        if (intValue < min || intValue > max) {
            pos = save;
            return false;
        }
        return true;
    }

    /** True for characters that a key press may type into a cell (no control characters). */
    public static boolean isPrintable(char c) {
        return c >= ' ' && c != '\u007f' && !(c >= '\u0080' && c < '\u00a0')
            && Character.getType(c) != Character.UNASSIGNED
            && Character.getType(c) != Character.PRIVATE_USE
            && Character.getType(c) != Character.SURROGATE;
    }

    @Override
    public String toString() {
        return new String(chars, start, Math.max(0, end - start));
    }
}
