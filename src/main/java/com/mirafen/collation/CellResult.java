package com.mirafen.collation;

/**
 * The result of a pivot summary: a number, an error code, or blank.
 */
public class CellResult extends Cell {
	public CellResult() {
	}

	public void setBlankValue() {
		setBlank();
	}

	/**
	 * An error result of the code (1 #NULL! to 7 #N/A).
	 */
	public void setCode(short code) {
		setError(code);
	}
}
