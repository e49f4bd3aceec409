package com.mirafen.biff;

import com.mirafen.collation.ShortValue;

/**
 * Final, immutable-looking holder of one short value.
 */
public final class EditorShortHolder extends ShortValue {
	public EditorShortHolder(short v) {
		super(v);
	}
}
