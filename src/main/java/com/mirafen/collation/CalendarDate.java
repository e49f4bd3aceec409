package com.mirafen.collation;

import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;

/**
 * Converts between date serial numbers and calendar fields.
 * <p>
 * A serial counts days; its fraction is the time of day. In the 1900 date system (system 0) serial
 * 1 is 1 January 1900 and, as spreadsheets have always done, 1900 is taken for a leap year: serial
 * 60 is 29 February 1900 and serial 61 is 1 March 1900. Serial 0 reads as 0 January 1900. In the
 * 1904 date system (system 1) serial 0 is 1 January 1904. Valid serials run from 0 to 9999-12-31.
 * <p>
 * The split methods fill the fields from a serial; {@link #joinDate()}, {@link #update()} and the
 * like compute the serial from the fields, rolling over months and days that are out of range
 * (month 13 is January of the next year, day 0 the last day of the month before), and then fill the
 * fields again. {@link #value} and {@link #baseSerial} always hold the same number as
 * {@link #serial}, {@link #dayOfWeek} the same as {@link #weekday}.
 */
public class CalendarDate {
    /** 1900 date system: serial 1 is 1900-01-01. */
    public static final int SYSTEM_1900 = 0;
    /** 1904 date system: serial 0 is 1904-01-01. */
    public static final int SYSTEM_1904 = 1;
    /** Days between the serials of the two systems. */
    public static final int OFFSET_1904 = 1462;
    /** Serial of 9999-12-31 in the 1900 system; larger serials are invalid. */
    public static final int MAX_SERIAL = 2958465;

    private static final long EPOCH_1899_12_31 = LocalDate.of(1899, 12, 31).toEpochDay();
    private static final long MARCH_1900 = LocalDate.of(1900, 3, 1).toEpochDay();
    private static final double MILLIS_PER_DAY = 86400000.0;

    public int year;
    /** 1 to 12. */
    public int month;
    /** 1 to 31; 0 only for serial 0 of the 1900 system. */
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millis;
    /** 1 (Sunday) to 7 (Saturday). */
    public int weekday;
    /** The same as weekday. */
    public int dayOfWeek;

    /** The serial of the fields (days and fraction of a day). */
    public double serial;
    /** The same as serial. */
    public double value;
    /** The same as serial. */
    public double baseSerial;

    /** The date system of the serial: 0 (1900) or 1 (1904). */
    protected int system;

    public CalendarDate() {
    }

    /** A date for the serial; {@link #split(int)} fills the fields. */
    public CalendarDate(double serial) {
        setResult(serial);
    }

    private void setResult(double s) {
        serial = value = baseSerial = s;
    }

    private void setWeekday(int w) {
        weekday = dayOfWeek = w;
    }

    // ------------------------------------------------------------------ rules

    public static boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /** Days of the month (1 to 12) in the year. */
    public static short daysInMonth(int month, int year) {
        switch (month) {
            case 2:
                return (short) (isLeapYear(year) ? 29 : 28);
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /** True for a serial in the valid range, 0 to the end of 9999-12-31. */
    public static boolean isValid(double serial) {
        return serial >= 0 && serial < MAX_SERIAL + 1;
    }

    public static boolean isValidSerial(double serial) {
        return isValid(serial);
    }

    /** True for a time (in days) that TIME can give: under 32768 hours. */
    public static boolean inTimeRange(double days) {
        return days >= 0 && days < 32768.0 / 24.0;
    }

    /**
     * The serial (1900 system) of a year, month and day, rolling over out-of-range months and
     * days; the fictitious 29 February 1900 is counted.
     */
    public static double serialOf(int year, int month, int day) {
        year += Math.floorDiv(month - 1, 12);
        month = Math.floorMod(month - 1, 12) + 1;
        if (year < 0 || year > 9999) {
            return -1;
        }
        long first = LocalDate.of(year, month, 1).toEpochDay();
        long days = first - EPOCH_1899_12_31;
        // months from March 1900 on start one serial later than the calendar gives, February
        // 1900 having 29 days
        if (first >= MARCH_1900) {
            days++;
        }
        return days + (day - 1);
    }

    // ------------------------------------------------------------------ serial to fields

    /**
     * Fills the fields from the serial in the date system; false (fields unchanged) when the
     * serial is out of range.
     */
    public boolean splitDate(double serial, int system) {
        double s1900 = system == SYSTEM_1904 ? serial + OFFSET_1904 : serial;
        if (!isValid(serial) || !isValid(s1900)) {
            return false;
        }
        this.system = system;
        long days = (long) Math.floor(serial);
        long ms = Math.round((serial - days) * MILLIS_PER_DAY);
        if (ms >= (long) MILLIS_PER_DAY) {
            days++;
            ms -= (long) MILLIS_PER_DAY;
        }
        long d1900 = system == SYSTEM_1904 ? days + OFFSET_1904 : days;
        if (d1900 == 60) {
            year = 1900;
            month = 2;
            day = 29;
        } else if (d1900 == 0) {
            year = 1900;
            month = 1;
            day = 0;
        } else {
            LocalDate date = LocalDate.ofEpochDay(EPOCH_1899_12_31 + d1900 - (d1900 > 60 ? 1 : 0));
            year = date.getYear();
            month = date.getMonthValue();
            day = date.getDayOfMonth();
        }
        setWeekday((int) ((d1900 + 6) % 7) + 1);
        hour = (int) (ms / 3600000);
        minute = (int) (ms / 60000 % 60);
        second = (int) (ms / 1000 % 60);
        millis = (int) (ms % 1000);
        setResult(days + ms / MILLIS_PER_DAY);
        return true;
    }

    /** Fills the fields, the time of day included, from the serial (as splitDate). */
    public boolean splitTime(double serial, int system) {
        return splitDate(serial, system);
    }

    public boolean setSerial(double serial, int system) {
        return splitDate(serial, system);
    }

    public boolean setSerial(int serial, int system) {
        return splitDate(serial, system);
    }

    public boolean fromSerial(double serial, int system) {
        return splitDate(serial, system);
    }

    public boolean checkDate(double serial, int system) {
        return splitDate(serial, system);
    }

    /** Fills the fields from the serial the date was made with. */
    public boolean split(int system) {
        return splitDate(serial, system);
    }

    // ------------------------------------------------------------------ fields to serial

    /** Sets the date (month, day, year order) at midnight; the serial follows on compute. */
    public void set(int month, int day, int year) {
        this.month = month;
        this.day = day;
        this.year = year;
        hour = minute = second = millis = 0;
    }

    private long timeMillis() {
        return ((hour * 60L + minute) * 60L + second) * 1000L + millis;
    }

    /**
     * Computes the serial of the fields, the time included, and fills the fields again from it;
     * false when the date is out of range (the fields stay as they were).
     */
    public boolean joinDate() {
        double days = serialOf(year, month, day);
        if (days < 0) {
            return false;
        }
        double s = days + timeMillis() / MILLIS_PER_DAY;
        if (system == SYSTEM_1904) {
            s -= OFFSET_1904;
        }
        if (!isValid(s)) {
            return false;
        }
        return splitDate(s, system);
    }

    /** As joinDate: hours, minutes and seconds out of range roll over into the date. */
    public boolean joinTime() {
        return joinDate();
    }

    public boolean update() {
        return joinDate();
    }

    public boolean compute() {
        return joinDate();
    }

    public boolean isValid() {
        return joinDate();
    }

    public void refresh() {
        joinDate();
    }

    /** Computes the serial; with dateOnly the time of day is dropped. */
    public boolean validate(boolean dateOnly) {
        if (!joinDate()) {
            return false;
        }
        if (dateOnly) {
            clearTime();
        }
        return true;
    }

    /** Sets the time of day from milliseconds after midnight; the date stays. */
    public void setTimeOfDay(int millisOfDay) {
        hour = millisOfDay / 3600000;
        minute = millisOfDay / 60000 % 60;
        second = millisOfDay / 1000 % 60;
        millis = millisOfDay % 1000;
        joinDate();
    }

    /** Drops the time of day. */
    public void clearTime() {
        hour = minute = second = millis = 0;
        setResult(Math.floor(serial));
    }

    /**
     * Keeps only the time of day in the serial; with clearFields the date fields are set to the
     * day of serial 0 as well.
     */
    public void clearDate(boolean clearFields) {
        setResult(serial - Math.floor(serial));
        if (clearFields) {
            year = system == SYSTEM_1904 ? 1904 : 1900;
            month = 1;
            day = system == SYSTEM_1904 ? 1 : 0;
            setWeekday(system == SYSTEM_1904 ? 6 : 7);
        }
    }

    public void keepTimeOnly(boolean clearFields) {
        clearDate(clearFields);
    }

    // ------------------------------------------------------------------ now

    private static int systemOf(CollationSource source) {
        return source != null ? source.getDateSystem() : SYSTEM_1900;
    }

    /** The date and time now, in the date system of the source. */
    public void setNow(CollationSource source) {
        LocalDateTime now = LocalDateTime.now();
        double days = serialOf(now.getYear(), now.getMonthValue(), now.getDayOfMonth());
        double s = days + now.toLocalTime().toNanoOfDay() / 1e6 / MILLIS_PER_DAY;
        int system = systemOf(source);
        splitDate(system == SYSTEM_1904 ? s - OFFSET_1904 : s, system);
    }

    /** Today at midnight. */
    public void setToday(CollationSource source) {
        setNow(source);
        clearTime();
        hour = minute = second = millis = 0;
    }

    public void loadTime(CollationSource source) {
        setNow(source);
    }

    // ------------------------------------------------------------------ queries

    /** 1 for 1 January. */
    public int dayOfYear() {
        return (int) (serialOf(year, month, day) - serialOf(year, 1, 1)) + 1;
    }

    /** First month of the quarter of the month: 1, 4, 7 or 10. */
    public int quarterStartMonth() {
        return (month - 1) / 3 * 3 + 1;
    }

    /** Saturday or Sunday. */
    public boolean isWeekend() {
        return weekday == 1 || weekday == 7;
    }

    /** Whole hours in the serial, days included. */
    public int wholeHours() {
        return (int) Math.floor(serial) * 24 + hour;
    }

    /** Whole minutes in the serial, days included. */
    public int wholeMinutes() {
        return wholeHours() * 60 + minute;
    }

    // ------------------------------------------------------------------ parsing

    /**
     * Reads a date, a time or both from the parser's text: numeric dates (month/day/year,
     * month/day, year-month-day; separators '/', '-' or '.'), dates with a month name ("15-Mar-2021",
     * "March 15, 2021", "Mar-21"), and times ("13:45", "1:45:30 PM", "1 PM"). Two-digit years 0 to 29
     * are 2000 to 2029, 30 to 99 are 1930 to 1999. On success the fields and the serial are set, in
     * the date system of the source, and format (when not null) takes the built-in format the text
     * was written in. The whole text must be read.
     */
    public boolean parse(CollationSource source, StringParser parser, NumberFormat format) {
        return read(source, parser, format, CollationSource.settingsOf(source).dateOrder);
    }

    private boolean read(CollationSource source, StringParser parser, NumberFormat format, int dateOrder) {
        DateReader r = new DateReader(parser, source != null ? source.getLocale() : Locale.US, dateOrder);
        if (!r.read()) {
            return false;
        }
        int system = systemOf(source);
        this.system = system;
        if (r.hasDate) {
            year = r.year;
            month = r.month;
            day = r.day;
        } else {
            year = 1900;
            month = 1;
            day = system == SYSTEM_1904 ? 1 : 0;
            if (system == SYSTEM_1904) {
                year = 1904;
            }
        }
        hour = r.hour;
        minute = r.minute;
        second = r.second;
        millis = r.millis;
        if (r.hasDate && (month < 1 || month > 12 || day < 1 || day > daysInMonth(month, year)
                && !(year == 1900 && month == 2 && day == 29))) {
            return false;
        }
        if (!joinDate()) {
            return false;
        }
        if (format != null) {
            format.setIndex(r.formatIndex());
        }
        return true;
    }

    /** Reads the parts of a date and time text. */
    private static final class DateReader {
        final StringParser p;
        /** 0 month-day-year, 1 day-month-year, 2 year-month-day. */
        final int order;
        final String[] monthNames;
        final String[] shortMonths;
        boolean hasDate, hasTime, namedMonth, hasYear, hasSeconds, hasAmPm, hasDay = true;
        int year, month, day, hour, minute, second, millis;

        DateReader(StringParser p, Locale locale, int order) {
            this.p = p;
            this.order = order;
            DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
            monthNames = symbols.getMonths();
            shortMonths = symbols.getShortMonths();
        }

        int formatIndex() {
            if (hasDate && hasTime) {
                return 22;
            }
            if (hasTime) {
                return hasAmPm ? (hasSeconds ? 19 : 18) : (hasSeconds ? 21 : 20);
            }
            if (namedMonth) {
                return !hasYear ? 16 : !hasDay ? 17 : 15;
            }
            return 14;
        }

        private int number() {
            int start = p.pos;
            if (!p.parseInt() || p.pos - start > 4) {
                return -1;
            }
            return p.intValue;
        }

        private int monthName() {
            int save = p.pos;
            StringBuilder word = new StringBuilder();
            while (p.hasNext() && Character.isLetter(p.peekChar())) {
                word.append(p.nextChar());
            }
            String w = word.toString();
            if (w.length() >= 3) {
                for (int i = 0; i < 12; i++) {
                    if (w.equalsIgnoreCase(monthNames[i]) || w.equalsIgnoreCase(shortMonths[i])
                            || (shortMonths[i].endsWith(".") && w.equalsIgnoreCase(
                                shortMonths[i].substring(0, shortMonths[i].length() - 1)))) {
                        if (p.peekChar() == '.') {
                            p.advance();
                        }
                        return i + 1;
                    }
                }
            }
            p.pos = save;
            return -1;
        }

        private static int fullYear(int y, int digits) {
            if (digits <= 2) {
                return y < 30 ? 2000 + y : 1900 + y;
            }
            return y;
        }

        private boolean isDateSeparator(char c) {
            return c == '/' || c == '-' || c == '.';
        }

        boolean read() {
            p.skipWhitespace();
            if (!p.hasNext()) {
                return false;
            }
            int start = p.pos;
            if (!readDate()) {
                p.pos = start;
                hasDate = false;
            }
            p.skipWhitespace();
            if (p.hasNext()) {
                if (!readTime()) {
                    return false;
                }
            }
            p.skipWhitespace();
            return p.atEnd() && (hasDate || hasTime);
        }

        private boolean readDate() {
            int save = p.pos;
            int m = monthName();
            if (m > 0) {
                // "March 15, 2021", "Mar 2021", "Mar-21"
                namedMonth = true;
                month = m;
                char c = p.peekChar();
                if (c == ' ' || isDateSeparator(c)) {
                    p.advance();
                }
                p.skipSpaces();
                int s = p.pos;
                int n = number();
                if (n < 0) {
                    return false;
                }
                int digits = p.pos - s;
                if (p.peekChar() == ',' || p.peekChar() == ' ' && digits <= 2 && followsYear()) {
                    if (p.peekChar() == ',') {
                        p.advance();
                    }
                    p.skipSpaces();
                    int ys = p.pos;
                    int y = number();
                    if (y < 0) {
                        return false;
                    }
                    day = n;
                    year = fullYear(y, p.pos - ys);
                    hasYear = true;
                } else if (digits > 2 || n > 31) {
                    day = 1;
                    hasDay = false;
                    year = fullYear(n, digits);
                    hasYear = true;
                } else {
                    // "Mar-21" is March 2021; "Mar 5" is the 5th of March this year
                    if (isDateSeparator(p.charAt(-1 - digits)) || p.charAt(-1 - digits) == '-') {
                        day = 1;
                        hasDay = false;
                        year = fullYear(n, digits);
                        hasYear = true;
                    } else {
                        day = n;
                        year = LocalDate.now().getYear();
                    }
                }
                hasDate = true;
                return true;
            }
            int s1 = p.pos;
            int a = number();
            if (a < 0) {
                p.pos = save;
                return false;
            }
            int aDigits = p.pos - s1;
            char sep = p.peekChar();
            if (!isDateSeparator(sep) && sep != ' ') {
                p.pos = save;
                return false;
            }
            p.advance();
            if (sep == ' ') {
                p.skipSpaces();
            }
            m = monthName();
            if (m > 0) {
                // "15-Mar-2021", "15 March 2021", "15-Mar"
                namedMonth = true;
                month = m;
                day = a;
                char c = p.peekChar();
                if (c == sep || c == ' ' && sep == ' ') {
                    p.advance();
                    int ys = p.pos;
                    int y = number();
                    if (y < 0) {
                        return false;
                    }
                    year = fullYear(y, p.pos - ys);
                    hasYear = true;
                } else {
                    year = LocalDate.now().getYear();
                }
                hasDate = true;
                return true;
            }
            if (sep == ' ') {
                p.pos = save;
                return false;
            }
            int s2 = p.pos;
            int b = number();
            if (b < 0) {
                p.pos = save;
                return false;
            }
            int bDigits = p.pos - s2;
            int c = -1;
            int cDigits = 0;
            if (p.peekChar() == sep) {
                p.advance();
                int s3 = p.pos;
                c = number();
                if (c < 0) {
                    return false;
                }
                cDigits = p.pos - s3;
            }
            if (aDigits >= 3) {
                // year-month[-day]
                if (c < 0) {
                    return false;
                }
                year = a;
                month = b;
                day = c;
            } else if (c >= 0 && order == 2) {
                year = fullYear(a, aDigits);
                month = b;
                day = c;
            } else if (c >= 0) {
                month = order == 1 ? b : a;
                day = order == 1 ? a : b;
                year = fullYear(c, cDigits);
            } else if (bDigits >= 3 || b > 31) {
                // month/year
                month = a;
                day = 1;
                year = fullYear(b, bDigits);
            } else {
                // month/day (day/month) of this year
                month = order == 1 ? b : a;
                day = order == 1 ? a : b;
                year = LocalDate.now().getYear();
            }
            hasYear = true;
            hasDate = true;
            return true;
        }

        private boolean followsYear() {
            int save = p.pos;
            p.skipSpaces();
            boolean digit = p.isDigitAt(0);
            int n = digit ? number() : -1;
            boolean timeFollows = p.peekChar() == ':';
            p.pos = save;
            return digit && n >= 0 && !timeFollows;
        }

        private boolean readTime() {
            int h = number();
            if (h < 0) {
                return false;
            }
            int m = 0;
            int s = 0;
            int ms = 0;
            boolean colon = false;
            if (p.peekChar() == ':') {
                colon = true;
                p.advance();
                m = number();
                if (m < 0 || m > 59) {
                    return false;
                }
                if (p.peekChar() == ':') {
                    p.advance();
                    s = number();
                    if (s < 0 || s > 59) {
                        return false;
                    }
                    hasSeconds = true;
                    if (p.peekChar() == '.') {
                        p.advance();
                        int fs = p.pos;
                        int f = number();
                        if (f < 0) {
                            return false;
                        }
                        int digits = p.pos - fs;
                        ms = (int) Math.round(f * Math.pow(10, 3 - digits));
                    }
                }
            }
            p.skipSpaces();
            if (p.matchText("AM") || p.matchText("A")) {
                if (h < 1 || h > 12) {
                    return false;
                }
                h %= 12;
                hasAmPm = true;
            } else if (p.matchText("PM") || p.matchText("P")) {
                if (h < 1 || h > 12) {
                    return false;
                }
                h = h % 12 + 12;
                hasAmPm = true;
            } else if (!colon) {
                return false;
            }
            hour = h;
            minute = m;
            second = s;
            millis = ms;
            hasTime = true;
            return true;
        }
    }

    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", year, month, day, hour, minute,
            second, millis);
    }
}
