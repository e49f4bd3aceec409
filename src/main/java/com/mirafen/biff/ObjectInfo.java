package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.textlayout.SpatialIndex;

/**
 * What a sheet keeps about one of its drawing objects: its object id and kind (as an OBJ record
 * gives them), its protection and printing flags, the control it stands for and the entry that
 * places it in the sheet's index of regions.
 */
public class ObjectInfo
{
	/** the kind of the index entries of drawing objects */
	public static final SpatialIndex.Entry.Anchor KIND = new SpatialIndex.Entry.Anchor();

	/** the object kind of the OBJ record (1 line, 2 rectangle, 5 chart, 8 picture, ...) */
	public short type;
	public int id;
	public boolean locked = true;
	public boolean readOnly;
	public boolean defaultSize;
	public boolean autoFill;
	public boolean autoLine;

	/** the control the object is, when it is one */
	public ControlShape container;

	private FormattedCell shape;
	private boolean printable = true;
	private byte[] macroHeader;
	private FormulaSource macro;
	private Entry entry;

	public ObjectInfo()
	{
	}

	public ObjectInfo(FormattedCell shape)
	{
		setShape(shape);
	}

	public FormattedCell getShape()
	{
		return shape;
	}

	public void setShape(FormattedCell shape)
	{
		this.shape = shape;
		this.container = shape instanceof ControlShape ? (ControlShape) shape : null;
	}

	public boolean isPrintable()
	{
		return printable;
	}

	public void setPrintable(boolean printable)
	{
		this.printable = printable;
	}

	/**
	 * The macro the object runs: the formula header as read and the formula.
	 */
	public void setMacro(byte[] header, FormulaSource formula)
	{
		this.macroHeader = header;
		this.macro = formula;
	}

	public FormulaSource getMacro()
	{
		return macro;
	}

	/**
	 * The entry of the object in the sheet's index: the cells its anchor covers.
	 */
	public SpatialIndex.Entry entry()
	{
		if (entry == null)
			entry = new Entry();
		return entry;
	}

	/**
	 * Places the object by the cell anchor of its shape.
	 */
	private class Entry implements SpatialIndex.Entry
	{
		private ObjectAnchor anchor()
		{
			Object anchor = shape != null ? shape.getAnchor() : null;
			return anchor instanceof ObjectAnchor ? (ObjectAnchor) anchor : null;
		}

		public SpatialIndex.Entry.Anchor getAnchorType()
		{
			return KIND;
		}

		public int getTop2()
		{
			ObjectAnchor a = anchor();
			return a != null ? a.getTop2() : 0;
		}

		public int getLeft()
		{
			ObjectAnchor a = anchor();
			return a != null ? a.getLeft() : 0;
		}

		public int getBottom()
		{
			ObjectAnchor a = anchor();
			return a != null ? a.getBottom() : 0;
		}

		public int getRight()
		{
			ObjectAnchor a = anchor();
			return a != null ? a.getRight() : 0;
		}

		public void onUpdate(SpatialIndex index)
		{
			// an object in the index moves with its anchor, which the entry reads each time
		}

		public void onRefresh(SpatialIndex index)
		{
			// nothing is cached for the index
		}
	}
}
