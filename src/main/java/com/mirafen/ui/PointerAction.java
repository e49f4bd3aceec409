package com.mirafen.ui;

import com.mirafen.grid.DragHandler;
import com.mirafen.grid.GridController;
import com.mirafen.grid.GridObject;
import com.mirafen.grid.MouseMode;
import com.mirafen.grid.PrintSource;
import com.mirafen.grid.SelectionModel;

/**
 * A pointer tool of a view: it tells whether the pointer is over what it works on, and takes the
 * press, the drag and the release (or the double click) that start there. The controller of the
 * view (grid.GridController) picks the tool with isHit, then drives it with press, dragTo and
 * releaseAt (doubleClick, cancelAction).
 *
 * Tools override the steps under the names they use; each name calls the next one by default, so
 * every name takes part:
 * <ul>
 * <li>hover / hit test: mouseMoved -&gt; hitTest (default: hit)</li>
 * <li>press: mousePressed -&gt; start -&gt; mouseDown -&gt; execute</li>
 * <li>drag: startDrag once when the pointer first moves, then mouseDragged -&gt; drag -&gt; track
 * -&gt; mouseDrag</li>
 * <li>release: mouseReleased -&gt; release -&gt; finish -&gt; mouseUp -&gt; (on a click) apply -&gt;
 * act -&gt; perform</li>
 * <li>double click: mouseDoubleClicked -&gt; onDoubleClick (default: not taken)</li>
 * <li>cancel: cancel</li>
 * </ul>
 * A tool that sets dragKind before the press reaches the base makes a handle of the dragged thing
 * with createHandle, which the component's drag and drop can carry.
 *
 * A tool is also the mouse mode of the component while it has the pointer: its cursor is the one
 * set with setCursor.
 */
public class PointerAction extends GridObject implements MouseMode, DragHandler
{
	/** state: no button down */
	public static final int IDLE = 0;

	/** state: the press was taken */
	public static final int PRESSED = 2;

	/** state: the pointer moved with the button down */
	public static final int DRAGGING = 3;

	/** the controller the tool works for (the same object under the names the tools use) */
	public GridController owner;

	public GridController grid;

	public GridController handler;

	/** what a press on the selection drags, null for nothing */
	public Handle.Kind dragKind;

	/** the kind of handle the tool makes */
	public Handle.Kind handleKind;

	/** while dragging a selection, whether the row and column follow the pointer */
	public boolean trackRow = true;

	public boolean trackColumn = true;

	/** keeps a moved range on its column (constrainX) or row (constrainY) */
	public boolean constrainX;

	public boolean constrainY;

	/** how a point is mapped to a cell: the options and the mode of SheetPainter.cellAt */
	public boolean hitOptions;

	public boolean hitMode;

	private final ViewHost host;

	private short toolId;

	private short cursorId;

	private final boolean tracksMotion;

	private boolean cancelled;

	private int state = IDLE;

	private int pressX;

	private int pressY;

	private long pressTime;

	private int clickCount;

	private Handle dragSource;

	public PointerAction(ViewHost owner, short toolId, boolean tracksMotion)
	{
		this.host = owner;
		this.toolId = toolId;
		this.cursorId = toolId;
		this.tracksMotion = tracksMotion;
		if (owner instanceof GridController)
			bind((GridController) owner);
	}

	public PointerAction(ViewHost owner, short toolId, boolean tracksMotion, Handle.Kind kind)
	{
		this(owner, toolId, tracksMotion);
		this.handleKind = kind;
	}

	/**
	 * Makes the tool work for the given controller (for a tool whose owner is not one).
	 */
	protected void bind(GridController controller)
	{
		owner = grid = handler = controller;
		if (controller != null && controller.getHost() != null)
			setSource(controller.getHost().getSource());
	}

	/** what the tool was made for */
	public ViewHost getHost()
	{
		return host;
	}

	// ------------------------------------------------------------------ the driver the controller calls

	/**
	 * True when the pointer is over what the tool works on.
	 */
	public boolean isHit()
	{
		return owner != null && mouseMoved();
	}

	/**
	 * The button went down over the tool; true when the tool takes the press and wants the drag
	 * and the release.
	 */
	public boolean press()
	{
		cancelled = false;
		pressX = getX();
		pressY = getY();
		long now = System.currentTimeMillis();
		clickCount = now - pressTime < 400 ? clickCount + 1 : 1;
		pressTime = now;
		if (!isEnabled())
			return false;
		state = PRESSED;
		boolean taken = mousePressed();
		if (!taken)
			state = IDLE;
		return taken;
	}

	/**
	 * The pointer moved with the button down.
	 */
	public boolean dragTo()
	{
		if (state == PRESSED || state == DRAGGING)
		{
			if (cancelled)
				return true;
			if (state == PRESSED && (getX() != pressX || getY() != pressY))
			{
				state = DRAGGING;
				if (!startDrag())
					return true;
			}
			return mouseDragged();
		}
		return false;
	}

	/**
	 * The button went up; the tool ends what the press started.
	 */
	public boolean releaseAt()
	{
		try
		{
			if (cancelled)
				return true;
			return mouseReleased();
		}
		finally
		{
			state = IDLE;
			dragSource = null;
			dragKind = null;
		}
	}

	/**
	 * A double click on the tool; true when the tool took it.
	 */
	public boolean doubleClick()
	{
		clickCount = 2;
		return mouseDoubleClicked();
	}

	/**
	 * Ends the drag without applying it.
	 */
	public void cancelAction()
	{
		cancel();
		cancelled = true;
		state = IDLE;
		dragSource = null;
	}

	// ------------------------------------------------------------------ steps (override under any of the names)

	public boolean mouseMoved()
	{
		return hitTest();
	}

	public boolean hitTest()
	{
		return true;
	}

	public boolean mousePressed()
	{
		if (dragKind != null)
		{
			Handle.Mode mode = Handle.DEFAULT_EXTREMA;
			dragSource = createHandle(mode);
			if (dragSource != null)
				dragSource.setKind(dragKind);
		}
		return start();
	}

	public boolean start()
	{
		return mouseDown();
	}

	/** the pointer first moved with the button down */
	public boolean startDrag()
	{
		return true;
	}

	public boolean mouseDown()
	{
		return execute();
	}

	public boolean execute()
	{
		return true;
	}

	public boolean mouseDragged()
	{
		return drag();
	}

	public boolean drag()
	{
		return track();
	}

	public boolean track()
	{
		return mouseDrag();
	}

	public boolean mouseDrag()
	{
		return true;
	}

	public boolean mouseReleased()
	{
		return release();
	}

	public boolean release()
	{
		return finish();
	}

	public boolean finish()
	{
		return mouseUp();
	}

	public boolean mouseUp()
	{
		return state != DRAGGING ? apply() : true;
	}

	public boolean apply()
	{
		return act();
	}

	public boolean act()
	{
		return perform();
	}

	public boolean perform()
	{
		return true;
	}

	public boolean mouseDoubleClicked()
	{
		return onDoubleClick();
	}

	public boolean onDoubleClick()
	{
		return false;
	}

	public boolean cancel()
	{
		cancelled = true;
		return true;
	}

	/**
	 * The handle of what a drag from this tool carries; null when the tool drags nothing.
	 */
	protected Handle createHandle(Handle.Mode mode)
	{
		return null;
	}

	/** true while the tool is available; a tool that is not enabled refuses presses */
	public boolean isEnabled()
	{
		return true;
	}

	/** true when what the tool does is recorded for undo */
	public boolean isUndoable()
	{
		return false;
	}

	/** the text of the undo step of the tool, null for none */
	public String getLabel()
	{
		return null;
	}

	/** true when the tool moves something (see GridController.isMoving) */
	public boolean isMoveAction()
	{
		return false;
	}

	/** true when the tool resizes something */
	public boolean isResizeAction()
	{
		return false;
	}

	/** true when the tool follows the pointer while no button is down */
	public boolean tracksHover()
	{
		return false;
	}

	// ------------------------------------------------------------------ what the steps ask

	public PrintSource getPrintSource()
	{
		return owner != null ? owner.getHost() : null;
	}

	/** the mouse position in the component's coordinates */
	public int getX()
	{
		return owner != null ? owner.getMouseX() : 0;
	}

	public int getY()
	{
		return owner != null ? owner.getMouseY() : 0;
	}

	public int currentX()
	{
		return getX();
	}

	public int currentY()
	{
		return getY();
	}

	public int getMouseX()
	{
		return getX();
	}

	public int getMouseY()
	{
		return getY();
	}

	public int getClickCount()
	{
		return clickCount;
	}

	/** the part the tool works on (the controller's active view) */
	public SelectionModel getComponent()
	{
		return owner != null ? owner.getActiveView() : null;
	}

	public SelectionModel getView()
	{
		return getComponent();
	}

	public SelectionModel getSelectionModel()
	{
		return getComponent();
	}

	public boolean isControlDown()
	{
		return owner != null && owner.isControlDown();
	}

	public boolean isShiftDown()
	{
		return owner != null && owner.isShiftDown();
	}

	public boolean isAltDown()
	{
		return owner != null && owner.isAltDown();
	}

	/**
	 * True when the press and the release make a click (the pointer stayed in place).
	 */
	public boolean isClick()
	{
		PrintSource s = getPrintSource();
		if (s != null)
			return s.isClickGesture();
		return Math.abs(getX() - pressX) <= 4 && Math.abs(getY() - pressY) <= 4;
	}

	public boolean isCanceled()
	{
		return cancelled;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	/** IDLE, HOVER, PRESSED or DRAGGING */
	public int getState()
	{
		return state;
	}

	public boolean isArmed()
	{
		return state == PRESSED || state == DRAGGING;
	}

	public boolean isDragging()
	{
		return state == DRAGGING;
	}

	public boolean isActive()
	{
		return owner != null && owner.getActiveTool() == this;
	}

	/** true when the component lets things be dragged out of it */
	public boolean isDragAllowed()
	{
		PrintSource s = getPrintSource();
		return s != null && s.isDragDropEnabled();
	}

	public void setToolId(short toolId)
	{
		this.toolId = toolId;
	}

	public void setCursor(short cursorId)
	{
		if (this.cursorId != cursorId)
		{
			this.cursorId = cursorId;
			PrintSource s = getPrintSource();
			if (s != null && isActive())
				s.refreshCursor();
		}
	}

	public short getCursorType()
	{
		return cursorId;
	}

	// ------------------------------------------------------------------ MouseMode and DragHandler

	public short getCursorId()
	{
		return cursorId;
	}

	public boolean acceptsDoubleClick()
	{
		return true;
	}

	public boolean consumesDoubleClick()
	{
		return true;
	}

	public boolean consumesPress()
	{
		return true;
	}

	public boolean consumesRelease()
	{
		return true;
	}

	public boolean tracksMotion()
	{
		return tracksMotion || tracksHover();
	}

	public boolean updatesOnMove()
	{
		return true;
	}

	public boolean consumesMove()
	{
		return state == PRESSED || state == DRAGGING;
	}

	public DragHandler getDragHandler()
	{
		return dragSource != null ? this : null;
	}

	public Handle getDragSource()
	{
		return dragSource;
	}
}
