/*
 * Checks how typed text becomes cell values, how the formula string parser reads literals, and how
 * number format codes show values and round them for precision as displayed. One CollationSource
 * for Locale.US is shared by every test and passed to Cell.parse, NumberFormat.format and
 * roundToDisplay, so separators and date order follow US conventions.
 */
package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Reading typed input into values, and showing values through number formats. */
class ValueParsingTest {
    private final CollationSource source = new CollationSource(Locale.US);

    @Test
    void typedInputBecomesAValueOrStaysText() {
        Cell c = new Cell();
        assertTrue(c.parse(source, "1,234.5", null));
        assertEquals(1234.5, c.value);
        // Parentheses around a number make it negative.
        assertTrue(c.parse(source, "(5)", null));
        assertEquals(-5.0, c.value);
        assertTrue(c.parse(source, "12%", null));
        // The tolerance is needed because 12 divided by 100 is not exactly 0.12 in binary.
        assertEquals(0.12, c.value, 1e-12);
        assertTrue(c.parse(source, "true", null));
        assertTrue(c.isBoolean());
        assertTrue(c.parse(source, "#N/A", null));
        assertTrue(c.isError());
        assertEquals(7, c.getErrorCode());
        assertTrue(c.parse(source, "1/2/2020", null));
        // 43832 is one more than the 43831 that m/d/yyyy shows as 1/1/2020, so the month is read
        // first and this is January 2.
        assertEquals(43832.0, c.value);
        assertFalse(c.parse(source, "1,23", null));
        assertFalse(c.parse(source, "abc", null));
    }

    @Test
    void parserReadsLiteralsOfFormulas() {
        StringParser p = new StringParser();
        p.setText("#DIV/0!+1.5E3");
        assertTrue(p.accept((short) '#'));
        assertTrue(p.matchErrorLiteral());
        assertEquals(2, p.matchedValue);
        assertTrue(p.accept((short) '+'));
        assertTrue(p.parseDouble());
        assertEquals(1500.0, p.result);
        assertTrue(p.atEnd());
        // Reading -40000 against the range -32764 to 32764 fails, and pos stays at 0, so a failed
        // range check leaves the position where it was.
        p.setText("-40000");
        assertFalse(p.inRange(-32764, 32764));
        assertEquals(0, p.pos);
    }

    /**
     * Formats the value with a fresh format and sink, so each call starts from empty text.
     */
    private String format(String code, double value) {
        StringSink out = new StringSink();
        new NumberFormat(code).format(source, value, out);
        return out.toString();
    }

    @Test
    void numberFormatsShowValues() {
        assertEquals("-1,234.50", format("#,##0.00", -1234.5));
        assertEquals("(5.00)", format("#,##0.00_);(#,##0.00)", -5));
        assertEquals("zero", format("0.00;[Red]-0.00;\"zero\"", 0));
        // 0.256 times 100 is 25.6, which rounds to 26.
        assertEquals("26%", format("0%", 0.256));
        assertEquals("1.23E+04", format("0.00E+00", 12345));
        assertEquals("1 1/4", format("# ?/?", 1.25));
        assertEquals("1/1/2020", format("m/d/yyyy", 43831));
        // 0.75 of a day is 18 hours, shown as 6 PM.
        assertEquals("6:00 PM", format("h:mm AM/PM", 0.75));
        // 1.5 days is 36 hours; the brackets let hours pass 24.
        assertEquals("36:00:00", format("[h]:mm:ss", 1.5));
        assertEquals("1.23457E+13", format("General", 12345678901234.0));
        assertEquals("0.333333333", format("General", 1.0 / 3));
    }

    @Test
    void precisionAsDisplayedRoundsToTheFormat() {
        Cell c = new Cell(1.23456);
        new NumberFormat("#,##0.00").roundToDisplay(source, c);
        assertEquals(1.23, c.value, 1e-12);
        c.setNumber(0.2567);
        new NumberFormat("0%").roundToDisplay(source, c);
        assertEquals(0.26, c.value, 1e-12);
        c.setNumber(43831.7);
        new NumberFormat("m/d/yyyy").roundToDisplay(source, c);
        // A date format leaves the value unchanged.
        assertEquals(43831.7, c.value);
    }
}
