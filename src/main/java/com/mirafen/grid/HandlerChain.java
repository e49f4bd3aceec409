package com.mirafen.grid;

import com.mirafen.drawing.SheetView;
import com.mirafen.ui.EditorComponent;

import java.util.ArrayList;

/**
 * An input handler of a view that comes before the next handler of the chain: it finds the
 * tracker a mouse press starts (findPressTracker) and follows the drag with it, and keeps the
 * undo records of the changes its trackers make. Keys are its own: what it leaves of a key goes
 * back to the controller that offered it. It is the controller of its view.
 */
public abstract class HandlerChain extends InputHandler
{
	protected final InputHandler next;
	protected final SheetView view;
	private final PointerLocation location = new PointerLocation();

	private EditorComponent component;
	private Tracker tracking;
	private boolean moved;
	private boolean typing;
	private boolean composing;
	private boolean undoEnabled = true;
	private PaintListener paintListener;
	private final ArrayList<UndoableAction> undoList = new ArrayList<UndoableAction>();
	private final ArrayList<UndoableAction> redoList = new ArrayList<UndoableAction>();

	/** the tracker of a release nothing else takes */
	protected final Tracker defaultTracker = new Tracker()
	{
	};

	/** hands a press on to an editor */
	protected final InputHandler.Procedure pressProc = new InputHandler.Procedure()
	{
		public boolean invoke(InputHandler handler)
		{
			return handler.mousePressed(component, location.getX(), location.getY());
		}
	};

	/** hands a release on to an editor */
	protected final InputHandler.Procedure releaseProc = new InputHandler.Procedure()
	{
		public boolean invoke(InputHandler handler)
		{
			return handler.mouseReleased(component, location.getX(), location.getY());
		}
	};

	protected HandlerChain(InputHandler next, SheetView view)
	{
		this.next = next;
		this.view = view;
		if (view != null)
			view.controller = this;
	}

	public SheetView getView()
	{
		return view;
	}

	/** where the pointer is */
	public PointerLocation getLocation()
	{
		return location;
	}

	public boolean isTyping()
	{
		return typing;
	}

	public boolean isComposing()
	{
		return composing;
	}

	/** true while this chain follows a drag (or owns the component) */
	public boolean handles(EditorComponent component)
	{
		return tracking != null && this.component == component;
	}

	@Override
	public boolean mousePressed(EditorComponent component, int x, int y)
	{
		this.component = component;
		location.set(x, y, location.isShiftDown(), location.isControlDown());
		Tracker[] child = new Tracker[1];
		if (findPressTracker(child))
		{
			// an editor of an object that took the press starts no tracker
			if (child[0] != null)
				startTracking(child[0]);
			return true;
		}
		return next != null && next.mousePressed(component, x, y);
	}

	@Override
	public boolean mouseMoved(EditorComponent component, int x, int y)
	{
		location.set(x, y, location.isShiftDown(), location.isControlDown());
		if (tracking != null)
		{
			moved = true;
			tracking.track();
			return true;
		}
		return next != null && next.mouseMoved(component, x, y);
	}

	@Override
	public boolean mouseReleased(EditorComponent component, int x, int y)
	{
		location.set(x, y, location.isShiftDown(), location.isControlDown());
		if (tracking != null)
		{
			Tracker tracker = tracking;
			tracking = null;
			if (moved)
			{
				tracker.track();
				tracker.execute();
			}
			else
				tracker.complete();
			return true;
		}
		Tracker[] child = new Tracker[1];
		if (findReleaseTracker(child))
		{
			if (child[0] != null)
				child[0].execute();
			return true;
		}
		return next != null && next.mouseReleased(component, x, y);
	}

	/** finds the tracker a press at the location starts; false if none takes it */
	protected boolean findPressTracker(Tracker[] child)
	{
		return false;
	}

	/** finds the tracker a release at the location ends; false if none takes it */
	protected boolean findReleaseTracker(Tracker[] child)
	{
		return false;
	}

	/** starts following a drag with the tracker */
	public void startTracking(Tracker tracker)
	{
		tracking = tracker;
		moved = false;
		tracker.onStart();
	}

	public Tracker getTracker()
	{
		return tracking;
	}

	/** hands a pointer event to the editor of a drawing object */
	protected boolean dispatchToEditor(InputHandler.Procedure procedure, InputHandler editor, Tracker[] child)
	{
		return editor != null && procedure.invoke(editor);
	}

	// undo

	public boolean isUndoEnabled()
	{
		return undoEnabled;
	}

	public boolean canUndo()
	{
		return undoEnabled;
	}

	public void setUndoEnabled(boolean enabled)
	{
		undoEnabled = enabled;
	}

	/** keeps the record of a change (null when undo is off) */
	public void addUndo(UndoableAction action)
	{
		if (action != null && undoEnabled)
		{
			undoList.add(action);
			redoList.clear();
		}
	}

	public void recordUndo(UndoableAction action)
	{
		addUndo(action);
	}

	/** takes the last change back */
	public boolean undo() throws com.mirafen.CellException
	{
		if (undoList.isEmpty())
			return false;
		UndoableAction action = undoList.remove(undoList.size() - 1);
		action.undo(view);
		redoList.add(action);
		return true;
	}

	/** does the last change taken back again */
	public boolean redo() throws com.mirafen.CellException
	{
		if (redoList.isEmpty())
			return false;
		UndoableAction action = redoList.remove(redoList.size() - 1);
		action.execute(view);
		undoList.add(action);
		return true;
	}

	public PaintListener getPaintListener()
	{
		return paintListener;
	}

	/** the first handler of the chain that follows the selection of charts, null when none */
	public com.mirafen.chart.SelectionListener getSelectionListener()
	{
		if (this instanceof com.mirafen.chart.SelectionListener)
			return (com.mirafen.chart.SelectionListener) this;
		if (next instanceof HandlerChain)
			return ((HandlerChain) next).getSelectionListener();
		return next instanceof com.mirafen.chart.SelectionListener ? (com.mirafen.chart.SelectionListener) next : null;
	}
}
