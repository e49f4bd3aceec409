package com.mirafen.pivot;

import com.mirafen.collation.CopyInfo;

/**
 * The report layout of a pivot sheet (0 tabular, 1 outline, 2 compact), its built-in style and
 * the pivot-area format rules that style puts on the headers, the body and the totals.
 */
public class ViewState {
	private final Worksheet owner;
	private short layout;
	private int styleId = 1;
	private boolean blankRowsInserted;
	private boolean totalsVisible = true;
	private boolean editable = true;
	private RuleList headerRules = new RuleList();
	private RuleList bodyRules = new RuleList();
	private RuleList totalRules = new RuleList();
	private String sheetName;

	public ViewState(Worksheet owner) {
		this.owner = owner;
	}

	public void copy(ViewState other, CopyInfo info) {
		layout = other.layout;
		styleId = other.styleId;
		blankRowsInserted = other.blankRowsInserted;
		totalsVisible = other.totalsVisible;
		editable = other.editable;
		sheetName = other.sheetName;
		headerRules = (RuleList) other.headerRules.clone(info);
		bodyRules = (RuleList) other.bodyRules.clone(info);
		totalRules = (RuleList) other.totalRules.clone(info);
	}

	/**
	 * Back to the tabular layout of the default style.
	 */
	public void reset() {
		layout = 0;
		styleId = 1;
		blankRowsInserted = false;
		totalsVisible = true;
		editable = true;
		headerRules.clear();
		bodyRules.clear();
		totalRules.clear();
	}

	public void setLayout(short layout) {
		this.layout = layout;
	}

	public short getLayout() {
		return layout;
	}

	public boolean isOutline() {
		return layout == 1;
	}

	public boolean isCompact() {
		return layout == 2;
	}

	public void setCompact(boolean compact) {
		layout = compact ? 2 : (layout == 2 ? 0 : layout);
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * The built-in style of the sheet.
	 */
	public int getStyleId() {
		return styleId;
	}

	public boolean areBlankRowsInserted() {
		return blankRowsInserted;
	}

	public void setBlankRowsInserted(boolean b) {
		blankRowsInserted = b;
	}

	public boolean areTotalsVisible() {
		return totalsVisible;
	}

	public void setTotalsVisible(boolean b) {
		totalsVisible = b;
	}

	/**
	 * Outline and compact layouts leave a blank line after each group.
	 */
	public boolean getBlankFlag() {
		return blankRowsInserted && layout != 0;
	}

	/**
	 * Outline and compact layouts protect the labels of the outer fields.
	 */
	public boolean getProtectedFlag() {
		return layout != 0 && !editable;
	}

	/**
	 * The caption the sheet was given for its layout, or null for the default one.
	 */
	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String name) {
		sheetName = name;
	}

	/**
	 * The pivot-area format rules of the table's header cells.
	 */
	public RuleList getHeaderRules() {
		return headerRules;
	}

	public RuleList getBodyRules() {
		return bodyRules;
	}

	public RuleList getTotalRules() {
		return totalRules;
	}
}
