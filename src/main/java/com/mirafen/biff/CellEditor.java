package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;
import com.mirafen.drawing.Bounds;
import com.mirafen.drawing.ClientAnchor;
import com.mirafen.drawing.IndexedViewport;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.ShapeRef;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

/**
 * A form control on a sheet (a drop-down list, a check box, a comment marker, the drop-down
 * button of an auto filter): a drawing object with an item list state (SelectionState) that the
 * control's button (DropDownButton) shows and changes. The button opens a drop-down handler
 * (DropDownHandler) which makes the action (DropDownAction) a press runs.
 */
public class CellEditor extends BaseShape
{
	/** the tool of a control made from a drawing tool */
	public static final short CONTROL_TOOL = 20;

	/**
	 * The place a press landed on.
	 */
	public static class Hit
	{
		public final int x;
		public final int y;

		public Hit(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * The button of a control as a view shows it: the part of the sheet window the control's
	 * view makes (its UI helper); it paints itself, tells whether a point lies on it and opens
	 * its drop-down handler when pressed.
	 */
	public static class DropDownButton extends com.mirafen.grid.ViewPart
	{
		/** the view (factory) that made the button */
		public ShapeView factory;
		public ShapeView view;
		/** the grid controller the button lies in */
		public EditHost grid;
		/** the control the button belongs to */
		public CellEditor target;
		/** told when the drop-down closes */
		public Callback callback;
		/** the font the items are drawn with */
		public com.mirafen.textlayout.CellFormat itemFormat;
		public boolean active;

		private final Rect bounds = new Rect();
		private final com.mirafen.textlayout.ClipRect scratch = new com.mirafen.textlayout.ClipRect();
		private int pixelScale = 100;

		/**
		 * Told when the drop-down of a button closes.
		 */
		public interface Callback
		{
			void finished();
		}

		public DropDownButton(ShapeView view)
		{
			super(view != null && view.shape instanceof CellEditor ? ((CellEditor) view.shape).getCellState() : null,
					view != null ? view.source : null);
			this.factory = view;
			this.view = view;
			if (view != null && view.shape instanceof CellEditor)
				this.target = (CellEditor) view.shape;
		}

		/**
		 * The button lies at the right edge of its control's view, getOffsetFor(0) pixels in from
		 * it, as wide as the view is high (a filter's button beside its heading's text); a part
		 * that answers -1 there covers the whole rectangle of the view.
		 */
		@Override
		public void getBounds(com.mirafen.textlayout.ClipRect r)
		{
			if (view != null)
			{
				Rect b = view.getBounds();
				int offset = getOffsetFor(0);
				int width = offset < 0 ? b.getWidth() : Math.min(b.getWidth(), b.getHeight());
				r.set(offset < 0 ? b.left : b.left + b.getWidth() - offset - width, b.top, width, b.getHeight());
			}
			else
				super.getBounds(r);
		}

		/** the rectangle the button is shown in */
		public Rect getBounds()
		{
			getBounds(scratch);
			bounds.set(scratch.left, scratch.top, scratch.left + scratch.width, scratch.top + scratch.height);
			return bounds;
		}

		/** the item list of the control */
		public SelectionState getState()
		{
			return target != null ? target.getCellState() : null;
		}

		/**
		 * Paints the button: a raised frame with an arrow. A part that covers its control's view
		 * (a drop-down made on a sheet) shows the picked item left of the button.
		 */
		public void paint(SizeProvider sp, int x, int y, int width, int height)
		{
			if (getOffsetFor(0) < 0)
			{
				int size = Math.min(width, height);
				sp.setForeground(8);
				sp.applyFormat(itemFormat != null ? itemFormat : new com.mirafen.textlayout.CellFormat(getPrintSource()),
						getPixelScale(), 100);
				sp.drawText(getState().getRangeFor(getState().getCurrentCount(), true),
						new com.mirafen.textlayout.ClipRect(x + 3, y, width - size - 3, height),
						SizeProvider.SINGLE_LINE | SizeProvider.VALIGN_CENTER);
				x += width - size;
				width = size;
			}
			sp.fillRect(x, y, width, height, 22);
			sp.fillRect(x, y, width, 1, 67);
			sp.fillRect(x, y, 1, height, 67);
			sp.fillRect(x, y + height - 1, width, 1, 72);
			sp.fillRect(x + width - 1, y, 1, height, 72);
			int size = Math.max(1, getButtonSize() / 3);
			int cx = x + width / 2;
			int cy = y + (height - size) / 2;
			for (int i = 0; i < size; i++)
				sp.fillRect(cx - size + i + 1, cy + i, 2 * (size - i) - 1, 1, 8);
		}

		/** the size of the arrow of the button in pixels */
		protected int getButtonSize()
		{
			Rect r = getBounds();
			return Math.min(r.width(), r.height());
		}

		/**
		 * The offset of the button from the edge of its cell on a drawing layer, -1 for none (a
		 * control anchored to no cell, such as a drop-down made on a sheet).
		 */
		protected int getOffsetFor(int layer)
		{
			return target != null && target.getSize() == null ? -1 : 0;
		}

		/** the scale of the sheet the button is shown at, in percent */
		public int getPixelScale()
		{
			return pixelScale;
		}

		public void setPixelScale(int percent)
		{
			this.pixelScale = percent > 0 ? percent : 100;
		}

		/** the button was pressed: the drop-down opens */
		public void activate()
		{
			active = true;
		}

		/** a click that opens no drop-down */
		public void click()
		{
			active = false;
			commitPending();
		}

		/**
		 * Writes the value the control holds to its cell and closes the drop-down.
		 */
		public void commitPending()
		{
			if (target != null)
				target.commitValue();
			active = false;
		}

		/**
		 * Ends the action that started on the given button.
		 */
		public void finishAction(Object source)
		{
			active = false;
			if (callback != null)
				callback.finished();
		}

		public void finish(Object source)
		{
			finishAction(source);
		}
	}

	/**
	 * What a press of a control's button does; by default it opens the drop-down
	 * (DropDownHandler.press), or, while it is open, takes the pick.
	 */
	public static class DropDownAction
	{
		protected final DropDownHandler handler;

		public DropDownAction(DropDownHandler handler)
		{
			this.handler = handler;
		}

		/** the button the action belongs to */
		public DropDownButton getSource()
		{
			return handler.getButton();
		}

		public DropDownButton getTarget()
		{
			return handler.getButton();
		}

		public boolean onPress()
		{
			DropDownButton button = getSource();
			if (button.active)
				button.click();
			else
				handler.press(handler.pressX, handler.pressY);
			return true;
		}

		public boolean onRelease()
		{
			return false;
		}

		public boolean canDrag()
		{
			return false;
		}

		public boolean canDrop()
		{
			return false;
		}
	}

	/** the sheet the control lies on */
	public final Sheet2 sheet;
	/** option bits of the control (drop-down lines, 3D look, ...) */
	public int options;

	private final SelectionState state = new SelectionState(this);
	/** repainting is held back while set (the item list writes the linked cells) */
	public boolean redrawFlag;
	private SizedState size;
	private boolean fixed;
	private boolean editing;

	public CellEditor(Sheet2 sheet, Bounds bounds)
	{
		super(sheet, bounds, CONTROL_TOOL);
		this.sheet = sheet;
	}

	/**
	 * A control anchored to cells (an auto filter button): only its button shows, so the object
	 * has no fill and no line over the cell (a chart's object keeps them: its chart area).
	 */
	public CellEditor(Sheet2 sheet, SizedState size)
	{
		super(sheet, sheet.getCurrentState(), anchorOf(size), CONTROL_TOOL);
		this.sheet = sheet;
		this.size = size;
		setFlag((short) 443, false);
		setFlag((short) 508, false);
	}

	/** an anchor over the cells of size (the last row and column exclusive) */
	private static ClientAnchor anchorOf(SizedState size)
	{
		ClientAnchor anchor = new ClientAnchor();
		anchor.setTopRow(size.getTopRow());
		anchor.setLeftColumn(size.getLeftColumn());
		anchor.setBottomRow(size.getBottomRow());
		anchor.setRightColumn(size.getRightColumn());
		anchor.absolute = size.absolute;
		return anchor;
	}

	public CellEditor(Sheet2 sheet, IndexedViewport position)
	{
		super(sheet, position, CONTROL_TOOL);
		this.sheet = sheet;
	}

	public CellEditor(Sheet2 sheet, ShapeAnchor anchor, ClientAnchor pane, short tool, boolean formula)
	{
		super(sheet, pane, tool);
		this.sheet = sheet;
		this.editing = formula;
	}

	public CellEditor(Sheet2 sheet, com.mirafen.drawing.Sheet drawing, ShapeRef ref, short tool, boolean formula)
	{
		super(sheet, drawing, (Bounds) null, tool);
		this.sheet = sheet;
		this.editing = formula;
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info)
	{
		super.copyState(value, info);
		CellEditor other = (CellEditor) value;
		options = other.options;
		fixed = other.fixed;
		size = other.size;
		state.copy(other.state, info);
	}

	/** the item list of the control (getState() is the drawing object's state) */
	public SelectionState getCellState()
	{
		return state;
	}

	/** the state the control's view lays its items out from */
	public SelectionState getGridSource()
	{
		return state;
	}

	/**
	 * The cells the control lists, as a reference is typed ("A1:A3"); their values are read when
	 * the list opens. A text that is no reference is refused with the engine's reference error,
	 * and the control keeps its items.
	 */
	public void setRangeFormula(String formula) throws CellException
	{
		state.setPrimarySelection(parseReference(formula), true);
	}

	/**
	 * The cell a pick writes the number of the picked item into (1 for the first), as a check box
	 * writes its cell.
	 */
	public void setLinkFormula(String formula) throws CellException
	{
		state.setSelection(parseReference(formula), false);
	}

	/** a reference as typed, compiled by the workbook's engine (which refuses a bad one) */
	private CellRef parseReference(String formula) throws CellException
	{
		Workbook book = sheet.getWorkbook();
		return (CellRef) book.getRecalcEngine().parseFormula(formula, book, sheet, 0, 0, 12288, null,
				book.getFormatOptions());
	}

	/** the cells the control is anchored to, or null */
	public SizedState getSize()
	{
		return size;
	}

	/**
	 * The value the control holds: its selected item (1-based, 0 for none).
	 */
	public int getColumnCount() throws CellException
	{
		return state.getCurrentCount();
	}

	/** the sheet the control lies on */
	public Sheet2 getSheet()
	{
		return sheet;
	}

	/** a fixed control is not moved or sized by the user */
	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}

	/** true while the control's value is being edited */
	public boolean getEditing()
	{
		return editing;
	}

	/**
	 * The edit of the control's value is over.
	 */
	void commitValue()
	{
		editing = false;
	}
}
