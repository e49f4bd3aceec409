/*
 * Converts between date serials and calendar fields in the 1900 and 1904 systems, where the second
 * argument of splitDate selects the system. Setting fields and calling update or joinTime
 * normalizes out-of-range values into the serial. Text is parsed in the field order of the locale
 * that the CollationSource carries.
 */
package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Date serials of the 1900 and 1904 date systems and their calendar fields. */
class DateSerialTest {

    private static String fields(CalendarDate d) {
        return d.year + "-" + d.month + "-" + d.day;
    }

    @Test
    void the1900SystemCountsTheFictitiousLeapDay() {
        CalendarDate d = new CalendarDate();
        // In the 1900 system serial 60 is a February 29 that the calendar lacks; 61 is March 1.
        assertTrue(d.splitDate(59, 0));
        assertEquals("1900-2-28", fields(d));
        assertTrue(d.splitDate(60, 0));
        assertEquals("1900-2-29", fields(d));
        assertTrue(d.splitDate(61, 0));
        assertEquals("1900-3-1", fields(d));
        assertTrue(d.splitDate(1, 0));
        assertEquals(1, d.weekday);
        // Setting that day back gives serial 60 again, so the conversion runs both ways.
        d.set(2, 29, 1900);
        assertTrue(d.isValid());
        assertEquals(60.0, d.serial);
    }

    @Test
    void monthsAndDaysRollOver() {
        CalendarDate d = new CalendarDate();
        // Month 13 of 2019 rolls into January 2020, serial 43831.
        d.set(13, 1, 2019);
        assertTrue(d.update());
        assertEquals(43831.0, d.serial);
        assertEquals("2020-1-1", fields(d));
        // Day 0 rolls back to the last day of the month before.
        d.set(1, 0, 2020);
        assertTrue(d.update());
        assertEquals("2019-12-31", fields(d));
    }

    @Test
    void timeIsTheFractionOfTheSerial() {
        CalendarDate d = new CalendarDate();
        // The fraction .75 of a day is 18 hours.
        assertTrue(d.splitTime(43831.75, 0));
        assertEquals(18, d.hour);
        // 90 seconds added to 18:00:00 normalize to 18:01:30.
        d.second += 90;
        d.joinTime();
        assertEquals(18, d.hour);
        assertEquals(1, d.minute);
        assertEquals(30, d.second);
    }

    @Test
    void the1904SystemStartsIn1904() {
        CalendarDate d = new CalendarDate();
        // System 1 counts from 1904-1-1 as serial 0.
        assertTrue(d.splitDate(0, 1));
        assertEquals("1904-1-1", fields(d));
    }

    @Test
    void serialsOutsideTheCalendarAreRejected() {
        CalendarDate d = new CalendarDate();
        assertFalse(d.splitDate(-1, 0));
        // Serials below 0 or at 2958466 and above fall outside the calendar, as does year 10000.
        assertFalse(d.splitDate(2958466, 0));
        d.set(1, 1, 10000);
        assertFalse(d.isValid());
    }

    @Test
    void datesAndTimesAreReadFromText() {
        CollationSource source = new CollationSource(Locale.US);
        StringParser p = new StringParser();
        CalendarDate d = new CalendarDate();
        p.setText("3/15/2021 1:30 PM");
        assertTrue(d.parse(source, p, null));
        // 1:30 PM is 13.5 hours, and 13.5 / 24 = 0.5625.
        assertEquals(44270.5625, d.serial, 1e-9);
        p.setText("15-Mar-2021");
        assertTrue(d.parse(source, p, null));
        assertEquals(44270.0, d.serial);
        // February has no 30th, so the parse fails.
        p.setText("2/30/2021");
        assertFalse(d.parse(source, p, null));
        p.setText("hello");
        assertFalse(d.parse(source, p, null));
    }

    @Test
    void aTwoDigitYearLeadsInAYearFirstLocale() {
        CollationSource source = new CollationSource(Locale.JAPAN);
        StringParser p = new StringParser();
        CalendarDate d = new CalendarDate();
        p.setText("21/3/15");
        // In a year-first locale, 21 is read as the year 2021, giving March 15, 2021.
        assertTrue(d.parse(source, p, null));
        assertEquals(44270.0, d.serial);
    }
}
