package com.mirafen.grid;

import com.mirafen.biff.UndoableEdit;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.ui.EditorComponent;
import com.mirafen.ui.PointerAction;
import com.mirafen.ui.TextHost;
import com.mirafen.ui.UndoManager;
import com.mirafen.ui.ViewHost;
import com.mirafen.ui.tabs.TabIcon;

import java.awt.Adjustable;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * The controller of a view part: it gets the input of the component the part is painted on and
 * hands the mouse to pointer tools. On a press it picks the tool under the pointer (pickTool),
 * which then gets the drag and the release; while no button is down the tool under the pointer
 * gives the mouse mode (the cursor). Subclasses add keys and the tools of their view (the sheet
 * view's EditHost).
 *
 * The controller also keeps the view's undo history and takes the adjustments of the view's
 * scroll bars. The sheet tab operations (renameSheet, insertSheet, moveSheet, copySheet) are
 * hooks the tab strip of the view calls; the sheet view's controller gives them.
 */
public class GridController extends InputHandler implements ViewHost
{
	/** the mode while no tool is under the pointer: default cursor, takes nothing */
	private static final MouseMode IDLE = new MouseMode()
	{
		public short getCursorId()
		{
			return 0;
		}

		public boolean acceptsDoubleClick()
		{
			return true;
		}

		public boolean consumesDoubleClick()
		{
			return false;
		}

		public boolean consumesPress()
		{
			return false;
		}

		public boolean consumesRelease()
		{
			return false;
		}

		public boolean tracksMotion()
		{
			return false;
		}

		public boolean updatesOnMove()
		{
			return false;
		}

		public boolean consumesMove()
		{
			return false;
		}

		public DragHandler getDragHandler()
		{
			return null;
		}
	};

	protected final SelectionModel view;

	private PrintSource source;

	/** the tool that took the press and gets the drag and the release */
	private PointerAction capturedTool;

	/** the tool under the pointer while no button is down */
	private PointerAction hoverTool;

	private PointerAction[] tools = new PointerAction[4];

	private int toolCount;

	private final PointerAction[] pick = new PointerAction[1];

	private int mouseX;

	private int mouseY;

	private boolean mouseDown;

	private Object eventSource;

	private DragHandler externalDrag;

	private int updateDepth;

	private final UndoManager undoManager = new UndoManager();

	private String toolTip;

	public GridController(SelectionModel view)
	{
		this.view = view;
	}

	@Override
	protected CellArray createCopy(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}

	// ------------------------------------------------------------------ component

	/**
	 * The component this controller gets the input of (set by PrintSource.attachLayout).
	 */
	public void setSource(PrintSource source)
	{
		this.source = source;
	}

	public PrintSource getHost()
	{
		return source != null ? source : view != null ? view.getPrintSource() : null;
	}

	/** the component, for dialogs, the mouse and hosted editors */
	public PrintSource canvas()
	{
		return getHost();
	}

	/** the part this controller controls */
	public SelectionModel view()
	{
		return view;
	}

	public SelectionModel getSelectionModel()
	{
		return view;
	}

	public SelectionModel getView()
	{
		return view;
	}

	/**
	 * The part the tools work on: the view, or the part a subclass makes active.
	 */
	public SelectionModel getActiveView()
	{
		return view;
	}

	public void dispose()
	{
		capturedTool = null;
		hoverTool = null;
		undoManager.clear();
	}

	// ------------------------------------------------------------------ modifier state

	public boolean isAltDown()
	{
		PrintSource s = getHost();
		return s != null && s.isAltDown();
	}

	public boolean isControlDown()
	{
		PrintSource s = getHost();
		return s != null && s.isControlDown();
	}

	public boolean isShiftDown()
	{
		PrintSource s = getHost();
		return s != null && s.isShiftDown();
	}

	/**
	 * The state of the Scroll Lock key; false where the platform does not tell it.
	 */
	public boolean isScrollLock()
	{
		try
		{
			return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_SCROLL_LOCK);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	public int getMouseX()
	{
		return mouseX;
	}

	public int getMouseY()
	{
		return mouseY;
	}

	public void setMouseDown(boolean mouseDown)
	{
		this.mouseDown = mouseDown;
	}

	public void setEventSource(Object source)
	{
		eventSource = source;
	}

	public Object getEventSource()
	{
		return eventSource;
	}

	// ------------------------------------------------------------------ state asked by the tools

	/** true when a drag copies instead of moving (Ctrl is held) */
	public boolean isCopyModifier()
	{
		return isControlDown();
	}

	/** true while a tool moves something */
	public boolean isMoving()
	{
		return capturedTool != null && capturedTool.isMoveAction();
	}

	/** true while a tool resizes something */
	public boolean isResizing()
	{
		return capturedTool != null && capturedTool.isResizeAction();
	}

	/** true when the content of the view is protected against changes */
	public boolean isProtected()
	{
		return false;
	}

	/** true when the column formats (and so the column widths) are locked */
	public boolean isColumnFormatLocked()
	{
		return false;
	}

	// ------------------------------------------------------------------ undo

	public boolean isUndoEnabled()
	{
		return undoManager.isEnabled();
	}

	public void setUndoEnabled(boolean enabled)
	{
		undoManager.setEnabled(enabled);
	}

	/**
	 * Records an edit that is complete; null is ignored.
	 */
	public void commitEdit(UndoableEdit edit)
	{
		if (edit != null)
			undoManager.addEdit(edit);
	}

	public boolean undo()
	{
		return undoManager.undo();
	}

	public boolean redo()
	{
		return undoManager.redo();
	}

	// ------------------------------------------------------------------ updates and scrolling

	public void beginUpdate()
	{
		updateDepth++;
	}

	public void endUpdate()
	{
		if (updateDepth > 0 && --updateDepth == 0)
		{
			if (view != null)
				view.synchronize();
			PrintSource s = getHost();
			if (s != null)
				s.requestRepaint();
		}
	}

	public boolean isUpdating()
	{
		return updateDepth > 0;
	}

	/**
	 * A scroll bar of the view stopped adjusting at its value.
	 */
	public void commitAdjustment(Adjustable bar)
	{
		if (view != null)
			view.onScroll(bar, bar.getValue(), true);
	}

	/**
	 * A scroll bar of the view moved; type is how (0 unit increment, 1 unit decrement, 2 block
	 * increment, 3 block decrement, 4 track, 5 value changed), the position is the bar's value.
	 * A drag of the thumb (track) is not yet committed.
	 */
	public void dispatchScroll(Adjustable bar, int type)
	{
		if (view != null)
			view.onScroll(bar, bar.getValue(), type != 4);
	}

	/**
	 * Scrolls by amount steps of the wheel; visibility and increment give the pixels of a step.
	 * The sheet view's controller scrolls its panes.
	 */
	public void scrollBy(int amount, int visibility, int increment)
	{
		if (view != null)
			view.onWheel(amount, visibility, increment);
	}

	/**
	 * A command of the component by number; the base repaints the view.
	 */
	public void invokeCommand(int command, int count, int flags)
	{
		if (view != null)
			view.refreshView();
	}

	// ------------------------------------------------------------------ tools

	/**
	 * Adds a tool that pickTool offers the pointer to (after those a subclass checks itself).
	 */
	public void addTool(PointerAction tool)
	{
		if (toolCount == tools.length)
		{
			PointerAction[] grown = new PointerAction[tools.length * 2];
			System.arraycopy(tools, 0, grown, 0, toolCount);
			tools = grown;
		}
		tools[toolCount++] = tool;
	}

	/**
	 * Puts the tool under the pointer into tool[0]; false when there is none. The base offers
	 * the pointer to the tools added with addTool, in their order.
	 */
	protected boolean pickTool(PointerAction[] tool)
	{
		for (int i = 0; i < toolCount; i++)
		{
			if (tools[i].isHit())
			{
				tool[0] = tools[i];
				return true;
			}
		}
		return false;
	}

	/** the tool that has the pointer now, null for none */
	public PointerAction getActiveTool()
	{
		return capturedTool != null ? capturedTool : hoverTool;
	}

	public MouseMode getMouseMode()
	{
		PointerAction tool = getActiveTool();
		return tool != null ? tool : IDLE;
	}

	/** the object the current drag acts on (the captured tool) */
	public Object getCurrentTarget()
	{
		return capturedTool;
	}

	public boolean isCaptureRequired()
	{
		return capturedTool != null;
	}

	public void beginDrag(DragHandler handler)
	{
		externalDrag = handler;
	}

	public void endDrag()
	{
		externalDrag = null;
	}

	public String getToolTipText()
	{
		return toolTip;
	}

	// ------------------------------------------------------------------ input

	@Override
	public boolean keyPressed(EditorComponent component, int keyCode)
	{
		// Escape ends a drag without applying it.
		if (keyCode == KeyEvent.VK_ESCAPE && capturedTool != null)
		{
			capturedTool.cancelAction();
			capturedTool = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean mousePressed(EditorComponent component, int x, int y)
	{
		mouseX = x;
		mouseY = y;
		mouseDown = true;
		if (component instanceof TextHost)
			return false;
		if (capturedTool != null)
			return true;
		pick[0] = null;
		if (pickTool(pick))
		{
			PointerAction tool = pick[0];
			pick[0] = null;
			hoverTool = tool;
			if (tool.press())
				capturedTool = tool;
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseMoved(EditorComponent component, int x, int y)
	{
		mouseX = x;
		mouseY = y;
		if (capturedTool != null)
		{
			if (mouseDown)
				return capturedTool.dragTo();
			// the release was never seen: the drag ends where it is
			PointerAction tool = capturedTool;
			capturedTool = null;
			tool.releaseAt();
			return true;
		}
		if (component instanceof TextHost)
		{
			hoverTool = null;
			return false;
		}
		pick[0] = null;
		hoverTool = pickTool(pick) ? pick[0] : null;
		pick[0] = null;
		return hoverTool != null;
	}

	@Override
	public boolean mouseReleased(EditorComponent component, int x, int y)
	{
		mouseX = x;
		mouseY = y;
		mouseDown = false;
		PrintSource s = getHost();
		if (s != null && s.view != null)
			s.view.finishMouseAction();
		if (capturedTool != null)
		{
			PointerAction tool = capturedTool;
			capturedTool = null;
			return tool.releaseAt();
		}
		return false;
	}

	@Override
	public boolean mouseDoubleClicked(EditorComponent component, int x, int y)
	{
		mouseX = x;
		mouseY = y;
		if (component instanceof TextHost)
			return false;
		pick[0] = null;
		if (pickTool(pick))
		{
			PointerAction tool = pick[0];
			pick[0] = null;
			if (tool.doubleClick())
				return true;
		}
		// a second click no tool takes for a double click acts as a press
		boolean handled = mousePressed(component, x, y);
		mouseDown = false;
		if (capturedTool != null)
		{
			PointerAction tool = capturedTool;
			capturedTool = null;
			tool.releaseAt();
		}
		return handled;
	}

	@Override
	public boolean mouseEntered(EditorComponent component, int x, int y)
	{
		mouseX = x;
		mouseY = y;
		return false;
	}

	@Override
	public boolean mouseExited(EditorComponent component, int x, int y)
	{
		if (capturedTool == null)
			hoverTool = null;
		return false;
	}

	@Override
	public boolean focusGained(EditorComponent component)
	{
		return onFocusGained(component);
	}

	/**
	 * A component of the view got the focus; true when the controller took care of it.
	 */
	public boolean onFocusGained(EditorComponent component)
	{
		return false;
	}

	@Override
	public void textChanged(TextHost host)
	{
		textHostChanged(host);
	}

	/**
	 * The text of an edit field of the view changed.
	 */
	public void textHostChanged(TextHost host)
	{
	}

	// ------------------------------------------------------------------ sheet tabs

	/**
	 * Asks for a new name of the sheet at index and renames it. A controller of a view without
	 * sheets has nothing to rename; the sheet window's controller (EditHost) overrides it.
	 */
	protected void renameSheet(int index)
	{
	}

	/** adds a sheet after the last one (EditHost; a view without sheets adds none) */
	protected void insertSheet()
	{
	}

	/** moves the selected sheets by offset tab positions (EditHost; a view without sheets moves none) */
	protected void moveSheet(int offset)
	{
	}

	/** copies the selected sheets to offset tab positions from them (EditHost; none without sheets) */
	protected void copySheet(int offset)
	{
	}

	/** the text of the insert tab, null when the view has none */
	protected String insertSheetLabel()
	{
		return null;
	}

	/** the icon of the insert tab, null when the view has none */
	protected TabIcon tabIcon()
	{
		return null;
	}
}
