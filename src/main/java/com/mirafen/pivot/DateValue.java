package com.mirafen.pivot;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;

import java.time.LocalDateTime;

/**
 * A date item of a cache field (SXDTR): a serial date number whose key is the date and time to the
 * second.
 */
public class DateValue extends NumericValue {
    private static final LocalDateTime EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);

    private final long dateKey;

    public DateValue(double serial) {
        super(serial);
        dateKey = toDateKey(null, serial);
    }

    /**
     * Builds the item from its parts: year, month, day, hour, minute and second.
     */
    public DateValue(int year, int month, int day, int hour, int minute, int second) {
        this(toSerial(year, month, day, hour, minute, second));
    }

    public long getDateKey() {
        return dateKey;
    }

    /**
     * The serial number rounded to whole seconds, so equal dates and times give equal keys.
     */
    public static long toDateKey(CollationSource source, double serial) {
        return Math.round(serial * 86400.0);
    }

    public static double toSerial(int year, int month, int day, int hour, int minute, int second) {
        LocalDateTime t = LocalDateTime.of(year, Math.max(1, month), Math.max(1, day), hour, minute, second);
        long seconds = java.time.Duration.between(EPOCH, t).getSeconds();
        return seconds / 86400.0;
    }

    public LocalDateTime toDateTime() {
        return EPOCH.plusSeconds(dateKey);
    }

    public int getYear() {
        return toDateTime().getYear();
    }

    public int getHour() {
        return toDateTime().getHour();
    }

    public int getMinute() {
        return toDateTime().getMinute();
    }

    public int getSecond() {
        return toDateTime().getSecond();
    }

    @Override
    protected void appendText(StringSink out, CollationSource source) {
        LocalDateTime t = toDateTime();
        out.append(String.format("%04d-%02d-%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth()));
        if (dateKey % 86400 != 0) {
            out.append(String.format(" %02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond()));
        }
    }
}
