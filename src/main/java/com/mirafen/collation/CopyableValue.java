package com.mirafen.collation;

/**
 * A value that can be copied through a CopyInfo and compared with another value of its kind.
 * BaseValue is the usual implementation.
 */
public interface CopyableValue {

	/**
	 * A copy of this value made under copyInfo (null for a plain copy).
	 */
	CopyableValue clone(CopyInfo copyInfo);

	/**
	 * Negative, zero or positive as this value sorts before, with or after the other one.
	 */
	int compare(CopyableValue copyableValue);

	int compare(CopyableValue copyableValue, CollateInfo collateInfo);

	boolean equals(CopyableValue copyableValue);

	boolean equals(CopyableValue copyableValue, CopyInfo copyInfo);

	boolean isEmpty();

	/**
	 * Releases what the value holds; it is not used afterwards.
	 */
	void dispose();
}
