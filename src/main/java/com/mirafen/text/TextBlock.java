package com.mirafen.text;

import com.mirafen.collation.StringSink;

/**
 * A reusable text buffer that string values are read into.
 */
public class TextBlock extends StringSink {
	public TextBlock() {
	}
}
