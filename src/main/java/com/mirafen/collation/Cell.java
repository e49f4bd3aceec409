package com.mirafen.collation;

/**
 * A value: empty, a number, text, a boolean or an error. Formula operands, constants, criteria,
 * chart data and filter values are held in it.
 * <p>
 * {@link #type} tells the kind (the numbers order the kinds when values of different kinds are
 * compared): 0 empty, 1 number, 2 text, 3 boolean, 4 error; the formula engine's operands use 5 and
 * up for references and arrays. Numbers, booleans (0 or 1) and error codes are kept in
 * {@link #value}, text in {@link #text}. Error codes are 1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!,
 * 5 #NAME?, 6 #NUM!, 7 #N/A.
 */
public class Cell extends AbstractArray {
    public static final byte EMPTY = 0;
    public static final byte NUMBER = 1;
    public static final byte TEXT = 2;
    public static final byte BOOLEAN = 3;
    public static final byte ERROR = 4;

    /** Error codes in the file format (BIFF), indexed by the codes 1 to 7. */
    private static final byte[] FILE_ERROR_CODES = { 0x00, 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

    /**
     * Returned by cell lookups in place of a value while the book is being recalculated in the
     * order of an older file (a shared marker, never changed).
     */
    public static final Cell TRANSITION_VALUE = new Cell();

    /** The kind of the value, see the class comment. */
    public byte type;
    /** Number, boolean (0 or 1) or error code. */
    public double value;
    /** The text of a text value; kept (and reused) when the cell changes kind. */
    public StringSink text;
    /** Display conventions of the value (chart data points); null for those of the book. */
    protected CellStyle style;

    public Cell() {
    }

    public Cell(double number) {
        setNumber(number);
    }

    public Cell(String text) {
        setText(text);
    }

    protected Cell(Cell source, CopyInfo info) {
        super(source, info);
    }

    @Override
    public CellArray newInstance(CopyInfo info) {
        return new Cell(this, info);
    }

    @Override
    public void copy(CopyableValue source, CopyInfo info) {
        copyFrom((Cell) source);
        super.copy(source, info);
    }

    // ------------------------------------------------------------------ kinds

    public int getType() {
        return type;
    }

    public int getValueType() {
        return type;
    }

    public int typeCode() {
        return type;
    }

    @Override
    public boolean isEmpty() {
        return type == EMPTY;
    }

    public boolean isBlank() {
        return type == EMPTY;
    }

    public boolean isNumber() {
        return type == NUMBER;
    }

    public boolean isNumeric() {
        return type == NUMBER;
    }

    public boolean isText() {
        return type == TEXT;
    }

    public boolean isString() {
        return type == TEXT;
    }

    public boolean isBoolean() {
        return type == BOOLEAN;
    }

    public boolean isBool() {
        return type == BOOLEAN;
    }

    public boolean isError() {
        return type == ERROR;
    }

    /** True for the formula engine's reference and array operands (kinds above error). */
    public boolean isSpecialKind() {
        return type > ERROR;
    }

    // ------------------------------------------------------------------ reading

    public double getNumber() {
        return value;
    }

    public double getNumericValue() {
        return value;
    }

    public boolean getBoolean() {
        return value != 0;
    }

    public boolean getBooleanValue() {
        return value != 0;
    }

    public boolean asBoolean() {
        return value != 0;
    }

    public short getErrorCode() {
        return (short) value;
    }

    public CellStyle getStyle() {
        return style;
    }

    /** The text of a text value, else the value as General shows it. */
    public String getText() {
        return getText(null);
    }

    public String getText(CollationSource source) {
        if (type == TEXT) {
            return text != null ? text.toString() : "";
        }
        StringSink s = new StringSink();
        format(s, source);
        return s.toString();
    }

    // ------------------------------------------------------------------ writing

    @Override
    public void clear() {
        type = EMPTY;
        value = 0;
        if (text != null) {
            text.clear();
        }
    }

    public void setBlank() {
        clear();
    }

    public void setNumber(double number) {
        type = NUMBER;
        value = number;
    }

    public void setNumber(int number) {
        setNumber((double) number);
    }

    public void set(double number) {
        setNumber(number);
    }

    public void setValue(double number) {
        setNumber(number);
    }

    public void setInt(int number) {
        setNumber(number);
    }

    public void setInteger(int number) {
        setNumber(number);
    }

    /** An index (1-based position) as a number. */
    public void setIndex(int index) {
        setNumber(index);
    }

    /** A computed number; infinities and NaN become #NUM!. */
    public void setResult(double number) {
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            setError((short) 6);
        } else {
            setNumber(number);
        }
    }

    public void setBoolean(boolean b) {
        type = BOOLEAN;
        value = b ? 1 : 0;
    }

    /** An error value of code 1 (#NULL!) to 7 (#N/A). */
    public void setError(short code) {
        type = ERROR;
        value = code;
    }

    public void setErrorType(short code) {
        setError(code);
    }

    public void setErrorType(int code) {
        setError((short) code);
    }

    public void setErrorCode(short code) {
        setError(code);
    }

    public void setRefIndex(short code) {
        setError(code);
    }

    /** Makes the value text of the given length and returns its buffer for filling. */
    public StringSink setLength(int length) {
        type = TEXT;
        value = 0;
        if (text == null) {
            text = new StringSink(length);
        }
        text.setLength(length);
        return text;
    }

    /** Makes the value empty text and returns its buffer for appending. */
    public StringSink beginString(int capacity) {
        StringSink s = setLength(0);
        s.ensureCapacity(capacity);
        return s;
    }

    public void setText(String s) {
        setLength(0).append(s);
    }

    public void setValue(StringSink s) {
        setLength(0).append(s);
    }

    public void setText(StringSink s) {
        setLength(0).append(s);
    }

    /** Takes over the value of another cell; the text is copied. */
    public void copyFrom(Cell other) {
        if (other == null) {
            clear();
            return;
        }
        if (other.type == TEXT) {
            setValue(other.text);
        } else {
            type = other.type;
            value = other.value;
        }
        style = other.style;
    }

    public void copyValue(Cell other) {
        copyFrom(other);
    }

    /** A buffer for text of the given capacity: the value becomes empty text. */
    public StringSink textBuffer(int capacity) {
        return beginString(capacity);
    }

    /** Sets the kind directly (the formula code reader marks missing arguments and references). */
    public void setKind(short kind) {
        type = (byte) kind;
    }

    /** An error value of the code (the array IF marks positions without a result). */
    public void setType(short code) {
        setError(code);
    }

    public void setFlag(boolean b) {
        setBoolean(b);
    }

    public void storeNumber(double number) {
        setNumber(number);
    }

    public void setFrom(Cell other) {
        copyFrom(other);
    }

    /** Takes the rest of the parser's text as a text value. */
    public void load(StringParser parser) {
        parseFrom(parser);
    }

    public short getError() {
        return (short) value;
    }

    /** A number or a boolean: a value that can stand for a condition. */
    public boolean isSpecial() {
        return type == NUMBER || type == BOOLEAN;
    }

    /** A number or boolean that is not 0: a condition that holds. */
    public boolean isFormula() {
        return isSpecial() && value != 0;
    }

    /** An error value (whose code getValue gives). */
    public boolean isValue() {
        return type == ERROR;
    }

    public short getValue() {
        return (short) value;
    }

    public boolean isEmpty2() {
        return type == BOOLEAN;
    }

    public boolean isReferenceCell() {
        return type == BOOLEAN;
    }

    public boolean toBoolean(CollationSource source, boolean otherwise) {
        return isTrue(source, otherwise);
    }

    // ------------------------------------------------------------------ conversions

    /** The file format's code (0x00 #NULL! to 0x2A #N/A) of an error code 1 to 7. */
    public static byte errorCodeOf(short code) {
        return code >= 1 && code <= 7 ? FILE_ERROR_CODES[code] : FILE_ERROR_CODES[3];
    }

    /** The error code 1 to 7 of a file format error code; #VALUE! for unknown ones. */
    public static short errorFromFileCode(int fileCode) {
        for (short i = 1; i <= 7; i++) {
            if (FILE_ERROR_CODES[i] == fileCode) {
                return i;
            }
        }
        return 3;
    }

    /** The error literal of a code, "#NULL!" to "#N/A". */
    public static String errorLiteral(int code) {
        return code >= 1 && code <= 7 ? StringParser.ERROR_LITERALS[code - 1] : StringParser.ERROR_LITERALS[2];
    }

    /**
     * Makes the value a number if it is one or, being text, reads as one in the conventions of
     * the source; false for anything else.
     */
    public boolean coerceNumber(CollationSource source) {
        if (type == NUMBER) {
            return true;
        }
        if (type == TEXT && text != null) {
            Cell parsed = new Cell();
            if (parsed.parseInput(source, parserOf(text.toString().trim()), null, false)
                    && parsed.type == NUMBER) {
                setNumber(parsed.value);
                return true;
            }
        }
        return false;
    }

    /** True when the value is or (being numeric text) becomes a number. */
    public boolean matches(CollationSource source) {
        return coerceNumber(source);
    }

    public boolean isValidFor(CollationSource source) {
        return coerceNumber(source);
    }

    /**
     * Reads the value as a truth value: booleans and numbers are true when not 0, text is true or
     * false when it is the name of TRUE or FALSE; anything else gives otherwise.
     */
    public boolean isTrue(CollationSource source, boolean otherwise) {
        switch (type) {
            case NUMBER:
            case BOOLEAN:
                return value != 0;
            case TEXT:
                if (text != null) {
                    String s = text.toString().trim();
                    if (s.equalsIgnoreCase(CollationSource.booleanName(source, true))) {
                        return true;
                    }
                    if (s.equalsIgnoreCase(CollationSource.booleanName(source, false))) {
                        return false;
                    }
                }
                return otherwise;
            default:
                return otherwise;
        }
    }

    // ------------------------------------------------------------------ comparing

    /**
     * Orders values as sorting and lookups do: values of one kind by value (text by the collation
     * of the source, without case), different kinds by kind, so numbers come before text, text
     * before booleans and booleans before errors; an empty value equals 0 and empty text.
     */
    public int compareValue(CollationSource source, Cell other) {
        if (type == other.type) {
            switch (type) {
                case NUMBER:
                case BOOLEAN:
                case ERROR:
                    return Double.compare(value, other.value) == 0 ? 0 : value < other.value ? -1 : 1;
                case TEXT:
                    return textOf(this).compare(source, textOf(other), true);
                default:
                    return 0;
            }
        }
        if (type == EMPTY) {
            if (other.type == NUMBER) {
                return other.value > 0 ? -1 : other.value < 0 ? 1 : 0;
            }
            if (other.type == TEXT && textOf(other).length == 0) {
                return 0;
            }
        } else if (other.type == EMPTY) {
            return -other.compareValue(source, this);
        }
        return type < other.type ? -1 : 1;
    }

    private static StringSink textOf(Cell c) {
        return c.text != null ? c.text : new StringSink();
    }

    /** Orders as {@link #compareValue}, with the collation of info. */
    public int compare(Cell other, CollateInfo info) {
        return compareValue(info != null ? info.getSource() : null, other);
    }

    @Override
    public int compare(CopyableValue other, CollateInfo info) {
        return compare((Cell) other, info);
    }

    @Override
    public int compare(CopyableValue other) {
        return compareValue(null, (Cell) other);
    }

    // ------------------------------------------------------------------ text

    /**
     * Appends the value as a cell shows it in the General format: numbers with the decimal
     * separator of the source and up to 11 characters (larger and smaller numbers in exponent
     * form), booleans as the names of TRUE and FALSE, errors as their literals; text as it is.
     */
    public void format(StringSink sink, CollationSource source) {
        switch (type) {
            case NUMBER:
                NumberFormat.formatGeneral(value, CollationSource.settingsOf(source), sink);
                break;
            case TEXT:
                sink.append(text);
                break;
            case BOOLEAN:
                sink.append(CollationSource.booleanName(source, value != 0));
                break;
            case ERROR:
                sink.append(errorLiteral((int) value));
                break;
            default:
                break;
        }
    }

    public void formatTo(StringSink sink, CollationSource source) {
        format(sink, source);
    }

    public void formatInto(StringSink sink, CollationSource source) {
        format(sink, source);
    }

    public void appendTo(StringSink sink, CollationSource source) {
        format(sink, source);
    }

    /**
     * Appends the value as a formula constant: numbers in full precision with the decimal
     * separator of the source, text between quotes with inner quotes doubled, booleans and errors
     * by name.
     */
    public void format(StringSink sink, CollationSource source, ParseContext context) {
        switch (type) {
            case NUMBER: {
                int start = sink.length;
                sink.append(value);
                char decimal = CollationSource.settingsOf(source).decimalSeparator;
                if (decimal != '.') {
                    for (int i = start; i < sink.length; i++) {
                        if (sink.chars[i] == '.') {
                            sink.chars[i] = decimal;
                        }
                    }
                }
                break;
            }
            case TEXT:
                sink.append('"');
                if (text != null) {
                    for (int i = 0; i < text.length; i++) {
                        char c = text.chars[i];
                        if (c == '"') {
                            sink.append('"');
                        }
                        sink.append(c);
                    }
                }
                sink.append('"');
                break;
            default:
                format(sink, source);
                break;
        }
    }

    public void writeTo(StringSink sink, CollationSource source, ParseContext context) {
        format(sink, source, context);
    }

    // ------------------------------------------------------------------ parsing

    /**
     * Reads a number literal of a formula (digits, decimal point, exponent) at the parser's
     * position; false, with the position unchanged, when there is none.
     */
    public boolean parseNumber(StringParser parser) {
        if (!parser.parseDouble()) {
            return false;
        }
        setNumber(parser.result);
        return true;
    }

    /**
     * Reads what a user typed: a number (with the separators of the source, a sign or
     * parentheses, a percent sign, an exponent), a boolean name, an error literal, a date or a
     * time. True when the text is one of them, and the value is set; false (value unchanged) for
     * anything else, which the caller keeps as text. format, when not null, takes the built-in
     * format the input was written in (percent, exponent, date, time).
     */
    public boolean parse(CollationSource source, String input, NumberFormat format) {
        if (input == null) {
            return false;
        }
        return parseInput(source, parserOf(input), format, true);
    }

    /** As parse, from the rest of the parser's text. */
    public boolean parseInto(CollationSource source, StringParser parser, NumberFormat format) {
        return parseInput(source, parser, format, true);
    }

    /** Takes the rest of the parser's text as a text value. */
    public void parseFrom(StringParser parser) {
        int n = parser.remaining();
        StringSink s = setLength(0);
        s.append(parser.chars, parser.pos, n);
        parser.pos += n;
    }

    private static StringParser parserOf(String s) {
        StringParser p = new StringParser();
        p.setText(s);
        return p;
    }

    private boolean parseInput(CollationSource source, StringParser parser, NumberFormat format,
                               boolean other) {
        int save = parser.pos;
        parser.skipWhitespace();
        if (parser.atEnd()) {
            parser.pos = save;
            return false;
        }
        int start = parser.pos;
        CollationSource.Settings style = CollationSource.settingsOf(source);
        if (readNumber(parser, style, format)) {
            return true;
        }
        parser.pos = start;
        if (!other) {
            parser.pos = save;
            return false;
        }
        String rest = new String(parser.chars, start, parser.end - start).trim();
        if (rest.equalsIgnoreCase(CollationSource.booleanName(source, true))) {
            parser.pos = parser.end;
            setBoolean(true);
            return true;
        }
        if (rest.equalsIgnoreCase(CollationSource.booleanName(source, false))) {
            parser.pos = parser.end;
            setBoolean(false);
            return true;
        }
        for (short code = 1; code <= 7; code++) {
            if (rest.equalsIgnoreCase(errorLiteral(code))) {
                parser.pos = parser.end;
                setError(code);
                return true;
            }
        }
        CalendarDate date = new CalendarDate();
        if (date.parse(source, parser, format)) {
            setNumber(date.serial);
            return true;
        }
        parser.pos = save;
        return false;
    }

    /**
     * Reads a number that fills the rest of the text: optional sign or parentheses (negative),
     * a currency sign, digits with thousands separators, the decimal separator, an exponent and a
     * trailing percent sign.
     */
    private boolean readNumber(StringParser p, CollationSource.Settings style, NumberFormat format) {
        boolean negative = false;
        boolean parens = false;
        boolean percent = false;
        boolean thousands = false;
        boolean exponent = false;
        boolean currency = false;
        char c = p.peekChar();
        if (c == '-' || c == '+') {
            negative = c == '-';
            p.advance();
        } else if (c == '(') {
            parens = true;
            p.advance();
        }
        if (style.isCurrencySymbol(p)) {
            currency = true;
            if (!negative && !parens && (p.peekChar() == '-' || p.peekChar() == '+')) {
                negative = p.nextChar() == '-';
            }
        }
        StringBuilder digits = new StringBuilder();
        int intDigits = 0;
        int lastGroup = -1;
        while (p.hasNext()) {
            c = p.peekChar();
            if (c >= '0' && c <= '9') {
                digits.append(c);
                intDigits++;
                p.advance();
            } else if (c == style.groupSeparator && intDigits > 0 && p.isDigitAt(1)
                    && (lastGroup < 0 || intDigits - lastGroup == 3)) {
                lastGroup = intDigits;
                thousands = true;
                p.advance();
            } else {
                break;
            }
        }
        if (thousands && intDigits - lastGroup != 3) {
            return false;
        }
        int fracDigits = 0;
        if (p.peekChar() == style.decimalSeparator) {
            p.advance();
            digits.append('.');
            while (p.hasNext() && p.peekChar() >= '0' && p.peekChar() <= '9') {
                digits.append(p.nextChar());
                fracDigits++;
            }
        }
        if (intDigits + fracDigits == 0) {
            return false;
        }
        if ((p.peekChar() == 'e' || p.peekChar() == 'E') && !thousands) {
            int save = p.pos;
            p.advance();
            StringBuilder exp = new StringBuilder("E");
            if (p.peekChar() == '-' || p.peekChar() == '+') {
                exp.append(p.nextChar());
            }
            int expStart = p.pos;
            while (p.hasNext() && p.peekChar() >= '0' && p.peekChar() <= '9') {
                exp.append(p.nextChar());
            }
            if (p.pos == expStart) {
                p.pos = save;
            } else {
                digits.append(exp);
                exponent = true;
            }
        }
        if (!currency && style.isCurrencySymbol(p)) {
            currency = true;
        }
        p.skipSpaces();
        if (p.peekChar() == '%') {
            percent = true;
            p.advance();
        }
        if (parens) {
            if (p.peekChar() != ')') {
                return false;
            }
            p.advance();
            negative = true;
        }
        p.skipWhitespace();
        if (!p.atEnd()) {
            return false;
        }
        double number;
        try {
            number = Double.parseDouble(digits.toString());
        } catch (NumberFormatException e) {
            return false;
        }
        if (percent) {
            number /= 100;
        }
        setNumber(negative ? -number : number);
        if (format != null) {
            format.setIndex(percent ? (fracDigits > 0 ? 10 : 9)
                : exponent ? 11
                : currency ? (fracDigits > 0 ? 7 : 5)
                : thousands ? (fracDigits > 0 ? 4 : 3) : 0);
        }
        return true;
    }

    // ------------------------------------------------------------------ charts

    /**
     * Puts the value into a chart's value list as its only entry (a copy); false, with the list
     * empty, when there is no value.
     */
    public boolean evaluate(ValueList values, CollationSource source) {
        values.clear();
        if (type == EMPTY) {
            return false;
        }
        Cell copy = new Cell();
        copy.copyFrom(this);
        values.push(copy);
        return true;
    }

    /** Same kind and value (text by its characters). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Cell)) {
            return false;
        }
        Cell c = (Cell) o;
        if (c.type != type) {
            return false;
        }
        return type == TEXT ? textOf(this).contentEquals(textOf(c)) : Double.compare(value, c.value) == 0;
    }

    @Override
    public int hashCode() {
        return type == TEXT ? textOf(this).hashCode() : type * 31 + Double.hashCode(value);
    }

    @Override
    public String toString() {
        return getText();
    }
}
