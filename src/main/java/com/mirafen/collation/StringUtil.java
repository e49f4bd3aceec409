package com.mirafen.collation;

/** Performs common string operations. */
public class StringUtil {
    /**
     * Returns null for null or for a string that is empty after the optional trim; otherwise it
     * returns the possibly trimmed string.
     */
    public static String normalize(String a, boolean trim) {
        if (a != null) {
            if (trim) {
                a = a.trim();
            }
            if (a.length() < 1) {
                a = null;
            }
        }
        return a;
    }
    /** Extends {@link #equals} with additional option.*/
    public static boolean equalsWithOptions(String a, String b, boolean trim, boolean ignoreCase,
                                            boolean nullIsZeroLength)
    {
        // Identity covers both null; this holds whatever the options.
        if (a == b) return true; // doesn't matter whether trim and case
        if (nullIsZeroLength) {
            a = normalize(a, trim);
            b = normalize(b, trim);
            if (a == b) return true; // both null after normalizing
        }
        if (a == null || b == null) return false; // null matches only null
        // When nullIsZeroLength is set, normalize already trimmed both strings.
        if (trim && !nullIsZeroLength) {
            a = a.trim();
            b = b.trim();
        }
        // equalsIgnoreCase compares character by character after case mapping, without locale
        // rules.
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }
    /** Extends {@link #equals} with additional option.*/
    public static boolean equalsWithOptions(String a, String b, boolean trim, boolean ignoreCase) {
        return equalsWithOptions(a, b, trim, ignoreCase, false);
    }
    /** Extends {@link #equals} to handle null arguments. Null matches null.*/
    public static boolean isEqual(String a, String b) {
        return equalsWithOptions(a, b, false, false);
    }
    /** Convenience method that returns !isEmpty. */
    public static boolean notEmpty(String anyString, boolean trim) {
        return !isEmpty(anyString, trim);
    }
    /** A string is empty if it is null or has zero-length after
      * being trimmed 
      * @param anyString The string to test.
      * @param trim If true, before the length is measured, white space is removed.
      */
    public static boolean isEmpty(String anyString, boolean trim) {
        // Null counts as length 0, so it is empty.
        return length(anyString, trim) < 1;
    }
    /** Same as String.length, but handles null strings.
      * @param anyString The string to measure.
      * @param trim If true, before the length is measured, white space is removed.
      */
    public static int length(String anyString, boolean trim) {
        if (anyString == null) return 0;
        if (trim) anyString = anyString.trim();
        return anyString.length();
    }
}
