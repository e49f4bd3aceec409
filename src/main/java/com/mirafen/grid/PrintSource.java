package com.mirafen.grid;

import com.mirafen.collation.CollationContext;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.ImageBits;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ImageHandle;
import com.mirafen.textlayout.RichText;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextLayoutBase;
import com.mirafen.textlayout.TextMetrics;
import com.mirafen.ui.EditorComponent;

import java.awt.Dimension;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

/**
 * The engine of a sheet component, the part of the component that painting, printing and
 * editing call. It holds the root view part that is painted (view) and the controller that gets
 * the input (controller), and the collation source whose lock guards both. The concrete
 * component (cursors.SheetComponent on an AWT container) gives the platform side: graphics,
 * focus, cursors, the mouse and modifier state, hosted AWT components and dialogs.
 *
 * A component is put together with attachLayout(view, controller) once its source is set; from
 * then on the component hands paint calls to view.paint/paintOverlay and every input event to the
 * controller, both under the source's lock.
 */
public abstract class PrintSource
{
	/** the controller that gets the component's input */
	public GridController controller;

	/** the root part the component paints */
	public SelectionModel view;

	/** set once the component is disposed; nothing is painted or dispatched after that */
	protected boolean disposed;

	/** the size of the component the view was last laid out for */
	protected int width;

	protected int height;

	/** false hides the scroll bars, tabs and split boxes of the view */
	public boolean controlsVisible = true;

	private CollationSource source;

	private String statusText;

	private boolean dragFeedback = true;

	protected PrintSource()
	{
	}

	// ------------------------------------------------------------------ set-up

	public CollationSource getSource()
	{
		return source;
	}

	public void setSource(CollationSource source)
	{
		this.source = source;
	}

	/**
	 * Makes view the part the component paints and controller the one that gets its input. The
	 * view is laid out over the whole component.
	 */
	public void attachLayout(SelectionModel view, GridController controller)
	{
		this.view = view;
		this.controller = controller;
		if (view != null)
		{
			view.owner = this;
			view.setBounds(0, 0, width, height);
		}
		if (controller != null)
			controller.setSource(this);
	}

	/**
	 * The root part; its palette is the one the component's colors come from.
	 */
	public SelectionModel getDocument()
	{
		return view;
	}

	/** the controller, as the handler of the component's input */
	public InputHandler getInputHandler()
	{
		return controller;
	}

	public void dispose()
	{
		if (disposed)
			return;
		disposed = true;
		if (controller != null)
			controller.dispose();
		SelectionModel v = view;
		view = null;
		if (v != null && !v.isDestroyed())
			v.destroy();
	}

	// ------------------------------------------------------------------ painting

	/**
	 * Painting needs a view and a component that is not disposed; a size the component has not
	 * taken yet is applied when the paint takes the lock.
	 */
	public boolean canPaint()
	{
		return !disposed && view != null;
	}

	/**
	 * The component's size changed: the view is laid out over the new size.
	 */
	public void onResize()
	{
		if (view != null)
		{
			view.setBounds(0, 0, width, height);
			view.invalidateLayout();
		}
	}

	/**
	 * Makes the component the active one: it takes the focus and is painted again.
	 */
	public void activate()
	{
		requestContainerFocus();
		requestRepaint();
	}

	/**
	 * A piece of text in the default font of the component, measured once, to be drawn with
	 * SizeProvider.drawRichText. flags are the text flags of SizeProvider.drawText.
	 */
	public RichText createText(String text, int flags, int color)
	{
		CellFormat font = CellFormat.create(this, 160, (flags & 0x1000) != 0, false);
		int width = 0;
		int height = 0;
		SizeProvider sp = createScreenContext();
		if (sp != null)
		{
			try
			{
				sp.setFont(font);
				width = sp.stringWidth(text);
				height = sp.getLineHeight();
			}
			finally
			{
				releaseContext(sp);
			}
		}
		return new RichText(text, font, color, width, height);
	}

	/**
	 * True when the component draws the feedback of a drag (the line of a resized column); false
	 * makes resize tools apply the size at every step instead.
	 */
	public boolean showsDragFeedback()
	{
		return dragFeedback;
	}

	/**
	 * True when typed characters reach the controller instead of the focused edit field, so that
	 * the controller puts them into the field itself: while the component itself holds the focus
	 * (the focus of an edit field just opened may still be on its way).
	 */
	public boolean forwardsKeys()
	{
		return isFocused();
	}

	// ------------------------------------------------------------------ locking

	public void obtainLock()
	{
		source.lock();
	}

	public void releaseLock()
	{
		source.unlock();
	}

	/**
	 * Takes the source's lock again as often as saveLockState released it.
	 */
	public void restoreLockState(int holdCount)
	{
		for (int i = 0; i < holdCount; i++)
			source.lock();
		source.claim();
	}

	// ------------------------------------------------------------------ user interaction

	/**
	 * A text the view shows for the pointer (a status text the controller or a part set).
	 */
	public String getToolTipText()
	{
		if (controller != null)
		{
			String tip = controller.getToolTipText();
			if (tip != null)
				return tip;
		}
		return statusText;
	}

	public void setStatusText(String text)
	{
		statusText = text;
	}

	/**
	 * Asks the user for a line of text: caption is the question, text the initial answer, kind
	 * what the text is for, maxLength the longest answer accepted (longer ones are cut) and
	 * selStart..selEnd the part of the initial text to select (-1 for all). Returns null when the
	 * user cancels.
	 */
	public String prompt(String caption, String text, int kind, int maxLength, int selStart, int selEnd)
	{
		Object answer = JOptionPane.showInputDialog(getDialogParent(), caption, caption,
				JOptionPane.QUESTION_MESSAGE, null, null, text);
		if (answer == null)
			return null;
		String result = answer.toString();
		if (maxLength > 0 && result.length() > maxLength)
			result = result.substring(0, maxLength);
		return result;
	}

	/**
	 * The AWT component dialogs of this component are centered on, null for none.
	 */
	protected java.awt.Component getDialogParent()
	{
		return null;
	}

	/**
	 * A transform for the drawing layer's painting, the identity to start with.
	 */
	public com.mirafen.textlayout.Transform createTransform()
	{
		return new com.mirafen.textlayout.Transform();
	}

	/**
	 * A scroll bar the view can place; its adjustments go to the controller.
	 */
	public abstract com.mirafen.widget.ScrollBar createScrollBar(boolean vertical);

	// ------------------------------------------------------------------ what the concrete component gives

	public abstract void addComponent(Object component, boolean track, int position);

	public abstract void removeComponent(Object component, boolean track);

	public abstract void addListener(Object listener);

	public abstract void removeListener(Object listener);

	public abstract void beginUpdate();

	public abstract void copyBounds(ClipRect clip);

	public abstract ImageHandle createCursorImage(ImageBits image, int kind, int rgb);

	public abstract short registerCursor(ImageBits image, int kind);

	public abstract void refreshCursor();

	public abstract PrintJobHandle createPrintJob(PrintSettings settings, PrinterJob job);

	public abstract PrintJobHandle getPrintJob(PrintSettings settings);

	public abstract SizeProvider createScreenContext();

	public abstract void releaseContext(SizeProvider context);

	public abstract TextLayoutBase createTextLayout();

	public abstract TextMetrics createTextMetrics();

	/** the editor component the current input came from */
	public abstract EditorComponent getCellTarget();

	public abstract CollationContext getCollationContext();

	public abstract String[] getFunctionNames();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract Dimension getPreferredSize();

	public abstract void setBounds(int x, int y, int width, int height);

	public abstract void setVisible(boolean visible);

	public abstract boolean isShowing();

	public abstract boolean isDisplayable();

	/** the mouse position in the component's coordinates */
	public abstract int getMouseX();

	public abstract int getMouseY();

	/** the mouse button of the last mouse event (1, 2 or 3; 0 for none) */
	public abstract int getScrollUnit();

	public abstract GridSettings getSettings();

	public abstract int getSourceId();

	public abstract boolean isAltDown();

	public abstract boolean isControlDown();

	public abstract boolean isShiftDown();

	/** true when the button went down and up again close in place and time */
	public abstract boolean isClickGesture();

	public abstract boolean isMouseDragging();

	public abstract boolean isPopupTrigger();

	public abstract boolean isColorEnabled();

	public abstract boolean isDragDropEnabled();

	public abstract boolean isFocusActive();

	public abstract boolean isFocused();

	public abstract boolean isInteractive();

	/** the mouse mode changed in a way that starts a drag out of the component */
	public abstract void onSelectionChanged(MouseMode mode);

	public abstract void paintDirtyRegions();

	public abstract void repaint(int x, int y, int width, int height);

	/** asks for the view to be synchronized and painted on the event thread */
	public abstract void requestRepaint();

	public abstract void requestContainerFocus();

	public abstract void setEnabledState(boolean enabled);

	/**
	 * Shows a message box; see cursors.SheetComponent for the mode bits and the answers.
	 */
	public abstract int showMessageBox(String message, String title, short mode);
}
