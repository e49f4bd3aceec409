package com.mirafen.pivot;

/**
 * A place of a pivot sheet that holds fields: 1 the rows, 2 the columns, 3 the page fields.
 */
public interface PivotAxis {
	int getAxisType();
}
