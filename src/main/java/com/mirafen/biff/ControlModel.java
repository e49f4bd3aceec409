package com.mirafen.biff;

/**
 * The settings of a form control read from a workbook file: its value and range (spinners and
 * scroll bars), the linked cell and the list range, the check state, the list entries and their
 * selection, and the ActiveX class and storage of an embedded control.
 */
public class ControlModel
{
	private final ControlShape shape;

	public short value;
	public short min;
	public short max = 100;
	public short increment = 1;
	public short page = 10;
	public short horizontal;
	public short scrollWidth;

	/** set while the reader fills in the list, so no change is reported */
	public boolean loading;

	private FormulaSource cellLink;
	private FormulaSource listRange;
	private byte checkState;
	private boolean threeD = true;
	private int itemCount;
	private int selectedIndex;
	private int selectionType;
	private boolean[] selections = new boolean[0];
	private int streamId;
	private String progId;

	public ControlModel(ControlShape shape)
	{
		this.shape = shape;
	}

	/** the cell the control's value is linked to */
	public void setCellLink(FormulaSource link, boolean notify)
	{
		this.cellLink = link;
	}

	/** the range that gives a list its entries */
	public void setListRange(FormulaSource range, boolean notify)
	{
		this.listRange = range;
	}

	/** 0 unchecked, 1 checked, 2 mixed */
	public void setCheckState(byte state)
	{
		this.checkState = state;
	}

	public void setThreeD(boolean threeD)
	{
		this.threeD = threeD;
	}

	public void setItemCount(short count)
	{
		this.itemCount = Math.max(0, count);
		if (selections.length != itemCount)
		{
			boolean[] grown = new boolean[itemCount];
			System.arraycopy(selections, 0, grown, 0, Math.min(selections.length, itemCount));
			selections = grown;
		}
	}

	/** the entry selected (1-based; 0 for none) */
	public void setSelectedIndex(short index, boolean notify)
	{
		this.selectedIndex = index;
	}

	/** the selection kind and the selected state of each entry */
	public void setSelections(int type, boolean[] selected)
	{
		this.selectionType = type;
		this.selections = selected != null ? selected.clone() : new boolean[0];
	}

	public boolean isSelected(int index)
	{
		return index >= 0 && index < selections.length && selections[index];
	}

	/** the storage stream of an embedded (ActiveX) control */
	public void setStreamId(int id)
	{
		this.streamId = id;
	}

	/** the class of an embedded (ActiveX) control */
	public void setProgId(String progId)
	{
		this.progId = progId;
	}
}
