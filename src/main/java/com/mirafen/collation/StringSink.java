package com.mirafen.collation;

/**
 * A growable character buffer: formula text is written into it, record strings are read into
 * it, and cell text is held in it. The characters are chars[0] to chars[length - 1]; callers may
 * read and fill chars directly and then set length.
 */
public class StringSink {
    private static final char[] NO_CHARS = new char[0];

    /** The characters; only the first length of them are in use. */
    public char[] chars;
    /** Number of characters in use. */
    public int length;

    public StringSink() {
        chars = NO_CHARS;
    }

    /** An empty buffer with room for capacity characters. */
    public StringSink(int capacity) {
        chars = capacity > 0 ? new char[capacity] : NO_CHARS;
    }

    public StringSink(String text) {
        this();
        setText(text);
    }

    public StringSink(StringSink text) {
        this();
        assign(text);
    }

    public StringSink(char[] text, int offset, int count) {
        chars = new char[count];
        System.arraycopy(text, offset, chars, 0, count);
        length = count;
    }

    // ------------------------------------------------------------------ size

    public int length() {
        return length;
    }

    public int getLength() {
        return length;
    }

    public int size() {
        return length;
    }

    public int charCount() {
        return length;
    }

    public int textLength() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** The backing array (at least length characters). */
    public char[] chars() {
        return chars;
    }

    /** Makes room for capacity characters in all, keeping the text. */
    public void ensureCapacity(int capacity) {
        if (capacity > chars.length) {
            int size = Math.max(capacity, chars.length * 2 + 16);
            char[] grown = new char[size];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    /** Makes room for count more characters after the text. */
    public void reserve(int count) {
        ensureCapacity(length + count);
    }

    /**
     * Sets the length; characters added by growing are 0, so the buffer can also serve as a set
     * of flags (see {@link #setFlag}).
     */
    public void setLength(int newLength) {
        ensureCapacity(newLength);
        if (newLength > length) {
            java.util.Arrays.fill(chars, length, newLength, '\0');
        }
        length = newLength;
    }

    /** Cuts the text to count characters; a longer count leaves it as it is. */
    public void truncate(int count) {
        if (count < length) {
            length = Math.max(count, 0);
        }
    }

    /** Keeps at most count characters. */
    public void limit(int count) {
        truncate(count);
    }

    public void clear() {
        length = 0;
    }

    public void removeLast() {
        if (length > 0) {
            length--;
        }
    }

    // ------------------------------------------------------------------ reading

    public char charAt(int index) {
        if (index < 0 || index >= length) {
            throw new StringIndexOutOfBoundsException(index);
        }
        return chars[index];
    }

    /** The last character, or 0 when the buffer is empty. */
    public char lastChar() {
        return length > 0 ? chars[length - 1] : 0;
    }

    public int indexOf(int from, char c) {
        for (int i = Math.max(from, 0); i < length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first occurrence of text at or after from, or -1. */
    public int indexOf(int from, StringSink text) {
        int n = text.length;
        for (int i = Math.max(from, 0); i + n <= length; i++) {
            if (regionMatches(i, text.chars, 0, n)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first place at or after start where the text matches pattern (from
     * patternStart), or -1. With wildcards '?' stands for one character, '*' for any run and '~'
     * makes the next character literal (SEARCH); without, the pattern is plain text (FIND).
     * matchEnd, when not null, takes the end of the match in [0].
     */
    public int search(FallbackFont rules, int start, StringSink pattern, int patternStart,
                      boolean wildcards, boolean ignoreCase, int[] matchEnd) {
        for (int p = Math.max(0, start); p <= length; p++) {
            int e = matchAt(p, pattern, patternStart, wildcards, ignoreCase);
            if (e >= 0) {
                if (matchEnd != null && matchEnd.length > 0) {
                    matchEnd[0] = e;
                }
                return p;
            }
        }
        return -1;
    }

    /** End of the match of pattern[pi..] at text position p, or -1. */
    private int matchAt(int p, StringSink pattern, int pi, boolean wildcards, boolean ignoreCase) {
        while (pi < pattern.length) {
            char c = pattern.chars[pi];
            if (wildcards && c == '*') {
                // the shortest run that lets the rest match
                for (int q = p; q <= length; q++) {
                    int e = matchAt(q, pattern, pi + 1, true, ignoreCase);
                    if (e >= 0) {
                        return e;
                    }
                }
                return -1;
            }
            if (p >= length) {
                return -1;
            }
            if (wildcards && c == '?') {
                p++;
                pi++;
                continue;
            }
            if (wildcards && c == '~' && pi + 1 < pattern.length) {
                c = pattern.chars[++pi];
            }
            char t = chars[p];
            if (c != t && !(ignoreCase && (Character.toUpperCase(c) == Character.toUpperCase(t)
                    || Character.toLowerCase(c) == Character.toLowerCase(t)))) {
                return -1;
            }
            p++;
            pi++;
        }
        return p;
    }

    /** Index of the first line break (CR or LF) at or after from, or -1. */
    public int indexOfBreak(int from) {
        for (int i = Math.max(from, 0); i < length; i++) {
            if (chars[i] == '\n' || chars[i] == '\r') {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(String text) {
        return indexOf(0, new StringSink(text)) >= 0;
    }

    /** True when some character needs two bytes (is above 0xFF). */
    public boolean isWide() {
        for (int i = 0; i < length; i++) {
            if (chars[i] > 0xff) {
                return true;
            }
        }
        return false;
    }

    /** True when the buffer holds text to hand on (a note, a link target). */
    public boolean hasLink() {
        return length > 0;
    }

    /** Reads slot index as a flag; slots past the end are clear. */
    public boolean isSet(int index) {
        return index >= 0 && index < length && chars[index] != 0;
    }

    public void setFlag(int index, boolean on) {
        if (index >= length) {
            setLength(index + 1);
        }
        chars[index] = on ? (char) 1 : (char) 0;
    }

    @Override
    public String toString() {
        return new String(chars, 0, length);
    }

    // ------------------------------------------------------------------ comparing

    private boolean regionMatches(int at, char[] other, int offset, int count) {
        for (int i = 0; i < count; i++) {
            if (chars[at + i] != other[offset + i]) {
                return false;
            }
        }
        return true;
    }

    /** Same characters, case included. */
    public boolean contentEquals(StringSink other) {
        return other != null && other.length == length && regionMatches(0, other.chars, 0, length);
    }

    /** Same characters as the string, case included. */
    public boolean equalsText(String text) {
        if (text == null || text.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (chars[i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Same characters ignoring case, as names and keywords are matched. */
    public boolean matches(StringSink other) {
        if (other == null || other.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char a = chars[i];
            char b = other.chars[i];
            if (a != b && Character.toUpperCase(a) != Character.toUpperCase(b)
                    && Character.toLowerCase(a) != Character.toLowerCase(b)) {
                return false;
            }
        }
        return true;
    }

    public boolean matchesText(StringSink other) {
        return matches(other);
    }

    /** Codes (currency codes, unit names) compare without case. */
    public boolean equalsCode(StringSink other) {
        return matches(other);
    }

    /**
     * Orders by the collation of the source: primary and secondary weights, and with ignoreCase
     * false also case. Without a source the characters are compared by code.
     */
    public int compare(CollationSource source, StringSink other, boolean ignoreCase) {
        StringCollator collator = source != null ? source.getCollator() : null;
        if (collator == null) {
            return ignoreCase
                ? toString().compareToIgnoreCase(other.toString())
                : BaseValue.directCompare(chars, length, other.chars, other.length);
        }
        return compareWith(collator, other, ignoreCase);
    }

    public int compare(CollationSource source, String other, boolean ignoreCase) {
        return compare(source, new StringSink(other), ignoreCase);
    }

    private int compareWith(StringCollator collator, StringSink other, boolean ignoreCase) {
        int result = collator.compareWithStrength(0, chars, length, other.chars, other.length, false);
        if (result == 0) {
            result = collator.compareWithStrength(1, chars, length, other.chars, other.length, false);
        }
        if (result == 0 && !ignoreCase) {
            result = collator.compareWithStrength(2, chars, length, other.chars, other.length, true);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringSink && contentEquals((StringSink) o);
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < length; i++) {
            h = 31 * h + chars[i];
        }
        return h;
    }

    // ------------------------------------------------------------------ replacing

    public void setText(String text) {
        length = 0;
        if (text != null) {
            append(text);
        }
    }

    public void set(String text) {
        setText(text);
    }

    public void setText(StringSink text) {
        assign(text);
    }

    public void assign(StringSink text) {
        length = 0;
        if (text != null) {
            append(text.chars, 0, text.length);
        }
    }

    public void set(StringSink text) {
        assign(text);
    }

    /** Takes the text a blank place is filled with. */
    public void setFill(StringSink text) {
        assign(text);
    }

    public void copyFrom(StringSink text) {
        assign(text);
    }

    /** Overwrites the character at index. */
    public void putChar(int index, char c) {
        if (index >= length) {
            setLength(index + 1);
        }
        chars[index] = c;
    }

    /** Removes white space (and control characters) from both ends. */
    public void trim() {
        int start = 0;
        int end = length;
        while (start < end && chars[start] <= ' ') {
            start++;
        }
        while (end > start && chars[end - 1] <= ' ') {
            end--;
        }
        if (start > 0) {
            System.arraycopy(chars, start, chars, 0, end - start);
        }
        length = end - start;
    }

    /** Sets count characters from start to c, growing the text as needed. */
    public void fillRepeat(char c, int start, int count) {
        if (start + count > length) {
            setLength(start + count);
        }
        java.util.Arrays.fill(chars, start, start + count, c);
    }

    /** Appends a copy of count characters starting at from (REPT doubles its text this way). */
    public void copyRun(int from, int count) {
        reserve(count);
        System.arraycopy(chars, from, chars, length, count);
        length += count;
    }

    /** A copy of the characters in use. */
    public char[] copyChars() {
        char[] copy = new char[length];
        System.arraycopy(chars, 0, copy, 0, length);
        return copy;
    }

    /** Replaces the text with all of the characters. */
    public void assign(char[] text) {
        length = 0;
        if (text != null) {
            append(text, 0, text.length);
        }
    }

    /** Same characters as the string, case included. */
    public boolean isEqual(String text) {
        return equalsText(text);
    }

    /**
     * Replaces count characters from start (clamped to the text) with the other text, as REPLACE
     * does.
     */
    public void replace(int start, int count, StringSink with) {
        start = Math.max(0, Math.min(start, length));
        count = Math.max(0, Math.min(count, length - start));
        int n = with != null ? with.length : 0;
        char[] insert = with != null ? with.copyChars() : new char[0];
        ensureCapacity(length - count + n);
        System.arraycopy(chars, start + count, chars, start + n, length - start - count);
        System.arraycopy(insert, 0, chars, start, n);
        length = length - count + n;
    }

    public void replaceRange(int start, int count, StringSink with) {
        replace(start, count, with);
    }

    /**
     * Replaces occurrences of find with the other text, as SUBSTITUTE does: only the instance-th
     * (1-based) one, or all of them when instance is 0.
     */
    public void replace(StringSink find, StringSink with, int instance) {
        if (find == null || find.length == 0) {
            return;
        }
        int seen = 0;
        int from = 0;
        while (true) {
            int at = indexOf(from, find);
            if (at < 0) {
                return;
            }
            seen++;
            if (instance == 0 || seen == instance) {
                replace(at, find.length, with);
                if (instance != 0) {
                    return;
                }
                from = at + (with != null ? with.length : 0);
            } else {
                from = at + find.length;
            }
        }
    }

    /** Keeps count characters from start (MID); a start past the end leaves no text. */
    public void keepRange(int start, int count) {
        start = Math.max(0, start);
        if (start >= length || count <= 0) {
            length = 0;
            return;
        }
        count = Math.min(count, length - start);
        System.arraycopy(chars, start, chars, 0, count);
        length = count;
    }

    public void replaceAt(int start, int count) {
        keepRange(start, count);
    }

    /** Keeps the first count characters (LEFT). */
    public void keepLeft(int count) {
        truncate(Math.max(0, count));
    }

    /** Keeps the last count characters (RIGHT). */
    public void keepRight(int count) {
        if (count < length) {
            keepRange(length - Math.max(0, count), Math.max(0, count));
        }
    }

    public void uppercase() {
        String s = toString().toUpperCase();
        setText(s);
    }

    public void lowercase() {
        String s = toString().toLowerCase();
        setText(s);
    }

    /** Upper case for the first letter of each word, lower case for the others (PROPER). */
    public void proper() {
        boolean afterLetter = false;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (Character.isLetter(c)) {
                chars[i] = afterLetter ? Character.toLowerCase(c) : Character.toUpperCase(c);
                afterLetter = true;
            } else {
                afterLetter = false;
            }
        }
    }

    /** Removes the spaces at both ends and runs of inner spaces down to one (TRIM). */
    public void collapseSpaces() {
        int out = 0;
        boolean space = false;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c == ' ') {
                space = out > 0;
                continue;
            }
            if (space) {
                chars[out++] = ' ';
                space = false;
            }
            chars[out++] = c;
        }
        length = out;
    }

    /** Removes the control characters 0 to 31 (CLEAN). */
    public void clean() {
        int out = 0;
        for (int i = 0; i < length; i++) {
            if (chars[i] >= ' ') {
                chars[out++] = chars[i];
            }
        }
        length = out;
    }

    // ------------------------------------------------------------------ appending

    public StringSink append(char c) {
        if (length == chars.length) {
            ensureCapacity(length + 1);
        }
        chars[length++] = c;
        return this;
    }

    public StringSink appendChar(char c) {
        return append(c);
    }

    /** Puts c at index; an index at or past the end appends it. */
    public StringSink append(char c, int index) {
        return insertChar(c, index);
    }

    public StringSink append(char[] text, int offset, int count) {
        reserve(count);
        System.arraycopy(text, offset, chars, length, count);
        length += count;
        return this;
    }

    public StringSink appendChars(char[] text, int offset, int count) {
        return append(text, offset, count);
    }

    public StringSink append(String text) {
        if (text != null) {
            int n = text.length();
            reserve(n);
            text.getChars(0, n, chars, length);
            length += n;
        }
        return this;
    }

    public StringSink appendString(String text) {
        return append(text);
    }

    public StringSink appendText(String text) {
        return append(text);
    }

    public StringSink appendText(StringSink text) {
        return append(text);
    }

    /** Appends count characters of text starting at offset. */
    public StringSink appendRange(String text, int offset, int count) {
        reserve(count);
        text.getChars(offset, offset + count, chars, length);
        length += count;
        return this;
    }

    public StringSink append(CharSequence text) {
        if (text instanceof StringSink) {
            StringSink s = (StringSink) text;
            return append(s.chars, 0, s.length);
        }
        return text != null ? append(text.toString()) : this;
    }

    public StringSink append(StringSink text) {
        return text != null ? append(text.chars, 0, text.length) : this;
    }

    public StringSink appendAll(StringSink text) {
        return append(text);
    }

    public StringSink concat(StringSink text) {
        return append(text);
    }

    public StringSink add(StringSink text) {
        return append(text);
    }

    /** Appends the bytes as Latin-1 characters. */
    public StringSink appendBytes(byte[] data, int offset, int count) {
        reserve(count);
        for (int i = 0; i < count; i++) {
            chars[length++] = (char) (data[offset + i] & 0xff);
        }
        return this;
    }

    public StringSink append(int value) {
        return append(Integer.toString(value));
    }

    public StringSink appendInt(int value) {
        return append(value);
    }

    public StringSink appendNumber(int value) {
        return append(value);
    }

    /** Appends value with leading zeros up to width digits, e.g. 7 and 4 give "0007". */
    public StringSink appendPadded(int value, int width) {
        String digits = Integer.toString(Math.abs(value));
        if (value < 0) {
            append('-');
        }
        for (int i = digits.length(); i < width; i++) {
            append('0');
        }
        return append(digits);
    }

    /**
     * Appends the number in the shortest form that reads back to it: whole numbers without a
     * decimal point, others with up to 15 significant digits, very large or small ones with an
     * exponent (1E+20, 1.5E-9).
     */
    public StringSink append(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return append(Double.toString(value));
        }
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return append(Long.toString((long) value));
        }
        java.math.BigDecimal d = new java.math.BigDecimal(value).round(new java.math.MathContext(15));
        d = d.stripTrailingZeros();
        double magnitude = Math.abs(value);
        if (magnitude >= 1e15 || magnitude < 1e-9) {
            String mantissa = d.unscaledValue().abs().toString();
            int exponent = mantissa.length() - 1 - d.scale();
            if (value < 0) {
                append('-');
            }
            append(mantissa.charAt(0));
            if (mantissa.length() > 1) {
                append('.').append(mantissa.substring(1));
            }
            append('E').append(exponent < 0 ? '-' : '+');
            return append(Integer.toString(Math.abs(exponent)));
        }
        return append(d.toPlainString());
    }

    public StringSink appendName(String name) {
        return append(name);
    }

    /**
     * Appends a sheet or book name. With quoted set the name stands between apostrophes that the
     * caller writes, so each apostrophe in it is doubled.
     */
    public StringSink appendName(FallbackFont rules, String name, boolean quoted) {
        if (name == null) {
            return this;
        }
        if (!quoted) {
            return append(name);
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\'') {
                append('\'');
            }
            append(c);
        }
        return this;
    }

    public StringSink appendName(FallbackFont rules, StringSink name, boolean quoted) {
        return appendName(rules, name != null ? name.toString() : null, quoted);
    }

    public StringSink appendSheetName(FallbackFont rules, String name, boolean quoted) {
        return appendName(rules, name, quoted);
    }

    /** Appends the localized name of TRUE or FALSE (the names of the source's language). */
    public StringSink writeBool(boolean value, CollationSource source) {
        return append(CollationSource.booleanName(source, value));
    }

    // ------------------------------------------------------------------ inserting

    /** Inserts count characters of text at index (the end at most). */
    public StringSink insert(char[] text, int offset, int index, int count) {
        index = Math.max(0, Math.min(index, length));
        reserve(count);
        System.arraycopy(chars, index, chars, index + count, length - index);
        System.arraycopy(text, offset, chars, index, count);
        length += count;
        return this;
    }

    public StringSink insert(String text, int index) {
        char[] t = text.toCharArray();
        return insert(t, 0, index, t.length);
    }

    public StringSink insertText(String text, int index) {
        return insert(text, index);
    }

    public StringSink insertChar(char c, int index) {
        return insert(new char[] { c }, 0, index, 1);
    }
}
