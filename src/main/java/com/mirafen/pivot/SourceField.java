package com.mirafen.pivot;

/**
 * A field of a pivot sheet as the pivot records refer to it: the target of an item filter read
 * from a file.
 */
public interface SourceField extends FilterTarget {
	int getIndex();
}
