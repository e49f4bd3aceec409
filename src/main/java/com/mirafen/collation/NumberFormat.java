/*
 * Holds one number format of a workbook and turns cell values into display text by its code.
 * Setting a code through setCode, parse, setIndex or copy stores the text in pattern. update then
 * compiles that text into one to four Section objects, each a list of Token objects, and caches
 * the format's kind. The queries on the compiled code and both format methods call update first,
 * so a code changed in pattern is compiled again before it is used. Formatting picks a section for
 * the value by condition, sign or zero. render then walks that section's tokens, taking digit
 * strings from Section.digitsOf or calendar fields from CalendarDate, and General values go
 * through formatGeneral.
 */
package com.mirafen.collation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A number format of a workbook: its index in the format table (the built-in formats have the
 * file format's indexes 0 to 49), its code ("#,##0.00", "m/d/yyyy", "0%;[Red]-0%", "@") and the
 * formatting of cell values by that code.
 * <p>
 * A code has up to four sections separated by ';': positive numbers, negative numbers, zero and
 * text; a section may start with a color ("[Red]") and a condition ("[&gt;=100]"). In a numeric
 * section 0, # and ? are digit places (0 shows zeros, ? spaces), '.' the decimal point, ',' the
 * thousands separator (or, at the end, a division by 1000), '%' a percentage, E+ an exponent and
 * '/' a fraction. Dates and times use y, m, d, h, s, AM/PM and the elapsed forms [h], [m], [s].
 * '@' stands for the text, "..." and \x for literal text, _x for a space as wide as x and *x for x
 * repeated to fill the cell. "General" shows numbers in the shortest form that fits.
 */
public class NumberFormat extends AbstractArray {
    /** Kinds getType gives. */
    public static final int GENERAL = 0;
    public static final int NUMBER = 1;
    public static final int PERCENT = 2;
    public static final int SCIENTIFIC = 3;
    public static final int FRACTION = 4;
    public static final int CURRENCY = 5;
    public static final int DATE = 6;
    public static final int TIME = 7;
    public static final int TEXT = 8;
    /** A format whose code is not set yet. */
    public static final int UNSET = 9;

    /**
     * Codes of the built-in formats by index. Indexes 23 to 36 stay null and count as having no
     * built-in code, and 49 ("@") is the only text one.
     */
    private static final String[] BUILT_IN = new String[50];
    static {
        BUILT_IN[0] = "General";
        BUILT_IN[1] = "0";
        BUILT_IN[2] = "0.00";
        BUILT_IN[3] = "#,##0";
        BUILT_IN[4] = "#,##0.00";
        BUILT_IN[5] = "\"$\"#,##0_);(\"$\"#,##0)";
        BUILT_IN[6] = "\"$\"#,##0_);[Red](\"$\"#,##0)";
        BUILT_IN[7] = "\"$\"#,##0.00_);(\"$\"#,##0.00)";
        BUILT_IN[8] = "\"$\"#,##0.00_);[Red](\"$\"#,##0.00)";
        BUILT_IN[9] = "0%";
        BUILT_IN[10] = "0.00%";
        BUILT_IN[11] = "0.00E+00";
        BUILT_IN[12] = "# ?/?";
        BUILT_IN[13] = "# ??/??";
        BUILT_IN[14] = "m/d/yyyy";
        BUILT_IN[15] = "d-mmm-yy";
        BUILT_IN[16] = "d-mmm";
        BUILT_IN[17] = "mmm-yy";
        BUILT_IN[18] = "h:mm AM/PM";
        BUILT_IN[19] = "h:mm:ss AM/PM";
        BUILT_IN[20] = "h:mm";
        BUILT_IN[21] = "h:mm:ss";
        BUILT_IN[22] = "m/d/yyyy h:mm";
        BUILT_IN[37] = "#,##0_);(#,##0)";
        BUILT_IN[38] = "#,##0_);[Red](#,##0)";
        BUILT_IN[39] = "#,##0.00_);(#,##0.00)";
        BUILT_IN[40] = "#,##0.00_);[Red](#,##0.00)";
        BUILT_IN[41] = "_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)";
        BUILT_IN[42] = "_(\"$\"* #,##0_);_(\"$\"* (#,##0);_(\"$\"* \"-\"_);_(@_)";
        BUILT_IN[43] = "_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)";
        BUILT_IN[44] = "_(\"$\"* #,##0.00_);_(\"$\"* (#,##0.00);_(\"$\"* \"-\"??_);_(@_)";
        BUILT_IN[45] = "mm:ss";
        BUILT_IN[46] = "[h]:mm:ss";
        BUILT_IN[47] = "mm:ss.0";
        BUILT_IN[48] = "##0.0E+0";
        BUILT_IN[49] = "@";
    }

    /** Index in the workbook's format table. */
    public int formatIndex;
    /** True for a text format ("@"): entries are kept as typed. */
    public boolean isText;
    /** Category of the format in the format dialog. */
    public int category;
    /** The code. */
    public StringSink pattern;

    /**
     * Code text the sections were last compiled from. update compares it with getCode and compiles
     * only when they differ, and discard sets it to null to force a compile.
     */
    private String parsedCode;
    /**
     * Compiled sections in code order, one to four of them; null until the first update or parse.
     */
    private Section[] sections;
    /**
     * Kind cached together with the sections: the result of classify, or UNSET for an empty code.
     */
    private int type = UNSET;

    public NumberFormat() {
        // Index 0 is General, so a format made this way formats as General.
        this(0, false);
    }

    public NumberFormat(int index, boolean isText) {
        this.formatIndex = index;
        this.isText = isText;
        // Only an index with a built-in code sets a code. Any other index leaves pattern null, so
        // getCode gives "" and getType gives UNSET until a code is set. isText keeps the value
        // passed and is not derived from the code.
        if (index >= 0 && index < BUILT_IN.length && BUILT_IN[index] != null) {
            setCode(BUILT_IN[index]);
        }
    }

    /** A format with the code. */
    public NumberFormat(String code) {
        // -1 lies outside the table, so no built-in code is set before the given one.
        this(-1, false);
        setCode(code);
    }

    /**
     * Leaves the code unset; copy fills it in, which is why duplicate calls newInstance and then
     * copy.
     */
    protected NumberFormat(NumberFormat source, CopyInfo info) {
        super(source, info);
    }

    @Override
    public CellArray newInstance(CopyInfo info) {
        return new NumberFormat(this, info);
    }

    @Override
    public void copy(CopyableValue source, CopyInfo info) {
        NumberFormat s = (NumberFormat) source;
        formatIndex = s.formatIndex;
        isText = s.isText;
        category = s.category;
        // The code is compiled again from the source's text, so the copy gets its own compiled
        // sections instead of the source's.
        setCode(s.getCode());
        super.copy(source, info);
    }

    /** A copy of the format. */
    public NumberFormat duplicate(CopyInfo info) {
        // newInstance gives a format with no code; copy then takes the index, flags and code from
        // this one.
        NumberFormat copy = (NumberFormat) newInstance(info);
        copy.copy(this, info);
        return copy;
    }

    /** The built-in format of an index; General for indexes without one. */
    public static NumberFormat builtIn(int index) {
        // An index out of range or in a gap of the table gives General with index 0, not the index
        // asked for.
        if (index < 0 || index >= BUILT_IN.length || BUILT_IN[index] == null) {
            return new NumberFormat(0, false);
        }
        // Only index 49 ("@") is flagged as text.
        return new NumberFormat(index, index == 49);
    }

    /** The code of a built-in format, or null. */
    public static String builtInCode(int index) {
        // A gap in the table gives null, just as an index out of range does.
        return index >= 0 && index < BUILT_IN.length ? BUILT_IN[index] : null;
    }

    public int getIndex() {
        return formatIndex;
    }

    public int getId() {
        // Gives the same value as getIndex.
        return formatIndex;
    }

    /** Takes the index (and so the code) of a built-in format. */
    public void setIndex(int index) {
        formatIndex = index;
        // An index without a built-in code changes only formatIndex, and the code and isText stay
        // as they were. With a code, isText is set after setCode, because update does not touch
        // it.
        String code = builtInCode(index);
        if (code != null) {
            setCode(code);
            isText = index == 49;
        }
    }

    public String getCode() {
        // A format whose code was never set reports "", which update compiles as an empty, UNSET
        // format.
        return pattern != null ? pattern.toString() : "";
    }

    public void setCode(String code) {
        // The sink is made on first use; later calls reuse it and replace its text.
        if (pattern == null) {
            pattern = new StringSink();
        }
        pattern.setText(code);
        // Compiles at once. A code that is not valid compiles as General, and isText keeps its old
        // value.
        update();
    }

    /**
     * Reads the code: sets the format from the code text; false (format unchanged) when the text
     * is no valid code.
     */
    public boolean parse(CollationSource source, StringSink code) {
        // A null sink reads as the empty code.
        String text = code != null ? code.toString() : "";
        Section[] parsed;
        try {
            // Compiling first means that a code which is not valid returns before any field
            // changes.
            parsed = compile(text);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (pattern == null) {
            pattern = new StringSink();
        }
        pattern.setText(text);
        // Sections and parsedCode are set together, so the next update finds them current and does
        // not compile again.
        sections = parsed;
        parsedCode = text;
        type = classify(parsed, text);
        // Unlike setCode, parse sets isText from the code. It is true only when the code's single
        // section holds '@', so "@" gives true and "0;@" gives false.
        isText = type == TEXT;
        return true;
    }

    /**
     * Reads the code in the conventions of context (a code in the invariant conventions when null);
     * when it is not valid the format takes the code of fallback, or stays as it was when fallback
     * is null.
     */
    public boolean parse(CollationSource source, StringSink code, NumberFormat fallback, TextContext context) {
        // For a valid code the fallback is not used.
        if (parse(source, code)) {
            return true;
        }
        // The fallback's code goes through setCode, so isText keeps its old value, and the call
        // still reports false.
        if (fallback != null) {
            setCode(fallback.getCode());
        }
        return false;
    }

    public boolean compile(CollationSource source, StringSink code, NumberFormat fallback, TextContext context) {
        // Behaves exactly like the four-argument parse.
        return parse(source, code, fallback, context);
    }

    /** Compiles the code again after it changed. */
    public void update() {
        String text = getCode();
        // Compiles only when the text changed since the last compile or the sections were dropped;
        // otherwise the cached sections and kind stay.
        if (!text.equals(parsedCode) || sections == null) {
            try {
                sections = compile(text);
            } catch (IllegalArgumentException e) {
                // A code that is not valid is formatted as General, and getType then reports
                // GENERAL. parsedCode still keeps the failing text, so that text is not compiled
                // again on each call.
                sections = compile("General");
            }
            parsedCode = text;
            // An empty code compiles to one section with no tokens, but it is reported as UNSET
            // instead of being classified.
            type = text.isEmpty() ? UNSET : classify(sections, text);
        }
    }

    /** The kind of the format (GENERAL, NUMBER, ..., TEXT; UNSET while it has no code). */
    public int getType() {
        // Compiles first if the code changed since the last compile.
        update();
        return type;
    }

    /** The kind, as getType (9 while the format has no code). */
    public int getState() {
        return getType();
    }

    /** Drops the compiled code; it is compiled again when used. */
    public void discard() {
        // The next update sees parsedCode as null and compiles the code again from pattern.
        sections = null;
        parsedCode = null;
    }

    /** True when the first section shows numbers in parentheses. */
    public boolean hasParentheses() {
        update();
        // Only literal tokens of the first section count. A _( space, as in "_(* #,##0_)", is a
        // SPACE token and does not count, and neither do parentheses in later sections, so
        // "#,##0_);(#,##0)" gives false.
        for (Token t : sections[0].tokens) {
            if (t.kind == Token.LITERAL && t.text.indexOf('(') >= 0) {
                return true;
            }
        }
        return false;
    }

    /** True when negative numbers show in a color. */
    public boolean hasColor() {
        update();
        // With two or more sections, the color of the second (negative) section decides; with one
        // section, that section's own color decides. A section without a color stores -1.
        return sections.length > 1 ? sections[1].color >= 0 : sections[0].color >= 0;
    }

    /**
     * The category of the format in the format dialog: the one set, else the one of its kind (0
     * general, 2 number, 3 currency, 4 date or time, 5 percent, 6 fraction, 7 scientific, 8 text).
     */
    public int getCategory() {
        // A category set on the format wins over the one derived from its kind. 0 counts as not
        // set, and the kind then decides.
        if (category != 0) {
            return category;
        }
        switch (getType()) {
            case NUMBER:
                return 2;
            case CURRENCY:
                return 3;
            case DATE:
            case TIME:
                return 4;
            case PERCENT:
                return 5;
            case FRACTION:
                return 6;
            case SCIENTIFIC:
                return 7;
            case TEXT:
                return 8;
            default:
                return 0;
        }
    }

    public boolean isDateTime() {
        return isDate();
    }

    /** True when the format shows hours, minutes or seconds. */
    public boolean showsTime() {
        update();
        for (Section s : sections) {
            for (Token t : s.tokens) {
                // finish renames a minute m to n, so the first letters h, n and s find hours,
                // minutes and seconds. '[' finds the elapsed [h], [m] and [s], and '.' finds
                // fractions of a second; a month m is not counted. Every section is searched, not
                // only the first.
                if (t.kind == Token.AMPM || t.kind == Token.DATE && "hns[.".indexOf(t.text.charAt(0)) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rounds a number in the cell to the precision the format shows it with (precision as
     * displayed): the decimals of its section, after percent and thousands scaling, or the
     * fraction it shows; General, date and text formats leave it.
     */
    public void roundToDisplay(CollationSource source, Cell cell) {
        // Only number cells change; text cells and other cell types keep their value.
        if (cell.type != Cell.NUMBER) {
            return;
        }
        update();
        double v = cell.value;
        // The section is chosen as it is for formatting, so a negative number is rounded to the
        // decimals of the negative section.
        Section s = pick(v);
        if (s == null || s.general || s.date || s.text) {
            return;
        }
        // Scales the value to the size it is shown at: each '%' multiplies by 100 and each
        // trailing comma divides by 1000. With "0%" and 0.125, shown is 12.5, which rounds to 13,
        // and the cell gets 0.13.
        double scale = Math.pow(100, s.percent) / Math.pow(1000, s.scale);
        double shown = v * scale;
        if (s.fraction) {
            // The whole part is split off only when the code shows one, and the rest becomes the
            // nearest fraction the code allows. With "# ?/?" and 2.3, approximate gives 2/7, so
            // the cell becomes 2 + 2/7.
            double whole = s.intPlaces > 0 ? Math.floor(Math.abs(shown)) : 0;
            long[] f = approximate(Math.abs(shown) - whole, s.denPlaces, s.fixedDenominator());
            double r = whole + (f[1] != 0 ? (double) f[0] / f[1] : 0);
            shown = shown < 0 ? -r : r;
        } else if (s.exponent) {
            if (shown != 0) {
                // The mantissa is rounded to the section's decimals at its own power of ten. 12500
                // under "0.0E+0" gives exp 4 and mantissa 1.25, which rounds to 1.3, so the cell
                // gets 13000.
                int exp = (int) Math.floor(Math.log10(Math.abs(shown)));
                shown = new BigDecimal(shown / Math.pow(10, exp)).setScale(s.fracPlaces, RoundingMode.HALF_UP)
                    .doubleValue() * Math.pow(10, exp);
            }
        } else {
            // Other sections round half up to their decimals. The BigDecimal of a double holds its
            // exact binary value, so a value stored slightly under a half rounds down.
            shown = new BigDecimal(shown).setScale(s.fracPlaces, RoundingMode.HALF_UP).doubleValue();
        }
        // Undoes the percent and thousands scaling, so the cell keeps its unscaled value.
        cell.setNumber(shown / scale);
    }

    /** True when numbers show as dates or times. */
    public boolean isDate() {
        int t = getType();
        return t == DATE || t == TIME;
    }

    @Override
    public int compare(CopyableValue other) {
        NumberFormat o = (NumberFormat) other;
        // Orders by code text, with a text format after a non-text one on equal codes. formatIndex
        // and category play no part, so two table entries with one code compare equal.
        int c = getCode().compareTo(o.getCode());
        return c != 0 ? c : Boolean.compare(isText, o.isText);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumberFormat && compare((NumberFormat) o) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes only the code, which agrees with equals because equal formats have equal codes.
        return getCode().hashCode();
    }

    @Override
    public String toString() {
        return getCode();
    }

    // ------------------------------------------------------------------ formatting

    /**
     * Appends the value of the cell as the format shows it. When out is a {@link TextBuffer} it
     * also takes the format's color, fill character and spaces.
     */
    public void format(CollationSource source, Cell cell, StringSink out) {
        // Compiles first, so a changed code takes effect before formatting.
        update();
        CollationSource.Settings settings = CollationSource.settingsOf(source);
        // Only a TextBuffer can carry the color, fill and space runs; any other sink gets plain
        // text without them.
        TextBuffer buffer = out instanceof TextBuffer ? (TextBuffer) out : null;
        switch (cell.type) {
            case Cell.NUMBER:
                formatNumber(cell.value, source, settings, out, buffer);
                break;
            case Cell.TEXT: {
                // A text is shown by the section holding '@', or else by a fourth section. With
                // neither, it is appended unchanged.
                Section s = textSection();
                if (s == null) {
                    out.append(cell.text);
                } else {
                    // The text goes through render with a number of 0, so the section's literals,
                    // spaces and '@' apply to it.
                    render(s, 0, cell.text != null ? cell.text.toString() : "", source, settings, out, buffer);
                }
                break;
            }
            default:
                // Other cell types format themselves.
                cell.format(out, source);
                break;
        }
    }

    /** Appends a number as the format shows it. */
    public void format(CollationSource source, double number, StringSink out) {
        update();
        formatNumber(number, source, CollationSource.settingsOf(source), out,
            out instanceof TextBuffer ? (TextBuffer) out : null);
    }

    private Section textSection() {
        // Returns the first section that holds '@' anywhere in the code, so "@;0" shows texts by
        // its first section and numbers by its second.
        for (Section s : sections) {
            if (s.text) {
                return s;
            }
        }
        return sections.length >= 4 ? sections[3] : null;
    }

    private void formatNumber(double v, CollationSource source, CollationSource.Settings settings,
                              StringSink out, TextBuffer buffer) {
        // The sign is handled in two places. This method drops it when the chosen section is for
        // negatives or has a condition, and render writes '-' only for an unconditional first
        // section.
        Section s = pick(v);
        if (s == null || s.general) {
            // In a General section, a negative number loses its sign only in a later,
            // unconditional section. "General;-General" shows -5 through the literal '-' of its
            // second section, followed by General 5.
            boolean sign = s != null && v < 0 && s.index > 0 && !s.conditional;
            double shown = sign ? -v : v;
            if (s != null) {
                render(s, shown, null, source, settings, out, buffer);
            } else {
                // A code without any numeric section, such as "@", shows the number as General.
                formatGeneral(v, settings, out);
            }
            return;
        }
        double shown = v;
        // a section of its own for negatives (or a condition) shows the number without sign
        if (v < 0 && (s.index > 0 || s.conditional)) {
            shown = -v;
        }
        render(s, shown, null, source, settings, out, buffer);
    }

    /** The section for a number: by the sections' conditions, else positive, negative, zero. */
    private Section pick(double v) {
        // Text sections are left out, so positions here count only numeric sections. In "0;@;0" a
        // negative number takes the third section of the code.
        ArrayList<Section> numeric = new ArrayList<Section>();
        for (Section s : sections) {
            if (!s.text) {
                numeric.add(s);
            }
        }
        if (numeric.isEmpty()) {
            return null;
        }
        // Once any section has a condition, the sign rules no longer apply. The first conditional
        // section that accepts the value wins, then the first section without a condition, then
        // the last numeric one. With "[>=100]0;[<0]-0;0.0", the value 5 fails both conditions and
        // goes to "0.0".
        boolean conditions = false;
        for (Section s : numeric) {
            conditions |= s.conditional;
        }
        if (conditions) {
            for (Section s : numeric) {
                if (s.conditional && s.accepts(v)) {
                    return s;
                }
            }
            for (Section s : numeric) {
                if (!s.conditional) {
                    return s;
                }
            }
            return numeric.get(numeric.size() - 1);
        }
        // Without conditions, positive numbers take the first section, as does any value when
        // there is only one numeric section. Negatives take the second, and zero takes the third,
        // or the first when there are only two.
        if (v > 0 || numeric.size() == 1) {
            return numeric.get(0);
        }
        if (v < 0) {
            return numeric.get(1);
        }
        return numeric.size() >= 3 ? numeric.get(2) : numeric.get(0);
    }

    /** Writes a section for a number (text null) or for a text. */
    private void render(Section s, double v, String text, CollationSource source,
                        CollationSource.Settings settings, StringSink out, TextBuffer buffer) {
        // Color is recorded only in a TextBuffer, and a section without one leaves the buffer's
        // color as it was.
        if (buffer != null && s.color >= 0) {
            buffer.hasColor = true;
            buffer.color = s.color;
        }
        // A '-' can come from here only for a negative number in an unconditional first section.
        // Later or conditional sections received a positive number from formatNumber and show any
        // sign through their own literals.
        boolean negativeSign = text == null && v < 0 && s.index == 0 && !s.conditional;
        double value = negativeSign ? -v : v;
        String[] digits = null;
        CalendarDate date = null;
        if (text == null && s.date) {
            date = new CalendarDate();
            // Rounds the serial to whole seconds, or to the fraction of a second the code shows
            // (".00" gives hundredths). So 59.9996 seconds under "ss" shows as 00 of the next
            // minute, and the 1e-9 keeps a value stored just below a half from rounding down.
            double units = 86400 * Math.pow(10, s.subSecondDigits);
            double rounded = Math.floor(value * units + 0.5 + 1e-9) / units;
            // The date system comes from the source, or is 0 when there is no source.
            if (!date.splitDate(rounded, source != null ? source.getDateSystem() : 0)) {
                // a date out of range shows as #######
                for (int i = 0; i < 11; i++) {
                    out.append('#');
                }
                return;
            }
        } else if (text == null && !s.general) {
            // The digits are taken first so that the sign can depend on them. digitsOf sets slot 3
            // to "" for a plain number that rounds to zero, and then no '-' is written; fraction
            // and exponent sections keep the sign.
            digits = s.digitsOf(value, settings);
            if (negativeSign && (s.fraction || digits[3] == null)) {
                out.append('-');
            }
        } else if (text == null && negativeSign) {
            out.append('-');
        }
        // Counters for the next digit place in each part of the number. fractionPart is 0 before
        // the numerator, 1 inside it and 2 after the slash.
        int intPlace = 0;
        int fracPlace = 0;
        int expPlace = 0;
        int numPlace = 0;
        int denPlace = 0;
        boolean afterDecimal = false;
        boolean afterExp = false;
        int fractionPart = 0;
        for (Token t : s.tokens) {
            switch (t.kind) {
                case Token.LITERAL:
                    out.append(t.text);
                    break;
                case Token.SPACE:
                    // With a TextBuffer, a _x space is recorded as a run with its character at the
                    // current length; a plain sink gets one space instead.
                    if (buffer != null) {
                        buffer.addRun(t.text.charAt(0), out.length);
                    } else {
                        out.append(' ');
                    }
                    break;
                case Token.FILL:
                    // The fill character and its position are only recorded, and a plain sink gets
                    // nothing. A later fill in the same section replaces an earlier one.
                    if (buffer != null) {
                        buffer.fillChar = t.text.charAt(0);
                        buffer.fillPosition = out.length;
                    }
                    break;
                case Token.TEXT:
                    if (text != null) {
                        out.append(text);
                    } else {
                        // A number in a section with '@' shows as General in that place.
                        formatGeneral(value, settings, out);
                    }
                    break;
                case Token.GENERAL:
                    if (text != null) {
                        out.append(text);
                    } else {
                        formatGeneral(value, settings, out);
                    }
                    break;
                case Token.DECIMAL:
                    afterDecimal = true;
                    // The separator shows when there are decimal digits, or when the section has
                    // any place after the point. So "0.##" shows 1 as "1.".
                    if (digits != null && (digits[1].length() > 0 || s.fracPlaces > 0)) {
                        out.append(settings.decimalSeparator);
                    }
                    break;
                case Token.PERCENT:
                    out.append('%');
                    break;
                case Token.EXPONENT:
                    afterExp = true;
                    out.append('E');
                    if (digits != null) {
                        // A negative exponent always shows '-', while a positive one shows '+'
                        // only for E+. So "0.0E-0" shows 1500 as 1.5E3.
                        if (digits[2].startsWith("-")) {
                            out.append('-');
                        } else if (t.text.equals("+")) {
                            out.append('+');
                        }
                    }
                    break;
                case Token.SLASH:
                    // Every digit place after the slash belongs to the denominator.
                    fractionPart = 2;
                    out.append('/');
                    break;
                case Token.DIGIT:
                    if (digits == null) {
                        break;
                    }
                    // The first place marked as numerator switches from the whole part to the
                    // numerator. Places before it fill digits[0] as integer places.
                    if (s.fraction && fractionPart == 0 && t.inNumerator) {
                        fractionPart = 1;
                    }
                    if (s.fraction && fractionPart == 1) {
                        emitPlace(t.text.charAt(0), digits[3], numPlace++, s.numPlaces, out, settings, false, false);
                    } else if (s.fraction && fractionPart == 2) {
                        // A fixed denominator, such as the 8 of "# ?/8", is written as given.
                        // Other denominator places are filled from the left.
                        if (t.fixedDenominator != null) {
                            out.append(t.fixedDenominator);
                        } else {
                            emitPlace(t.text.charAt(0), digits[4], denPlace++, s.denPlaces, out, settings, false, true);
                        }
                    } else if (afterExp) {
                        // Exponent digits are written without their sign, because the EXPONENT
                        // token already wrote it.
                        String e = digits[2].startsWith("-") ? digits[2].substring(1) : digits[2];
                        emitPlace(t.text.charAt(0), e, expPlace++, s.expPlaces, out, settings, false, false);
                    } else if (afterDecimal) {
                        // Decimal places take digits from the left. Past the digits kept, a '0'
                        // place writes a zero, a '?' place a space and a '#' place nothing.
                        char c = fracPlace < digits[1].length() ? digits[1].charAt(fracPlace) : 0;
                        fracPlace++;
                        char p = t.text.charAt(0);
                        if (c != 0) {
                            out.append(c);
                        } else if (p == '0') {
                            out.append('0');
                        } else if (p == '?') {
                            out.append(' ');
                        }
                    } else {
                        // Integer places are right-aligned on the digits, with group separators
                        // when the section has a thousands comma.
                        emitPlace(t.text.charAt(0), digits[0], intPlace++, s.intPlaces, out, settings,
                            s.thousands, false);
                    }
                    break;
                case Token.DATE:
                    if (date != null) {
                        appendDatePart(t.text, date, date.serial, s, source, out);
                    }
                    break;
                case Token.AMPM:
                    if (date != null) {
                        boolean pm = date.hour >= 12;
                        // A/P writes the first or third character of the code as typed, so "a/p"
                        // gives a lowercase letter. AM/PM writes its first two or its last two
                        // characters.
                        if (t.text.length() <= 3) {
                            char c = t.text.charAt(pm ? 2 : 0);
                            out.append(c);
                        } else {
                            out.append(pm ? t.text.substring(3) : t.text.substring(0, 2));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes digit place 'place' of 'count' places of an integer (digits right-aligned on the
     * places, extra digits in the first place), with thousands separators when asked.
     */
    private static void emitPlace(char kind, String number, int place, int count, StringSink out,
                                  CollationSource.Settings settings, boolean thousands, boolean leftAlign) {
        // Left-aligned places serve the denominator: digit i goes to place i. The last place also
        // takes any digits that do not fit, so 12 on one place shows 12.
        int n = number.length();
        if (leftAlign) {
            if (place < n) {
                out.append(number.charAt(place));
                if (place == count - 1 && n > count) {
                    out.append(number.substring(count));
                }
            } else if (kind == '0') {
                out.append('0');
            } else if (kind == '?') {
                out.append(' ');
            }
            return;
        }
        // fromRight is the number of places that follow this one. With "#,##0" and 1234567 there
        // are four places for seven digits. Place 0 first writes 1, 2 and 3, with a separator
        // after the 1 because six digits follow it. It then writes 4 and a separator, and the
        // other places write 5, 6 and 7, giving 1,234,567.
        int fromRight = count - 1 - place;
        if (place == 0 && n > count) {
            // the digits that do not fit the places go into the first one
            for (int i = 0; i < n - count; i++) {
                out.append(number.charAt(i));
                appendGroup(out, settings, thousands, n - 1 - i);
            }
        }
        // index is the digit that lines up with this place, and it is negative when the number is
        // shorter than the places. For 0.5 the integer digits are empty, so "0.00" still writes a
        // 0 while "#.00" writes nothing.
        int index = n - 1 - fromRight;
        if (index >= 0) {
            out.append(number.charAt(index));
            appendGroup(out, settings, thousands, fromRight);
        } else if (kind == '0') {
            out.append('0');
            // A padding zero is followed by a separator except in the first place.
            appendGroup(out, settings, thousands && fromRight < count - 1, fromRight);
        } else if (kind == '?') {
            out.append(' ');
        }
    }

    private static void appendGroup(StringSink out, CollationSource.Settings settings, boolean thousands,
                                    int digitsAfter) {
        // A separator follows a digit when a positive multiple of three digits comes after it.
        if (thousands && digitsAfter > 0 && digitsAfter % 3 == 0) {
            out.append(settings.groupSeparator);
        }
    }

    private static void appendDatePart(String code, CalendarDate d, double value, Section s,
                                       CollationSource source, StringSink out) {
        // Day and month names come from the source's locale, or from the US locale when there is
        // no source.
        Locale locale = source != null ? source.getLocale() : Locale.US;
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
        char c = Character.toLowerCase(code.charAt(0));
        int n = code.length();
        switch (c) {
            case 'y':
                // y and yy give the last two digits of the year, and three or more y give the year
                // padded to four.
                if (n <= 2) {
                    out.appendPadded(d.year % 100, 2);
                } else {
                    out.appendPadded(d.year, 4);
                }
                break;
            case 'd':
                if (n == 1) {
                    out.append(d.day);
                } else if (n == 2) {
                    out.appendPadded(d.day, 2);
                } else if (n == 3) {
                    // ddd and dddd give the short and the full weekday name from the locale's
                    // symbols, indexed by the weekday as CalendarDate holds it.
                    out.append(symbols.getShortWeekdays()[d.weekday]);
                } else {
                    out.append(symbols.getWeekdays()[d.weekday]);
                }
                break;
            case 'm':
                if (n == 1) {
                    out.append(d.month);
                } else if (n == 2) {
                    out.appendPadded(d.month, 2);
                } else if (n == 3) {
                    // mmm gives the short month name, mmmmm its first letter, and mmmm or six or
                    // more m the full name; the names are indexed by month - 1.
                    out.append(symbols.getShortMonths()[d.month - 1]);
                } else if (n == 5) {
                    out.append(symbols.getMonths()[d.month - 1].substring(0, 1));
                } else {
                    out.append(symbols.getMonths()[d.month - 1]);
                }
                break;
            case 'n':
                // n stands for minutes, because finish renames an m that follows an hour or
                // precedes seconds.
                if (n == 1) {
                    out.append(d.minute);
                } else {
                    out.appendPadded(d.minute, 2);
                }
                break;
            case 'h': {
                int h = d.hour;
                // With AM/PM in the section, hours run 12, then 1 to 11: hour 0 shows 12 and hour
                // 13 shows 1.
                if (s.ampm) {
                    h = h % 12 == 0 ? 12 : h % 12;
                }
                if (n == 1) {
                    out.append(h);
                } else {
                    out.appendPadded(h, 2);
                }
                break;
            }
            case 's':
                if (n == 1) {
                    out.append(d.second);
                } else {
                    out.appendPadded(d.second, 2);
                }
                break;
            case '[': {
                char unit = Character.toLowerCase(code.charAt(1));
                int width = n - 2;
                // Elapsed units count the whole serial, not only the time within a day: 1.5 gives
                // 36 under [h] and 2160 under [mm]. The width is the number of letters in the
                // brackets, so [hh] pads to two.
                double total = unit == 'h' ? value * 24 : unit == 'm' ? value * 1440 : value * 86400;
                long whole = (long) Math.floor(total + 1e-9);
                out.appendPadded((int) whole, width);
                break;
            }
            case '.': {
                // fraction of a second, as many digits as the code has zeros
                int places = n - 1;
                out.append(CollationSource.settingsOf(source).decimalSeparator);
                // The millis field is written as three digits and cut to the places asked for, and
                // places beyond three are zeros. So one place writes the 2 of 250.
                String f = String.format("%03d", d.millis);
                out.append(f.substring(0, Math.min(places, 3)));
                for (int i = 3; i < places; i++) {
                    out.append('0');
                }
                break;
            }
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ General

    /**
     * Appends a number as the General format shows it in a cell: up to 11 characters, whole
     * numbers without decimal point, large and small numbers as 1.23457E+11; the decimal separator
     * of the settings.
     */
    public static void formatGeneral(double v, CollationSource.Settings settings, StringSink out) {
        // NaN and infinite values show as the error literal Cell gives for 6.
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            out.append(Cell.errorLiteral(6));
            return;
        }
        char decimal = settings != null ? settings.decimalSeparator : '.';
        // Zero returns early, before log10, which has no finite value for it.
        if (v == 0) {
            out.append('0');
            return;
        }
        double a = Math.abs(v);
        String s;
        // Numbers of 1e11 and up, and below 1e-9, go straight to scientific form with up to five
        // decimals.
        if (a >= 1e11 || a < 1e-9) {
            s = scientific(v, 5);
        } else {
            // as many decimals as fit 11 characters (the sign and the point included)
            int intDigits = a < 1 ? 1 : (int) Math.floor(Math.log10(a)) + 1;
            // 1/3 has one integer digit and gets nine decimals, 0.333333333. 123456.789 has six
            // and gets four decimals, so it shows as 123456.789.
            int decimals = Math.max(0, 10 - intDigits - (v < 0 ? 1 : 0));
            BigDecimal d = new BigDecimal(v).setScale(decimals, RoundingMode.HALF_UP);
            d = d.round(new java.math.MathContext(15, RoundingMode.HALF_UP));
            s = d.stripTrailingZeros().toPlainString();
            // A negative number near zero can round to zero within its eight decimals, as -3e-9
            // does, and then shows in scientific form as -3E-09.
            if (s.equals("0") || s.equals("-0")) {
                s = scientific(v, 5);
            }
        }
        // The point is replaced only after the whole string is built.
        if (decimal != '.') {
            s = s.replace('.', decimal);
        }
        out.append(s);
    }

    /** The number as d.ddddE+xx with up to 'decimals' decimals (trailing zeros dropped). */
    private static String scientific(double v, int decimals) {
        // Rounds to decimals + 1 significant digits and reads the exponent from the unscaled
        // digits and the scale. 123456789012 becomes 123457 with scale -6, so the exponent is 6 -
        // 1 + 6 = 11 and it shows as 1.23457E+11. 1e11 becomes 100000, whose trailing zeros are
        // dropped, giving 1E+11.
        BigDecimal d = new BigDecimal(v).round(new java.math.MathContext(decimals + 1, RoundingMode.HALF_UP));
        String digits = d.unscaledValue().abs().toString();
        int exponent = digits.length() - 1 - d.scale();
        StringBuilder b = new StringBuilder();
        if (v < 0) {
            b.append('-');
        }
        b.append(digits.charAt(0));
        String rest = digits.substring(1).replaceAll("0+$", "");
        if (!rest.isEmpty()) {
            b.append('.').append(rest);
        }
        b.append('E').append(exponent < 0 ? '-' : '+');
        int e = Math.abs(exponent);
        // Exponents below ten are padded to two digits.
        if (e < 10) {
            b.append('0');
        }
        b.append(e);
        return b.toString();
    }

    // ------------------------------------------------------------------ compiling codes

    /** A piece of a section. */
    private static final class Token {
        /**
         * Kinds of token, on which render switches. DIGIT covers the places 0, # and ?, with the
         * place character as its text.
         */
        static final int LITERAL = 0, DIGIT = 1, DECIMAL = 2, PERCENT = 3, EXPONENT = 4, TEXT = 5,
            FILL = 6, SPACE = 7, DATE = 8, AMPM = 9, GENERAL = 10, SLASH = 11;
        final int kind;
        String text;
        /**
         * Set by compile for places after a decimal point; split counts the '0' places among them.
         */
        boolean afterDecimal;
        /**
         * Set by finish for the places that belong to a fraction's numerator.
         */
        boolean inNumerator;
        /**
         * Digits of a fixed denominator, such as "8" in "?/8"; a token with them stands for the
         * whole denominator.
         */
        String fixedDenominator;

        Token(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** One section of a code. */
    private static final class Section {
        /**
         * Position of the section in the code, 0 for the first; the sign rules test it.
         */
        int index;
        final ArrayList<Token> tokens = new ArrayList<Token>();
        boolean general, text, date, ampm, thousands, exponent, fraction, conditional;
        /**
         * percent and scale count the '%' signs and the trailing commas; finish fills in the place
         * counts.
         */
        int percent, scale, intPlaces, fracPlaces, expPlaces, numPlaces, denPlaces, subSecondDigits;
        /**
         * Color index, or -1 for none.
         */
        int color = -1;
        /**
         * Operator and number of a condition such as [>=100].
         */
        String op;
        double operand;

        boolean accepts(double v) {
            // compile produces only the listed operators and "=", and "=" falls to the default,
            // which tests equality.
            switch (op) {
                case "<":
                    return v < operand;
                case "<=":
                    return v <= operand;
                case ">":
                    return v > operand;
                case ">=":
                    return v >= operand;
                case "<>":
                    return v != operand;
                default:
                    return v == operand;
            }
        }

        /**
         * The digits of a number for the section: [0] integer digits, [1] decimal digits, [2] the
         * exponent, [3] the numerator (or null), [4] the denominator of a fraction.
         */
        String[] digitsOf(double v, CollationSource.Settings settings) {
            // Each '%' multiplies by 100 and each trailing comma divides by 1000 before the digits
            // are taken.
            for (int i = 0; i < percent; i++) {
                v *= 100;
            }
            for (int i = 0; i < scale; i++) {
                v /= 1000;
            }
            // The slots start as empty digits, exponent 0 and no numerator. Slot 3 staying null
            // lets render write the sign.
            String[] r = { "", "", "0", null, "" };
            if (exponent) {
                int exp = 0;
                if (v != 0) {
                    // exp is the power of ten of the leading digit. With more than one integer
                    // place, exponents step by that many places: "##0.0E+0" has three, so 12345
                    // gets exp 3 and mantissa 12.345. With one place or none, exp stays at the
                    // leading digit.
                    exp = (int) Math.floor(Math.log10(Math.abs(v)));
                    int step = Math.max(1, intPlaces);
                    if (intPlaces > 1) {
                        exp = Math.floorDiv(exp, step) * step;
                    } else {
                        exp -= Math.max(0, intPlaces - 1);
                    }
                }
                double m = v / Math.pow(10, exp);
                BigDecimal d = new BigDecimal(Math.abs(m)).setScale(fracPlaces, RoundingMode.HALF_UP);
                // Rounding can carry to 10, as when 9999 under "0.00E+00" gives 10.00. The
                // exponent then goes up and the mantissa is taken again, giving 1.00E+04.
                if (intPlaces <= 1 && d.compareTo(BigDecimal.TEN) >= 0) {
                    exp++;
                    d = new BigDecimal(Math.abs(v) / Math.pow(10, exp)).setScale(fracPlaces, RoundingMode.HALF_UP);
                }
                split(d, r);
                r[2] = Integer.toString(exp);
                return r;
            }
            if (fraction) {
                double a = Math.abs(v);
                // The whole part is split off only when there are whole places. Without them the
                // fraction can exceed one, so 1.5 under "?/?" shows 3/2.
                long whole = intPlaces > 0 ? (long) Math.floor(a) : 0;
                double f = a - whole;
                long[] best = approximate(f, denPlaces, fixedDenominator());
                // A remainder that rounds to a full unit adds one to the whole part, as 0.97 does
                // when it becomes 1/1 with one-digit denominators.
                if (intPlaces > 0 && best[1] > 0 && best[0] == best[1]) {
                    whole++;
                    best[0] = 0;
                }
                // A zero whole part leaves the whole places empty, so 0.5 under "# ?/?" shows a
                // blank, then 1/2. A zero numerator with whole places leaves the fraction digits
                // empty, so a whole number shows spaces for its ? places around the slash.
                r[0] = whole == 0 && intPlaces > 0 ? "" : Long.toString(whole);
                if (best[0] == 0 && intPlaces > 0) {
                    r[3] = "";
                    r[4] = "";
                } else {
                    r[3] = Long.toString(best[0]);
                    r[4] = Long.toString(best[1]);
                }
                return r;
            }
            // A plain number rounds half up on the exact decimal value of the double.
            BigDecimal d = new BigDecimal(Math.abs(v)).setScale(fracPlaces, RoundingMode.HALF_UP);
            split(d, r);
            if (v < 0 && d.signum() == 0) {
                // -0.001 shown as 0.00 has no sign
                r[3] = "";
            }
            return r;
        }

        private void split(BigDecimal d, String[] r) {
            // Splits the rounded number into integer and decimal digits. An integer part of zero
            // becomes empty, so '#' places stay blank.
            String plain = d.toPlainString();
            int dot = plain.indexOf('.');
            String whole = dot >= 0 ? plain.substring(0, dot) : plain;
            String frac = dot >= 0 ? plain.substring(dot + 1) : "";
            if (whole.equals("0")) {
                whole = "";
            }
            // trailing zeros of optional places are dropped
            int keep = frac.length();
            int zeros = 0;
            for (Token t : tokens) {
                if (t.kind == Token.DIGIT && t.afterDecimal && t.text.charAt(0) == '0') {
                    zeros++;
                }
            }
            while (keep > zeros && frac.charAt(keep - 1) == '0') {
                keep--;
            }
            r[0] = whole;
            r[1] = frac.substring(0, keep);
        }

        /**
         * The first fixed denominator in the section, or 0 when it has none.
         */
        private long fixedDenominator() {
            for (Token t : tokens) {
                if (t.fixedDenominator != null) {
                    return Long.parseLong(t.fixedDenominator);
                }
            }
            return 0;
        }
    }

    /** Nearest fraction to f (0 to 1) with a denominator of up to 'digits' digits, or the fixed one. */
    static long[] approximate(double f, int digits, long fixed) {
        // A fixed denominator only rounds the numerator, so 0.3 over 4 becomes 1/4.
        if (fixed > 0) {
            return new long[] { Math.round(f * fixed), fixed };
        }
        // Otherwise every denominator up to the largest with the allowed digits is tried: 9 for
        // one digit, 99 for two. The search starts from 0/1, so a remainder of 0 stays 0/1.
        long max = (long) Math.pow(10, Math.max(1, digits)) - 1;
        long bestN = 0;
        long bestD = 1;
        double bestErr = Math.abs(f);
        for (long d = 1; d <= max; d++) {
            long n = Math.round(f * d);
            double err = Math.abs(f - (double) n / d);
            // Only a clearly smaller error replaces the best, so on a tie the smaller denominator
            // stays: 0.5 gives 1/2, not 2/4.
            if (err < bestErr - 1e-12) {
                bestErr = err;
                bestN = n;
                bestD = d;
            }
        }
        return new long[] { bestN, bestD };
    }

    /**
     * Named colors: the name at position i is stored as color i + 8, so [Red] is 10.
     */
    private static final String[] COLORS = { "black", "white", "red", "green", "blue", "yellow", "magenta", "cyan" };

    /** Compiles a code; throws IllegalArgumentException for a code that is not valid. */
    static Section[] compile(String code) {
        // Reads the code one character at a time, adding tokens and flags to the current section.
        // Each ';', and the end of the code, closes a section with finish, which counts its
        // places.
        ArrayList<Section> list = new ArrayList<Section>();
        Section s = new Section();
        list.add(s);
        int n = code.length();
        boolean afterDecimal = false;
        boolean seenSlash = false;
        for (int i = 0; i < n; i++) {
            char c = code.charAt(i);
            switch (c) {
                case ';':
                    finish(s);
                    s = new Section();
                    // index is the section's position, which formatNumber and render test for the
                    // sign.
                    s.index = list.size();
                    list.add(s);
                    // The decimal-point state starts over in each section.
                    afterDecimal = false;
                    seenSlash = false;
                    break;
                case '"': {
                    // Quoted text becomes one literal, and a quote without a closing quote makes
                    // the code invalid.
                    int end = code.indexOf('"', i + 1);
                    if (end < 0) {
                        throw new IllegalArgumentException(code);
                    }
                    s.tokens.add(new Token(Token.LITERAL, code.substring(i + 1, end)));
                    i = end;
                    break;
                }
                case '\\':
                    // A backslash, _ or * at the very end of the code has no character to take and
                    // is dropped.
                    if (i + 1 < n) {
                        s.tokens.add(new Token(Token.LITERAL, String.valueOf(code.charAt(++i))));
                    }
                    break;
                case '_':
                    if (i + 1 < n) {
                        s.tokens.add(new Token(Token.SPACE, String.valueOf(code.charAt(++i))));
                    }
                    break;
                case '*':
                    if (i + 1 < n) {
                        s.tokens.add(new Token(Token.FILL, String.valueOf(code.charAt(++i))));
                    }
                    break;
                case '[': {
                    // A bracket must close, or the code is invalid. What is inside decides between
                    // elapsed time, a condition, a color number, a color name and a currency tag;
                    // anything else is skipped.
                    int end = code.indexOf(']', i);
                    if (end < 0) {
                        throw new IllegalArgumentException(code);
                    }
                    String inner = code.substring(i + 1, end);
                    String lower = inner.toLowerCase(Locale.ROOT);
                    // [h], [mm], [ss] and the like become elapsed-time tokens that keep their
                    // brackets.
                    if (lower.matches("h+|m+|s+")) {
                        s.tokens.add(new Token(Token.DATE, "[" + inner + "]"));
                        s.date = true;
                    } else if (lower.matches("(<=|>=|<>|<|>|=)\\s*-?[0-9.]+")) {
                        s.conditional = true;
                        // The operator has two characters when its second one is '=' or '>' (<=,
                        // >=, <>), and one otherwise. The rest, with spaces trimmed, is the
                        // operand, so "<> 0" gives op "<>" and operand 0.
                        int k = lower.charAt(1) == '=' || lower.charAt(1) == '>' ? 2 : 1;
                        s.op = lower.substring(0, k);
                        s.operand = Double.parseDouble(lower.substring(k).trim());
                    } else if (lower.startsWith("color")) {
                        try {
                            // [ColorN] becomes N + 7, so [Color1] gets black's 8, and a number
                            // that does not parse makes the code invalid.
                            s.color = Integer.parseInt(lower.substring(5).trim()) + 7;
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException(code);
                        }
                    } else {
                        int color = java.util.Arrays.asList(COLORS).indexOf(lower);
                        if (color >= 0) {
                            s.color = color + 8;
                        }
                        // locale and currency tags ([$-409], [$€-2]) show their symbol
                        if (lower.startsWith("$")) {
                            // The symbol runs from after the '$' to the first '-'. So [$-409] has
                            // none and adds nothing, while [$€-2] adds €.
                            int dash = inner.indexOf('-');
                            String symbol = dash >= 0 ? inner.substring(1, dash) : inner.substring(1);
                            if (!symbol.isEmpty()) {
                                s.tokens.add(new Token(Token.LITERAL, symbol));
                            }
                        }
                    }
                    i = end;
                    break;
                }
                case '0':
                case '#':
                case '?': {
                    Token t = new Token(Token.DIGIT, String.valueOf(c));
                    t.afterDecimal = afterDecimal;
                    s.tokens.add(t);
                    break;
                }
                case '.':
                    // Outside dates, a point is a decimal point when a digit place comes before it
                    // or later in the section; otherwise it is text. So "0." keeps a decimal
                    // point.
                    if (!s.date && (hasDigitAhead(code, i) || hasDigitBefore(s))) {
                        s.tokens.add(new Token(Token.DECIMAL, "."));
                        afterDecimal = true;
                    } else if (s.date && i + 1 < n && code.charAt(i + 1) == '0') {
                        int j = i + 1;
                        while (j < n && code.charAt(j) == '0') {
                            j++;
                        }
                        s.tokens.add(new Token(Token.DATE, code.substring(i, j)));
                        s.subSecondDigits = j - i - 1;
                        i = j - 1;
                    } else {
                        s.tokens.add(new Token(Token.LITERAL, "."));
                    }
                    break;
                case ',':
                    // A comma between places turns on grouping, and one after the places divides
                    // by 1000 each time; one before any place is text. So "#,##0," groups and
                    // divides once.
                    if (hasDigitBefore(s) && hasDigitAhead(code, i)) {
                        s.thousands = true;
                    } else if (hasDigitBefore(s)) {
                        s.scale++;
                    } else {
                        s.tokens.add(new Token(Token.LITERAL, ","));
                    }
                    break;
                case '%':
                    // Each '%' shows a percent sign and multiplies by 100 once more.
                    s.percent++;
                    s.tokens.add(new Token(Token.PERCENT, "%"));
                    break;
                case 'E':
                case 'e':
                    // E+ or E- after a digit place starts the exponent, and its sign character is
                    // kept for render.
                    if (i + 1 < n && (code.charAt(i + 1) == '+' || code.charAt(i + 1) == '-') && hasDigitBefore(s)) {
                        s.tokens.add(new Token(Token.EXPONENT, String.valueOf(code.charAt(i + 1))));
                        s.exponent = true;
                        i++;
                        break;
                    }
                    // A lowercase e that does not start an exponent shows the four-digit year,
                    // while an uppercase one is text.
                    if (c == 'e') {
                        // era year
                        s.tokens.add(new Token(Token.DATE, "yyyy"));
                        s.date = true;
                        break;
                    }
                    s.tokens.add(new Token(Token.LITERAL, "E"));
                    break;
                case '/':
                    // A slash after a digit place outside dates makes the section a fraction. In
                    // dates, or before any place, it is text.
                    if (hasDigitBefore(s) && !s.date) {
                        s.fraction = true;
                        seenSlash = true;
                        s.tokens.add(new Token(Token.SLASH, "/"));
                        int j = i + 1;
                        // Digits right after the slash, not starting with 0, form a fixed
                        // denominator when no digit place follows them. "?/16" fixes 16, while
                        // "?/??" has none and its places count as the denominator.
                        while (j < n && Character.isDigit(code.charAt(j)) && (j > i + 1 || code.charAt(j) != '0')) {
                            j++;
                        }
                        if (j > i + 1 && (j == n || !isPlace(code.charAt(j)))) {
                            Token t = new Token(Token.DIGIT, "0");
                            t.fixedDenominator = code.substring(i + 1, j);
                            s.tokens.add(t);
                            i = j - 1;
                        }
                    } else {
                        s.tokens.add(new Token(Token.LITERAL, "/"));
                    }
                    break;
                case '@':
                    // '@' marks the section as the one for texts.
                    s.text = true;
                    s.tokens.add(new Token(Token.TEXT, "@"));
                    break;
                default:
                    // General is matched before the date letters, because its G would otherwise
                    // read as an era code.
                    if (code.regionMatches(true, i, "General", 0, 7)) {
                        s.general = true;
                        s.tokens.add(new Token(Token.GENERAL, "General"));
                        i += 6;
                    } else if (code.regionMatches(true, i, "AM/PM", 0, 5)) {
                        s.tokens.add(new Token(Token.AMPM, code.substring(i, i + 5)));
                        s.ampm = true;
                        s.date = true;
                        i += 4;
                    } else if (code.regionMatches(true, i, "A/P", 0, 3)) {
                        s.tokens.add(new Token(Token.AMPM, code.substring(i, i + 3)));
                        s.ampm = true;
                        s.date = true;
                        i += 2;
                    } else if ("yYdDmMhHsSgGbB".indexOf(c) >= 0) {
                        // A run of one date letter, in any case, becomes one lowercase token of
                        // that length, so "MMM" becomes "mmm".
                        int j = i;
                        while (j < n && Character.toLowerCase(code.charAt(j)) == Character.toLowerCase(c)) {
                            j++;
                        }
                        char k = Character.toLowerCase(c);
                        if (k == 'g' || k == 'b') {
                            // era codes are shown as the year
                            k = 'y';
                        }
                        s.tokens.add(new Token(Token.DATE, repeat(k, j - i)));
                        s.date = true;
                        i = j - 1;
                    } else {
                        // Any other character shows as itself.
                        s.tokens.add(new Token(Token.LITERAL, String.valueOf(c)));
                    }
                    break;
            }
        }
        finish(s);
        // More than four sections make the code invalid.
        if (list.size() > 4) {
            throw new IllegalArgumentException(code);
        }
        return list.toArray(new Section[0]);
    }

    private static boolean isPlace(char c) {
        return c == '0' || c == '#' || c == '?';
    }

    private static String repeat(char c, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Looks for a digit place only up to the next ';', so places in later sections do not count.
     * Quoted text is searched like the rest.
     */
    private static boolean hasDigitAhead(String code, int i) {
        for (int j = i + 1; j < code.length(); j++) {
            char c = code.charAt(j);
            if (isPlace(c)) {
                return true;
            }
            if (c == ';') {
                return false;
            }
        }
        return false;
    }

    /**
     * True when the section already has a digit place, that is, one to the left of the current
     * character.
     */
    private static boolean hasDigitBefore(Section s) {
        for (Token t : s.tokens) {
            if (t.kind == Token.DIGIT) {
                return true;
            }
        }
        return false;
    }

    /** Counts the places of a section and settles m (month or minute). */
    private static void finish(Section s) {
        boolean afterDecimal = false;
        boolean afterExp = false;
        boolean afterSlash = false;
        boolean sawWholePart = false;
        // Each place is counted by what comes before it in the section: a slash, an exponent, a
        // decimal point, or else nothing, which makes it an integer place.
        for (Token t : s.tokens) {
            if (t.kind == Token.DECIMAL) {
                afterDecimal = true;
            } else if (t.kind == Token.EXPONENT) {
                afterExp = true;
            } else if (t.kind == Token.SLASH) {
                afterSlash = true;
            } else if (t.kind == Token.DIGIT) {
                if (afterSlash) {
                    s.denPlaces++;
                } else if (afterExp) {
                    s.expPlaces++;
                } else if (afterDecimal) {
                    s.fracPlaces++;
                } else {
                    s.intPlaces++;
                }
            }
        }
        if (s.fraction) {
            // "# ?/?": the places before the first gap are the whole part, the rest the numerator
            int places = 0;
            int wholePlaces = 0;
            boolean gap = false;
            for (Token t : s.tokens) {
                if (t.kind == Token.SLASH) {
                    break;
                }
                if (t.kind == Token.DIGIT) {
                    if (gap) {
                        t.inNumerator = true;
                        s.numPlaces++;
                    } else {
                        places++;
                    }
                } else if (places > 0) {
                    gap = true;
                }
            }
            if (s.numPlaces == 0) {
                // "?/?" has no whole part
                for (Token t : s.tokens) {
                    if (t.kind == Token.SLASH) {
                        break;
                    }
                    if (t.kind == Token.DIGIT) {
                        t.inNumerator = true;
                    }
                }
                s.numPlaces = places;
                wholePlaces = 0;
            } else {
                wholePlaces = places;
            }
            // intPlaces is replaced by the whole places alone, dropping the numerator places
            // counted above. "# ??/??" ends with 1 whole, 2 numerator and 2 denominator places.
            s.intPlaces = wholePlaces;
        }
        // m after h or before s is minutes
        ArrayList<Token> dates = new ArrayList<Token>();
        for (Token t : s.tokens) {
            if (t.kind == Token.DATE) {
                dates.add(t);
            }
        }
        // Only DATE tokens are compared, so literals between them do not matter. "h:mm" and
        // "mm:ss" get minutes while "m/d/yyyy" keeps its month, and "[h]:mm" counts because its
        // hour token starts with "[h". mmm and longer stay months.
        for (int i = 0; i < dates.size(); i++) {
            Token t = dates.get(i);
            if (t.text.charAt(0) == 'm' && t.text.length() <= 2) {
                boolean afterHour = i > 0 && (dates.get(i - 1).text.charAt(0) == 'h'
                    || dates.get(i - 1).text.startsWith("[h"));
                boolean beforeSecond = i + 1 < dates.size() && (dates.get(i + 1).text.charAt(0) == 's'
                    || dates.get(i + 1).text.startsWith("[s"));
                if (afterHour || beforeSecond) {
                    t.text = t.text.length() == 1 ? "n" : "nn";
                }
            }
        }
    }

    private static int classify(Section[] sections, String code) {
        // Only the first section decides, except that TEXT needs '@' in the code's single section.
        Section s = sections[0];
        if (s.text && sections.length == 1) {
            return TEXT;
        }
        if (s.general) {
            return GENERAL;
        }
        if (s.date) {
            // A date section is DATE when it has any year, day or month token, and TIME otherwise.
            // finish has already renamed minutes to n, so "h:mm" is TIME and "m/d/yyyy h:mm" is
            // DATE.
            for (Token t : s.tokens) {
                if (t.kind == Token.DATE && "ydm".indexOf(t.text.charAt(0)) >= 0) {
                    return DATE;
                }
            }
            return TIME;
        }
        // The checks run in order, so a percent code with a currency sign is PERCENT.
        if (s.percent > 0) {
            return PERCENT;
        }
        if (s.exponent) {
            return SCIENTIFIC;
        }
        if (s.fraction) {
            return FRACTION;
        }
        // A literal holding $, €, £ or ¥ makes the format CURRENCY, as in the built-in
        // "\"$\"#,##0_);(\"$\"#,##0)". Symbols taken from [$...] tags count as well.
        for (Token t : s.tokens) {
            if (t.kind == Token.LITERAL && (t.text.contains("$") || t.text.contains("\u20ac")
                    || t.text.contains("\u00a3") || t.text.contains("\u00a5"))) {
                return CURRENCY;
            }
        }
        return NUMBER;
    }
}
