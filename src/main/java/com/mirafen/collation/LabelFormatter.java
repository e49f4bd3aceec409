/*
 * Fills {n} with argument n, so "{1} of {0}" with "A", "B" gives "B of A". A null pattern yields
 * the first argument, or null when there is none.
 */
package com.mirafen.collation;

/**
 * Fills a caption pattern: {0}, {1}, ... stand for the arguments in order.
 */
public final class LabelFormatter {
	private LabelFormatter() {
	}

	public static String format(String pattern, String... args) {
		if (pattern == null) {
			return args.length > 0 ? args[0] : null;
		}
		StringBuilder out = new StringBuilder(pattern.length() + 16);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			int close = c == '{' ? pattern.indexOf('}', i) : -1;
			if (close > i + 1) {
				String n = pattern.substring(i + 1, close);
				if (n.chars().allMatch(Character::isDigit)) {
					int k = Integer.parseInt(n);
					// An index past the arguments or a null argument drops the placeholder; braces
					// around non-digits are copied as they are.
					if (k < args.length && args[k] != null) {
						out.append(args[k]);
					}
					i = close;
					continue;
				}
			}
			out.append(c);
		}
		return out.toString();
	}
}
