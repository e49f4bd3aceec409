package com.mirafen.biff;

import com.mirafen.drawing.DrawObjectView;
import com.mirafen.drawing.GroupNode;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.ViewBase;
import com.mirafen.grid.PrintSource;
import com.mirafen.grid.ShapeUI;
import com.mirafen.grid.UIHelper;
import com.mirafen.textlayout.Point2;

/**
 * Base view class for visible shape.
 */
public class ShapeView extends com.mirafen.drawing.ShapeView implements ToolIds {

	public PrintSource source;
	public UIHelper helper;
	public ShapeUI ui;
	public BaseShape shape;

	public Grid sheetView;

	public ShapeView(Grid contaner, PrintSource source) {
		sheetView = contaner;
		this.source = source;
	}

	/**
	 * Returns true if this view hits the point in its peer coordinates.
	 */
	@Override
	public boolean hitTest(int x, int y) {
		// a flipped or rotated view maps the point through its hit-testing transform
		if (getSelectionGraphics() != null) {
			Point2 loc = mapPoint(x, y);
			x = loc.x;
			y = loc.y;
		}

		return getBounds().contains(x, y)
				&& getLayer().hitTest(x - getBounds().left, y - getBounds().top, true);
	}

	/**
	 * Sets the element and creates its UI objects.
	 */
	@Override
	public void attach(FormattedCell element, boolean enabled,
			DrawObjectView view, GroupNode parent) {
		// The superclass must run first, because the shape and the scale are read from state it
		// sets.
		super.attach(element, enabled, view, parent);
		shape = (BaseShape) element;
		helper = createHelper(shape);
		ui = createUI(shape);
		// the part that shows the object's interface is painted with the sheet window
		if (helper instanceof com.mirafen.grid.SelectionModel && sheetView != null)
			sheetView.addChild(helper, false);
		if (ui != null)
			ui.setScale(view.sheet.getZoom() / 100.0);
	}

	/**
	 * Called when the view is closed.
	 */
	@Override
	public void detach() {
		super.detach();
		if (helper != null)
			helper.destroy();
	}

	/**
	 * Returns the host of this view.
	 */
	public ViewBase.Host getHost() {
		// source must also be a ViewBase.Host, and its owner must be a Grid for getGrid.
		return (ViewBase.Host) source;
	}

	/**
	 * Returns the grid of the host.
	 */
	public Grid getGrid() {
		return getHost().getOwner();
	}

	/**
	 * Returns the component the view is shown on.
	 */
	public PrintSource getView() {
		return source;
	}

	/**
	 * Returns the rectangle the object covers in the window.
	 */
	public com.mirafen.textlayout.Rect getCellBounds() {
		return getBounds();
	}

	/**
	 * The input handler of a control takes the presses on it.
	 */
	@Override
	public com.mirafen.grid.InputHandler getEditor() {
		return ui instanceof com.mirafen.grid.InputHandler ? (com.mirafen.grid.InputHandler) ui : null;
	}

	/**
	 * A control is used without being selected, except in design mode.
	 */
	@Override
	public boolean needsSelection() {
		return getEditor() == null || Grid.isDesignMode();
	}

	/**
	 * The control's component over the sheet, in the container the drawing layer made for the
	 * view: laying it out validates the container, a refresh repaints it.
	 */
	private final com.mirafen.editor.FormControl control = new com.mirafen.editor.FormControl() {
		public com.mirafen.drawing.FormView.OffsetView getView() {
			return container;
		}

		public void layoutText() {
			container.validate();
		}

		public void refresh() {
			container.repaint();
		}

		public void destroy() {
			java.awt.Container parent = container.getParent();
			if (parent != null)
				parent.remove(container);
		}
	};

	/**
	 * The form control of a view that has a container (a drawing object of kind 2), else null.
	 */
	@Override
	public com.mirafen.editor.FormControl getTextEditor() {
		return container != null ? control : null;
	}

	/**
	 * Returns the UI to draw.
	 */
	public ShapeUI getUI() {
		return ui;
	}

	/**
	 * Returns the UI helper object.
	 */
	public UIHelper getHelper() {
		return helper;
	}

	/**
	 * Returns the UI for a given shape: a control's button takes the presses on it.
	 */
	ShapeUI createUI(BaseShape shape) {
		switch (shape.tool) {
		case CellEditor.CONTROL_TOOL:
			return new DropDownHandler((CellEditor.DropDownButton) helper);
		}

		return null;
	}

	/**
	 * Returns the UI helper for a given shape: a control shows its button.
	 */
	UIHelper createHelper(BaseShape shape) {
		switch (shape.tool) {
		case CellEditor.CONTROL_TOOL:
			return new CellEditor.DropDownButton(this);
		}

		return null;
	}
}
