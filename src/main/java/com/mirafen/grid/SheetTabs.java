package com.mirafen.grid;

import com.mirafen.ui.PointerAction;
import com.mirafen.widget.ScrollBar;

import java.awt.Adjustable;

/**
 * The frame of a sheet component: the sheet tabs and the scroll bars (AbstractSheetView) around
 * the part that shows the active sheet. The content part is laid out in the client area; the tabs
 * are driven by a pointer tool the frame adds to the controller (a click selects a sheet, Ctrl+click
 * adds it to the selected sheets, a double click renames it, the arrows scroll the tabs and the
 * insert tab adds a sheet).
 */
public class SheetTabs extends AbstractSheetView
{
	private final SelectionModel content;

	private final TabTool tool;

	public SheetTabs(GridController controller, PrintSource source, SelectionModel content)
	{
		super(controller, source);
		this.content = content;
		addChild(content, false);
		tool = new TabTool(controller);
		controller.addTool(tool);
	}

	/** the part the frame lays out in its client area */
	public SelectionModel getContent()
	{
		return content;
	}

	/** the horizontal scroll bar of the main pane */
	public ScrollBar getHorizontalScrollBar()
	{
		return horizontalScrollBars[0];
	}

	/** the vertical scroll bar of the main pane */
	public ScrollBar getVerticalScrollBar()
	{
		return verticalScrollBars[0];
	}

	/** the part across the top of the client area (the formula bar), null for none */
	private SelectionModel bar;

	private int barHeight;

	/**
	 * Puts part (the formula bar) height pixels high across the top of the client area, above the
	 * content; null takes the part there away.
	 */
	public void setBar(SelectionModel part, int height)
	{
		if (bar != null)
			removeChild(bar, false);
		bar = part;
		barHeight = part != null ? height : 0;
		if (part != null)
			addChild(part, false);
		invalidateLayout();
	}

	/**
	 * The scroll bars and tabs are placed first; the bar and below it the content take the client
	 * area that is left.
	 */
	@Override
	public void layoutComponents()
	{
		super.layoutComponents();
		int top = clientBounds.top;
		if (bar != null)
		{
			bar.setBounds(clientBounds.left, top, Math.max(0, clientBounds.width), barHeight);
			top += barHeight;
		}
		content.setBounds(clientBounds.left, top, Math.max(0, clientBounds.width),
			Math.max(0, clientBounds.height - (top - clientBounds.top)));
	}

	/**
	 * The scroll bars of the main pane belong to the content; the others are handed on.
	 */
	@Override
	public void onScroll(Adjustable bar, int value, boolean committed)
	{
		if (bar == horizontalScrollBars[0] || bar == verticalScrollBars[0])
			content.onScroll(bar, value, committed);
		else
			super.onScroll(bar, value, committed);
	}

	@Override
	public void onWheel(int amount, int visibility, int increment)
	{
		content.onWheel(amount, visibility, increment);
	}

	@Override
	public void destroy()
	{
		tool.enabled = false;
		super.destroy();
	}

	/**
	 * While a tab is dragged, the place it would be dropped at is marked above the tabs.
	 */
	@Override
	public void paint(com.mirafen.textlayout.SizeProvider sp, int x, int y, int w, int h)
	{
		super.paint(sp, x, y, w, h);
		if (tool.dropRow >= 0)
			paintInsertMarker(sp, tool.dropRow);
	}

	/** true when the point lies on the arrows or the tabs */
	boolean isTabArea(int x, int y)
	{
		return getMode() != 0 && (arrowStrip.contains(x, y) || cellArea.contains(x, y));
	}

	/**
	 * The pointer tool of the tabs.
	 */
	private final class TabTool extends PointerAction
	{
		boolean enabled = true;

		private int pressedArrow;

		/** the tab pressed, -1 for none; the place a drag of it would drop it at, -1 for none */
		private int dragRow = -1;

		int dropRow = -1;

		TabTool(GridController controller)
		{
			super(controller, (short) 0, false);
		}

		@Override
		public boolean hitTest()
		{
			return enabled && isVisible() && isTabArea(getX(), getY());
		}

		@Override
		public boolean mousePressed()
		{
			int x = getX();
			int y = getY();
			SheetModel model = getModel();
			for (int arrow = 1; arrow <= 2; arrow++)
			{
				if (hitArrow(x, y, arrow))
				{
					pressedArrow = arrow;
					setPressed(arrow, true);
					navigate(arrow == 1 ? STEP_UP : STEP_DOWN);
					invalidateAll();
					return true;
				}
			}
			if (isInEditCell(x, y))
			{
				if (model.isEditable() && !model.isProtected())
					owner.insertSheet();
				return true;
			}
			int row = rowAt(x, y);
			if (row < 0 || row >= model.getCount())
				return false;
			boolean toggle = owner.getHost() != null && owner.getHost().isControlDown();
			if (toggle)
				toggleRow(row);
			else if (row != model.getActiveIndex())
				model.setActiveIndex(row);
			setFocusRow(row);
			dragRow = model.isEditable() ? row : -1;
			invalidateAll();
			return true;
		}

		/** a tab dragged along the tabs shows where it would go */
		@Override
		public boolean mouseDrag()
		{
			if (dragRow >= 0)
			{
				// a sheet dropped beside itself stays where it is
				int drop = isTabArea(getX(), getY()) ? findRow(getX(), getY()) : -1;
				dropRow = drop != dragRow && drop != dragRow + 1 ? drop : -1;
				invalidateAll();
			}
			return true;
		}

		/**
		 * A tab dropped at another place moves the selected sheets there; with Ctrl held they are
		 * copied there.
		 */
		@Override
		public boolean mouseReleased()
		{
			if (pressedArrow != 0)
			{
				setPressed(pressedArrow, false);
				pressedArrow = 0;
			}
			int drop = dropRow;
			boolean copy = owner.getHost() != null && owner.getHost().isControlDown();
			dragRow = dropRow = -1;
			if (drop >= 0)
			{
				if (copy)
					owner.copySheet(drop);
				else
					owner.moveSheet(drop);
				invalidateAll();
			}
			return true;
		}

		@Override
		public boolean mouseDoubleClicked()
		{
			int row = rowAt(getX(), getY());
			SheetModel model = getModel();
			if (row < 0 || row >= model.getCount() || !model.isEditable() || model.isProtected())
				return false;
			owner.renameSheet(row);
			invalidateAll();
			return true;
		}
	}
}
