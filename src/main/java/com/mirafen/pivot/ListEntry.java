package com.mirafen.pivot;

/**
 * An entry of the field list a pivot listener shows: a field on the row or column axis.
 */
public interface ListEntry {
	/**
	 * The field the entry stands for.
	 */
	BaseField getField();
}
