package com.mirafen.biff;

import com.mirafen.textlayout.ArraySource;

/**
 * An array source that can also report its active text cell.
 */
public interface Styled extends ArraySource {
	public Text activeCell();
}
