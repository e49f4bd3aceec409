package com.mirafen.collation;

/**
 * A fill list: one text holding the items of the list, separated by commas or semicolons (for
 * example the names of the days). Items are compared without case, through the character table
 * of the workbook's language.
 */
public class NameSequence {

	/**
	 * The text the list was parsed from.
	 */
	public char[] chars = new char[0];

	private final FallbackFont table;
	/**
	 * The collator options the list was made with.
	 */
	private final int options;
	private int[] starts = new int[0];
	private int[] ends = new int[0];
	private int count;

	public NameSequence(FallbackFont table, int options) {
		this.table = table;
		this.options = options;
	}

	/**
	 * Takes the items of text: the parts between the separators, without the spaces around them;
	 * empty parts are left out.
	 */
	public void parse(String text) {
		chars = text.toCharArray();
		starts = new int[chars.length / 2 + 1];
		ends = new int[starts.length];
		count = 0;
		int start = 0;
		for (int i = 0; i <= chars.length; i++) {
			if (i == chars.length || chars[i] == ',' || chars[i] == ';') {
				int first = start;
				int last = i;
				while (first < last && Character.isWhitespace(chars[first]))
					first++;
				while (last > first && Character.isWhitespace(chars[last - 1]))
					last--;
				if (last > first) {
					starts[count] = first;
					ends[count] = last;
					count++;
				}
				start = i + 1;
			}
		}
	}

	/**
	 * The number of items.
	 */
	public int count() {
		return count;
	}

	/**
	 * The text of item index.
	 */
	public StringSink get(int index) {
		return new StringSink(chars, starts[index], ends[index] - starts[index]);
	}

	/**
	 * Whether text is item index, compared without case.
	 */
	public boolean matches(StringSink text, int index) {
		if (text == null)
			return false;
		int first = starts[index];
		int length = ends[index] - first;
		if (text.length != length)
			return false;
		for (int i = 0; i < length; i++) {
			char a = text.chars[i];
			char b = chars[first + i];
			if (a != b && (table != null ? table.fold(a) != table.fold(b)
				: Character.toUpperCase(a) != Character.toUpperCase(b)))
				return false;
		}
		return true;
	}
}
