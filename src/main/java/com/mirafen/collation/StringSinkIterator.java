/*
 * Walks the characters of a StringSink by the CharacterIterator protocol, reading its length and
 * chars fields on each call. The one index runs from 0 to length, and at length current gives
 * DONE. A clone shares the sink but keeps its own index.
 */
package com.mirafen.collation;

import java.text.CharacterIterator;

/**
 * The characters of a string sink as a CharacterIterator (for the break iterators of the text
 * layout).
 */
public class StringSinkIterator implements CharacterIterator {

	private final StringSink text;

	private int index;

	public StringSinkIterator(StringSink text) {
		this.text = text;
	}

	public char first() {
		index = 0;
		return current();
	}

	public char last() {
		// On an empty sink the index stays 0, so current gives DONE.
		index = Math.max(0, text.length - 1);
		return current();
	}

	public char current() {
		return index >= 0 && index < text.length ? text.chars[index] : DONE;
	}

	public char next() {
		if (index < text.length)
			index++;
		return current();
	}

	public char previous() {
		if (index == 0)
			return DONE;
		index--;
		return current();
	}

	public char setIndex(int position) {
		// Position equal to length is accepted as the end position.
		if (position < 0 || position > text.length)
			throw new IllegalArgumentException("position " + position);
		index = position;
		return current();
	}

	public int getBeginIndex() {
		return 0;
	}

	public int getEndIndex() {
		return text.length;
	}

	public int getIndex() {
		return index;
	}

	public Object clone() {
		StringSinkIterator copy = new StringSinkIterator(text);
		copy.index = index;
		return copy;
	}
}
