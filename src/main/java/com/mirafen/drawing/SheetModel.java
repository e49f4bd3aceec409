package com.mirafen.drawing;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.EditException;

import java.util.ArrayList;

/**
 * What a drawing view (SheetView) shows: the drawing layer of a sheet, the geometry of each of
 * the four panes of the sheet's window (DrawingView, null for a pane not shown), the selected
 * objects, the zoom and the active pane.
 */
public class SheetModel extends AbstractArray implements DrawingOwner
{
	private Sheet sheet;
	private final DrawingView[] layouts = new DrawingView[4];
	private SelectionSet selection;
	private int activePane = 3;
	private int zoom = 100;
	private boolean directEdit = true;
	private final ArrayList<Runnable> listeners = new ArrayList<Runnable>();

	public SheetModel(Sheet sheet)
	{
		this.sheet = sheet;
	}

	protected SheetModel(SheetModel source, CopyInfo info)
	{
		super(source, info);
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info)
	{
		SheetModel source = (SheetModel) value;
		sheet = (Sheet) CellRefUtil.resolveCopy(source.sheet, info);
		System.arraycopy(source.layouts, 0, layouts, 0, 4);
		activePane = source.activePane;
		zoom = source.zoom;
		directEdit = source.directEdit;
		selection = null;
		super.copyState(value, info);
	}

	public SheetModel copy(CopyInfo info)
	{
		return (SheetModel) clone(info);
	}

	public void copyFrom(SheetModel source, CopyInfo info)
	{
		copy(source, info);
	}

	/** the drawing layer */
	public Sheet getSheet()
	{
		return sheet;
	}

	public Sheet getShapeList()
	{
		return sheet;
	}

	public Sheet getDrawing()
	{
		return sheet;
	}

	public Sheet getInfo()
	{
		return sheet;
	}

	/** the geometry of a pane, null for a pane not shown */
	public DrawingView getLayout(int pane)
	{
		return pane >= 0 && pane < 4 ? layouts[pane] : null;
	}

	public void setLayout(int pane, DrawingView layout)
	{
		layouts[pane] = layout;
	}

	public boolean isPaneVisible(int pane)
	{
		return getLayout(pane) != null;
	}

	/** the pane whose cell area holds the point, -1 for none */
	public int getPaneAt(int x, int y)
	{
		for (int i = 4; i-- > 0;)
		{
			if (layouts[i] != null && layouts[i].containsPoint(x, y))
				return i;
		}
		return -1;
	}

	/** a drag starts in the pane: it becomes the active pane */
	public void resetPane(int pane)
	{
		if (pane >= 0)
			activePane = pane;
	}

	public int getActivePane()
	{
		return activePane;
	}

	public void setActivePane(int pane)
	{
		activePane = pane;
	}

	public int getZoom()
	{
		return zoom;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
	}

	/** true if objects are changed directly by the drags of the view */
	public boolean isDirectEditEnabled()
	{
		return directEdit;
	}

	/** the selected objects (made on first use) */
	public SelectionSet getSelection()
	{
		if (selection == null)
			selection = new SelectionSet(this);
		return selection;
	}

	/** selects only the object */
	public void select(FormattedCell cell, short style) throws EditException
	{
		getSelection().selectOnly(cell, style);
	}

	/** the view of an object that shows a component of its own */
	public ShapeView createView(FormattedCell cell, FormView.OffsetView container)
	{
		return new ShapeView();
	}

	public void addListener(Runnable listener)
	{
		listeners.add(listener);
	}

	public void removeListener(Runnable listener)
	{
		listeners.remove(listener);
	}

	/** the selection changed: the listeners are told */
	public void fireChanged()
	{
		for (Runnable listener : new ArrayList<Runnable>(listeners))
			listener.run();
	}
}
