package com.mirafen.pivot;

/**
 * The table style a pivot sheet was saved with: a built-in style by index (1 to 21, 0 for none)
 * or a named one, and whether its row and column header formats apply.
 */
public class TableStyle {
	private short styleIndex;
	private String name;
	private boolean rowHeaders = true;
	private boolean columnHeaders = true;

	/**
	 * No style.
	 */
	public void clear() {
		styleIndex = 0;
		name = null;
	}

	public short getStyleIndex() {
		return styleIndex;
	}

	public void setStyleIndex(short index) {
		styleIndex = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRowHeaders(boolean b) {
		rowHeaders = b;
	}

	public void setColumnHeaders(boolean b) {
		columnHeaders = b;
	}
}
