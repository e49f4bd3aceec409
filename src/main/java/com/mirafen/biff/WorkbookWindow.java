package com.mirafen.biff;

/**
 * The workbook window as a file describes it (WINDOW1 and the product's window options): its
 * position and size in twips, the active and first visible sheet tab, the selected tabs, the
 * width of the tab bar, the hidden and minimized states and how the tabs show; and the editing
 * and scrolling options of the product's own records.
 */
public class WorkbookWindow
{
	public short left;
	public short top;
	public int right;
	public int bottom;
	private int activeSheet;
	public int firstTab;
	public int selectedTabs = 1;
	/** the share of the width the tab bar takes, 0 to 1 */
	public double tabRatio = 0.6;
	public boolean hidden;
	public boolean iconic;
	private short tabDisplay = 1;

	public boolean sameCharacters;
	public short autoSize;
	public boolean smartStretchDisabled;
	public boolean overwriteDisabled;
	public boolean alwaysDisabled;
	public boolean noLineBreak;
	public boolean editOption1;
	public boolean editOption2;

	public short scrollColumns;
	public short scrollRows;
	public double scrollScale = 1;
	public short scrollMode;

	/**
	 * Takes the settings of a WINDOW1 record.
	 */
	public void setWindow(short left, short top, int right, int bottom, int activeTab, int firstTab,
			int selectedTabs, double tabRatio, boolean hidden, boolean iconic, short tabDisplay, RecordReader reader)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.activeSheet = activeTab;
		this.firstTab = firstTab;
		this.selectedTabs = selectedTabs;
		this.tabRatio = tabRatio;
		this.hidden = hidden;
		this.iconic = iconic;
		this.tabDisplay = tabDisplay;
	}

	/** 1 when the sheet tabs are shown */
	public short getTabDisplay()
	{
		return tabDisplay;
	}

	public int getActiveSheet()
	{
		return activeSheet;
	}

	public void setActiveSheet(int sheet, RecordReader reader)
	{
		this.activeSheet = sheet;
	}

	/**
	 * Takes the editing options of the product's window record.
	 */
	public void setEditOptions(boolean sameCharacters, short autoSize, boolean smartStretchDisabled,
			boolean overwriteDisabled, boolean alwaysDisabled, boolean noLineBreak, boolean editOption1,
			boolean editOption2, RecordReader reader)
	{
		this.sameCharacters = sameCharacters;
		this.autoSize = autoSize;
		this.smartStretchDisabled = smartStretchDisabled;
		this.overwriteDisabled = overwriteDisabled;
		this.alwaysDisabled = alwaysDisabled;
		this.noLineBreak = noLineBreak;
		this.editOption1 = editOption1;
		this.editOption2 = editOption2;
	}

	/**
	 * Takes the scrolling options of the product's window record.
	 */
	public void setScrollOptions(short scrollColumns, short scrollRows, double scrollScale, short scrollMode,
			RecordReader reader)
	{
		this.scrollColumns = scrollColumns;
		this.scrollRows = scrollRows;
		this.scrollScale = scrollScale;
		this.scrollMode = scrollMode;
	}

	/**
	 * Makes the window's active sheet and selected tabs those of the workbook.
	 */
	public void applyTo(Workbook book)
	{
		SelectionModel selection = book.getSelection();
		int count = book.getSheetCount();
		if (activeSheet >= 0 && activeSheet < count)
			selection.setActiveIndex(activeSheet);
	}
}
