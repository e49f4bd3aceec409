package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;
import com.mirafen.drawing.ClientAnchor;
import com.mirafen.drawing.IndexedViewport;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.grid.GridSource;

/**
 * A drawing object of a sheet that is also a source of data for a chart (an embedded chart
 * object, SheetContext): it hands out its rows and columns as references, a grid to lay out,
 * names for its series, and is told when its data becomes dirty or is recalculated.
 */
public abstract class ShapeObject extends BaseShape
{
	/** the sheet the object lies on */
	public final Sheet2 sheet;
	/** the drawing layer of the sheet */
	public com.mirafen.drawing.Sheet owner;

	protected ShapeObject(Sheet2 sheet, ClientAnchor anchor, short tool)
	{
		super(sheet, anchor, tool);
		this.sheet = sheet;
		this.owner = sheet.getCurrentState();
	}

	protected ShapeObject(Sheet2 sheet, IndexedViewport position, short tool)
	{
		super(sheet, position, tool);
		this.sheet = sheet;
		this.owner = sheet.getCurrentState();
	}

	protected ShapeObject(Sheet2 sheet, ShapeContainer container, short tool)
	{
		super(sheet, container, null, tool, true);
		this.sheet = sheet;
		this.owner = sheet.getCurrentState();
	}

	protected ShapeObject(ShapeObject source, CopyInfo info)
	{
		super(source, info);
		this.sheet = region;
		this.owner = source.owner;
	}

	/** the reference of a row of the data */
	public abstract CellRef getRowRange(int col);

	/** the formula of a column of the data */
	public abstract CellSource getColumnRange(int row);

	public abstract int getRowCount();

	/** the grid the chart lays its data out on */
	public abstract GridSource getGridSource();

	/** the name of the series with the given index when it has none of its own */
	public abstract String getDefaultName(int index);

	/** the data changed: the content is read again */
	public abstract void onDirty();

	/** the workbook was recalculated */
	abstract void onRecalc();

	/** lays the chart out again */
	public abstract void refreshAll();
}
