package com.mirafen.collation;

import java.time.LocalDate;

/**
 * A date read from text, as a serial day number (1 is 1900-01-01; the nonexistent 1900-02-29
 * counts as day 60, as spreadsheet files do).
 */
public class DateValue {
	/** the serial day number of the date read */
	public double value;
	private boolean valid;

	/**
	 * Reads a date from the parser's text: year-month-day, or day and month and year in the
	 * order of the context (0 month/day/year, 1 day/month/year, 2 year/month/day), separated by
	 * '/', '-' or '.'. Returns whether a date was read.
	 */
	public boolean parse(CollationSource source, StringParser parser, Object unused, TextContext context) {
		valid = false;
		String text = parser.toString().trim();
		String[] parts = text.split("[/\\-.]");
		if (parts.length != 3)
			return false;
		int[] n = new int[3];
		try {
			for (int i = 0; i < 3; i++)
				n[i] = Integer.parseInt(parts[i].trim());
		}
		catch (NumberFormatException e) {
			return false;
		}
		int order = parts[0].trim().length() == 4 ? 2 : context != null ? context.dateOrder : 0;
		int year, month, day;
		switch (order) {
			case 1:
				day = n[0]; month = n[1]; year = n[2];
				break;
			case 2:
				year = n[0]; month = n[1]; day = n[2];
				break;
			default:
				month = n[0]; day = n[1]; year = n[2];
				break;
		}
		if (year < 100)
			year += year < 30 ? 2000 : 1900;
		try {
			value = serial(LocalDate.of(year, month, day));
		}
		catch (java.time.DateTimeException e) {
			return false;
		}
		valid = value >= 1;
		return valid;
	}

	public boolean isValid() {
		return valid;
	}

	/** whether a parse result is a date value */
	public static boolean isDate(Object result) {
		return result instanceof DateValue && ((DateValue) result).valid;
	}

	static double serial(LocalDate date) {
		long days = date.toEpochDay() - LocalDate.of(1899, 12, 31).toEpochDay();
		// Dates from 1900-03-01 on count the day 1900-02-29 that never was.
		return date.isBefore(LocalDate.of(1900, 3, 1)) ? days : days + 1;
	}
}
