package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;
import com.mirafen.drawing.Bounds;
import com.mirafen.drawing.ClientAnchor;
import com.mirafen.drawing.IndexedViewport;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.drawing.ShapeRef;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

/**
 * A form control on a sheet (a drop-down list, a check box, a comment marker, the drop-down
 * button of an auto filter): a drawing object with an item list state (EditorState) that the
 * control's button (DropDownButton) shows and changes. The button opens a drop-down handler
 * (DropDownHandler) which makes the action (DropDownAction) a press runs.
 */
public class CellEditor extends BaseShape
{
	/** the tool of a control made from a drawing tool */
	public static final short CONTROL_TOOL = 20;

	/**
	 * The item list of a control: the items (read from the base range of the sheet), the
	 * selected item, the visible window of the list and its display mode.
	 */
	public static class EditorState
	{
		private String[] items = new String[0];
		private boolean[] selected = new boolean[0];
		private int current;
		private int offset;
		private int length = 8;
		private int padding;
		private int mode;
		private int kind;
		private int value;
		private boolean active;
		private boolean pinned;
		private int lines = 1;
		private int baseRows;
		private int baseCols;
		private com.mirafen.filter.Selector selector;

		public EditorState()
		{
		}

		/** number of items */
		public int getMaxCount()
		{
			return items.length;
		}

		/** the selected item, 1-based; 0 for none */
		public int getCurrentCount()
		{
			return current;
		}

		/** number of items the list shows at once */
		public int getLength()
		{
			return length;
		}

		public void setLength(int length)
		{
			this.length = Math.max(1, length);
		}

		/** the first item shown */
		public int getOffset()
		{
			return offset;
		}

		public int getPadding()
		{
			return padding;
		}

		public int getLines()
		{
			return lines;
		}

		public void setLines(int lines)
		{
			this.lines = Math.max(1, lines);
		}

		/**
		 * The text of an item (1-based); with trim, leading and trailing blanks are dropped.
		 */
		public StringSink getBaseText(int index, boolean trim)
		{
			if (index < 1 || index > items.length || items[index - 1] == null)
				return new StringSink("");
			return new StringSink(trim ? items[index - 1].trim() : items[index - 1]);
		}

		/**
		 * The text of an item to draw.
		 */
		public StringSink getRangeFor(int index, boolean trim)
		{
			return getBaseText(index, trim);
		}

		/** rows and columns of the base range the items come from */
		public int getBaseRowTotal()
		{
			return baseRows;
		}

		public int getBaseColumnTotal()
		{
			return baseCols;
		}

		/**
		 * Takes the items over.
		 */
		public void setItems(String[] items, int rows, int cols)
		{
			this.items = items != null ? items.clone() : new String[0];
			this.selected = new boolean[this.items.length];
			this.baseRows = rows;
			this.baseCols = cols;
			refreshBase();
		}

		/**
		 * Brings the selection and the window in line with the items.
		 */
		public void refreshBase()
		{
			if (current > items.length)
				current = 0;
			if (offset > Math.max(0, items.length - length))
				offset = Math.max(0, items.length - length);
		}

		/**
		 * Selects (or deselects) an item, 1-based; a single selection list keeps one.
		 */
		public void setSelection(int index, boolean select)
		{
			if (index < 1 || index > items.length)
			{
				current = 0;
				return;
			}
			if (mode == 0)
				java.util.Arrays.fill(selected, false);
			selected[index - 1] = select;
			current = select ? index : (current == index ? 0 : current);
			value = current;
		}

		public boolean isSelected(int index)
		{
			return index >= 1 && index <= selected.length && selected[index - 1];
		}

		/**
		 * Sets the value (the selected item) the control writes to its cell.
		 */
		public void setValue(int value, boolean notify)
		{
			this.value = value;
			setSelection(value, true);
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Scrolls the list so that the given item is the first shown.
		 */
		public void setDisplayValue(int first, boolean clamp)
		{
			offset = clamp ? Math.max(0, Math.min(first, Math.max(0, items.length - length))) : first;
		}

		/** 0 single selection, 1 multiple, 2 extended */
		public void setMode(int mode)
		{
			this.mode = mode;
		}

		public int getMode()
		{
			return mode;
		}

		public void setKind(int kind)
		{
			this.kind = kind;
		}

		public int getKind()
		{
			return kind;
		}

		public void setActive(boolean active)
		{
			this.active = active;
		}

		public boolean isActive()
		{
			return active;
		}

		public void setPinned(boolean pinned)
		{
			this.pinned = pinned;
		}

		public boolean isPinned()
		{
			return pinned;
		}

		public void setSelector(com.mirafen.filter.Selector selector)
		{
			this.selector = selector;
		}

		public com.mirafen.filter.Selector getSelector()
		{
			return selector;
		}
	}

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
	 * The button of a control as a view shows it: it paints itself, tells whether a point lies
	 * on it and opens its drop-down handler when pressed.
	 */
	public static class DropDownButton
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
			this.factory = view;
			this.view = view;
			if (view != null && view.shape instanceof CellEditor)
				this.target = (CellEditor) view.shape;
		}

		public Rect getBounds()
		{
			return bounds;
		}

		public void setBounds(int left, int top, int right, int bottom)
		{
			bounds.set(left, top, right, bottom);
		}

		/** the item list of the control */
		public EditorState getState()
		{
			return target != null ? target.getCellState() : null;
		}

		/**
		 * True when the point (in the button's coordinates) lies on the button.
		 */
		public boolean isInside(int x, int y)
		{
			return x >= 0 && y >= 0 && x < bounds.width() && y < bounds.height();
		}

		/**
		 * Paints the button: a raised frame with an arrow.
		 */
		public void paint(SizeProvider sp, int x, int y, int width, int height)
		{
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
			return Math.min(bounds.width(), bounds.height());
		}

		/**
		 * The offset of the button from the edge of its cell on a drawing layer, -1 for none.
		 */
		protected int getOffsetFor(int layer)
		{
			return 0;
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
	 * Opens the drop-down of a button: makes the action for a press.
	 */
	public static class DropDownHandler
	{
		protected final DropDownButton button;

		public DropDownHandler(DropDownButton button)
		{
			this.button = button;
		}

		public DropDownButton getButton()
		{
			return button;
		}

		/** the action a press of the button runs */
		public DropDownAction createAction()
		{
			return new DropDownAction(this);
		}
	}

	/**
	 * What a press of a control's button does; by default it toggles the drop-down.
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
				button.activate();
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

	private final EditorState state = new EditorState();
	private SizedState size;
	private boolean fixed;
	private boolean removed;
	private boolean editing;

	public CellEditor(Sheet2 sheet, Bounds bounds)
	{
		super(sheet, bounds, CONTROL_TOOL);
		this.sheet = sheet;
	}

	/**
	 * A control anchored to cells (an auto filter button).
	 */
	public CellEditor(Sheet2 sheet, SizedState size)
	{
		super(sheet, (ShapeContainer) null, (Bounds) null, CONTROL_TOOL, false);
		this.sheet = sheet;
		this.size = size;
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

	protected CellEditor(CellEditor source, CopyInfo info)
	{
		super(source, info);
		this.sheet = region;
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info)
	{
		super.copyState(value, info);
		CellEditor other = (CellEditor) value;
		options = other.options;
		fixed = other.fixed;
		size = other.size;
		state.setMode(other.state.getMode());
		state.setKind(other.state.getKind());
	}

	/** the item list of the control (getState() is the drawing object's state) */
	public EditorState getCellState()
	{
		return state;
	}

	/** the state the control's view lays its items out from */
	public EditorState getGridSource()
	{
		return state;
	}

	/** the cells the control is anchored to, or null */
	public SizedState getSize()
	{
		return size;
	}

	/**
	 * Number of items the control selects.
	 */
	public int getColumnCount() throws CellException
	{
		int n = 0;
		for (int i = 1; i <= state.getMaxCount(); i++)
			if (state.isSelected(i))
				n++;
		return n;
	}

	/** a fixed control is not moved or sized by the user */
	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	/** true while the control's value is being edited */
	public boolean getEditing()
	{
		return editing;
	}

	public void setEditing(boolean editing)
	{
		this.editing = editing;
	}

	/**
	 * The edit of the control's value is over.
	 */
	void commitValue()
	{
		editing = false;
	}
}
