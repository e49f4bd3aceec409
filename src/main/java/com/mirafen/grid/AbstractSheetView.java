/*
 * Lays out and paints a horizontal strip of tab-shaped rows supplied by a SheetModel, along with
 * two pairs of scroll bars, optional splitters, two arrow buttons and a drag handle.
 * layoutComponents divides the component's bounds into scroll bar panes, splitter bars and the tab
 * strip (cellArea). The strip shares the bottom bar with the horizontal scroll bar, or runs across
 * the top in increment mode. Work is deferred to paint: needsRowLayout makes it fit the font and
 * rebuild rowOffsets, and needsAdjust makes it run ensureFocusVisible, which moves the model's
 * first-visible row and sets scrollOffset. rowTop combines those values to place every row, while
 * scroll position, selection and the active row live in the model.
 */
package com.mirafen.grid;

import com.mirafen.collation.CollationException;
import com.mirafen.collation.CollationUtil;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;
import com.mirafen.widget.ScrollBar;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.RichText;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.ui.EditorComponent;
import com.mirafen.ui.ViewHost;

import java.awt.Dimension;
import java.awt.SystemColor;

abstract public class AbstractSheetView extends SelectionModel {

	/**
	 * Reusable label buffer, filled by model.getLabel both when measuring rows in
	 * computeRowOffsets and when drawing them in paint.
	 */
	private final StringSink cellText = new StringSink();

	/**
	 * Scratch rectangle that paint narrows to each row's text area in turn.
	 */
	private final Rect cellBounds = new Rect();

	/**
	 * Shared point buffers of seven entries, filled by setShape, buildRowDivider and
	 * paintInsertMarker; each caller passes only the first three, four or six points on to the
	 * canvas.
	 */
	private final int[] polyXs = new int[7], polyYs = new int[7];

	ClipRect frame = new ClipRect();

	/**
	 * Font used for row labels; paint shrinks its size to fit the strip height and switches bold
	 * on for the active row only.
	 */
	private final CellFormat textStyle;

	/**
	 * Index 0 is the main pane's bar; index 1 is shown only when the model's split size splits
	 * that axis.
	 */
	protected final ScrollBar[] horizontalScrollBars;

	protected final ScrollBar[] verticalScrollBars;

	private static final int DROPDOWN_BUTTON_WIDTH = 32;

	/**
	 * Created on the first paint of the add row and reused afterwards.
	 */
	private RichText dropIcon;

	/**
	 * Row that the next ensureFocusVisible must scroll into view; -1 means none, and
	 * ensureFocusVisible resets it to -1 once done.
	 */
	private int focusRow = -1;

	/**
	 * When true, the next paint refits the font and rebuilds rowOffsets; cleared by
	 * computeRowOffsets.
	 */
	private boolean needsRowLayout = true;

	/**
	 * When true, the next paint runs ensureFocusVisible to recompute scrollOffset; cleared at its
	 * end.
	 */
	private boolean needsAdjust = true;

	/**
	 * Model used until setModel: one row that is never hidden and always selected, dropdown mode,
	 * an area ratio of 0.6, no split, and setters that ignore their input.
	 */
	private SheetModel model = new SheetModel() {

		@Override
		public int getActiveIndex() {
			return 0;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public boolean isHidden(int row) {
			return false;
		}

		@Override
		public boolean getLabel(int row, StringSink sink) {
			sink.setText("Error");
			return true;
		}

		@Override
		public RichText getIcon(int row) {
			return null;
		}

		@Override
		public boolean isSelected(int row) {
			return true;
		}

		@Override
		public void setFirstVisible(int row) {

		}

		@Override
		public int getFirstVisible() {
			return 0;
		}

		@Override
		public void setSelected(int row, boolean select) {

		}

		@Override
		public boolean showVerticalScrollBar() {
			return true;
		}

		@Override
		public boolean showHorizontalScrollBar() {
			return true;
		}

		@Override
		public boolean showSplit() {
			return false;
		}

		@Override
		public boolean isEditable() {
			return true;
		}

		@Override
		public boolean hasAddRow() {
			return false;
		}

		@Override
		public boolean isProtected() {
			return false;
		}

		@Override
		public Point2 getSplitSize() {
			return new Point2(0, 0);
		}

		@Override
		public void setSplitSize(int x, int y) {

		}

		@Override
		public void setActiveIndex(int index) {

		}

		@Override
		public double getAreaRatio() {
			return 0.6;
		}

		@Override
		public void setAreaRatio(double v) {

		}

		@Override
		public short getMode() {
			return MODE_DROPDOWN;
		}
	};

	/**
	 * Copied from the model in layoutComponents; ensureLayout compares it with the model to detect
	 * a needed relayout.
	 */
	private short mode;

	/**
	 * Used as the selected look of the add row, which has no model selection of its own.
	 */
	private boolean enabled;

	private boolean verticalVisible;

	private boolean horizontalVisible;

	boolean showSplit;

	Point2 splitSize = new Point2(0, 0);

	/**
	 * Insets taken off the component's bounds; layoutComponents zeroes it first, so the insets are
	 * currently zero.
	 */
	final Rect contentBounds = new Rect();

	final ClipRect topBounds = new ClipRect();

	final ClipRect bottomBounds = new ClipRect();

	final ClipRect rightBounds = new ClipRect();

	final ClipRect cornerBounds = new ClipRect();

	/**
	 * After layout, the area left once the tab strip, scroll bars and insets are removed;
	 * getBounds reports this instead of the full bounds.
	 */
	final ClipRect clientBounds = new ClipRect();

	final ClipRect splitterTop = new ClipRect();

	final ClipRect splitterLeft = new ClipRect();

	/**
	 * Index 0 is the horizontal bar's main pane; index 1 is the part right of the left splitter
	 * when splitSize.x > 0.
	 */
	final ClipRect[] bottomPanes = { new ClipRect(), new ClipRect() };

	/**
	 * Index 0 is the vertical bar's main pane; index 1 is the part below the top splitter when
	 * splitSize.y > 0.
	 */
	final ClipRect[] rightPanes = { new ClipRect(), new ClipRect() };

	/**
	 * Whole strip holding the arrow buttons and the tabs, before the arrow strip is cut off its
	 * left end.
	 */
	final ClipRect headerPart = new ClipRect();

	/**
	 * Handle between the tab strip and the horizontal scroll bar, set only in dropdown mode with
	 * that bar visible.
	 */
	final ClipRect dragMarker = new ClipRect();

	/**
	 * Area in which the tabs are drawn; rowTop measures from its left edge.
	 */
	final ClipRect cellArea = new ClipRect();

	final ClipRect arrowStrip = new ClipRect();

	/**
	 * layoutComponents positions indexes 1 and 2 only, and paint draws only those two.
	 */
	final ClipRect[] arrowButtons = { new ClipRect(), new ClipRect(),
			new ClipRect(), new ClipRect() };
	private static final int MODE_NONE = 0;
	private static final int MODE_DROPDOWN = 1;
	private static final int MODE_INCREMENT = 2;
	private static final int DIVIDER_WIDTH = 7;

	/**
	 * Per-button hover and press flags, indexed like arrowButtons and set through setHovered and
	 * setPressed.
	 */
	private final boolean[] hovered = new boolean[4];

	private final boolean[] pressed = new boolean[4];

	/**
	 * Running start positions: rowOffsets[i] is where row i begins relative to row 0, and
	 * rowOffsets[i+1] - rowOffsets[i] is its width (zero for hidden rows). computeRowOffsets fills
	 * count+1 entries, the add row included.
	 */
	private int[] rowOffsets = new int[3];

	/**
	 * Amount subtracted in rowTop so the first visible row lands near cellArea.left; set by
	 * ensureFocusVisible.
	 */
	private int scrollOffset;

	public AbstractSheetView(ViewHost host, PrintSource printSource) {
		super(host, printSource);

		PrintSource source = getPrintSource();
		// Base label font at size 200; paint later replaces the size with a scaled, possibly
		// shrunk one.
		textStyle = CellFormat.create(source, 200, true, false);

		horizontalScrollBars = new ScrollBar[2];
		verticalScrollBars = new ScrollBar[2];

		addChild(
				horizontalScrollBars[0] = source.createScrollBar(
						false), true);
		addChild(
				horizontalScrollBars[1] = source.createScrollBar(
						false), true);
		addChild(
				verticalScrollBars[0] = source.createScrollBar(
						true), true);
		addChild(
				verticalScrollBars[1] = source.createScrollBar(
						true), true);
	}

	/**
	 * Copy constructor: clones the text style and creates four fresh scroll bars from the owner;
	 * they are attached as children only for a copy that is not lightweight.
	 */
	protected AbstractSheetView(AbstractSheetView source, CopyInfo copyInfo) {
		super(source, copyInfo);
		textStyle = (CellFormat) source.textStyle.clone(copyInfo);

		horizontalScrollBars = new ScrollBar[2];
		verticalScrollBars = new ScrollBar[2];

		horizontalScrollBars[0] = owner
				.createScrollBar(false);
		horizontalScrollBars[1] = owner
				.createScrollBar(false);
		verticalScrollBars[0] = owner
				.createScrollBar(
						true);
		verticalScrollBars[1] = owner
				.createScrollBar(
						true);

		if (!copyInfo.isLightweight()) {
			addChild(horizontalScrollBars[0], true);
			addChild(horizontalScrollBars[1], true);
			addChild(verticalScrollBars[0], true);
			addChild(verticalScrollBars[1], true);
		}
	}

	/**
	 * Does not request a repaint or clear rowOffsets; ensureLayout relayouts only if the new
	 * model's scroll bar, split or mode answers differ from the cached ones.
	 */
	public void setModel(SheetModel model) {
		this.model = model;
	}

	public SheetModel getModel() {
		return model;
	}

	@Override
	protected void copyState(CopyableValue source,
			CopyInfo copyInfo) {
		AbstractSheetView sourceSheetView = (AbstractSheetView) source;

		this.mode = sourceSheetView.mode;
		this.enabled = sourceSheetView.enabled;
		this.verticalVisible = sourceSheetView.verticalVisible;
		this.horizontalVisible = sourceSheetView.horizontalVisible;
		this.showSplit = sourceSheetView.showSplit;

		splitSize.copy(sourceSheetView.splitSize, copyInfo);

		contentBounds.copy(sourceSheetView.contentBounds,
				copyInfo);
		topBounds.copy(sourceSheetView.topBounds,
				copyInfo);
		bottomBounds.copy(sourceSheetView.bottomBounds,
				copyInfo);
		rightBounds.copy(sourceSheetView.rightBounds,
				copyInfo);
		cornerBounds.copy(sourceSheetView.cornerBounds,
				copyInfo);
		clientBounds.copy(sourceSheetView.clientBounds,
				copyInfo);
		splitterTop.copy(sourceSheetView.splitterTop,
				copyInfo);
		splitterLeft.copy(sourceSheetView.splitterLeft,
				copyInfo);

		CollationUtil.copyArray(
				sourceSheetView.bottomPanes, bottomPanes, copyInfo);
		CollationUtil.copyArray(
				sourceSheetView.rightPanes, rightPanes, copyInfo);

		headerPart.copy(sourceSheetView.headerPart, copyInfo);
		dragMarker.copy(sourceSheetView.dragMarker, copyInfo);
		cellArea.copy(sourceSheetView.cellArea, copyInfo);
		arrowStrip.copy(sourceSheetView.arrowStrip, copyInfo);

		CollationUtil.copyArray(
				sourceSheetView.arrowButtons, arrowButtons, copyInfo);

		System.arraycopy(sourceSheetView.hovered, 0, hovered, 0, hovered.length);
		System.arraycopy(sourceSheetView.pressed, 0, pressed, 0, pressed.length);

		rowOffsets = CollationUtil.cloneArray(sourceSheetView.rowOffsets);
		scrollOffset = sourceSheetView.scrollOffset;

		// Both flags are raised after super.copyState so the copy rebuilds its row layout and
		// scroll position on its first paint, whatever state the source was in.
		super.copyState(source, copyInfo);
		needsAdjust = true;
		needsRowLayout = true;
	}

	@Override
	public void ensureLayout() {
		// Relayout is needed whenever a value cached by layoutComponents no longer matches what
		// the model reports now.
		if (verticalVisible != model.showVerticalScrollBar()
				|| horizontalVisible != model.showHorizontalScrollBar()
				|| showSplit != model.showSplit()
				|| mode != model.getMode()) {
			invalidateLayout();
		}
		super.ensureLayout();
	}

	@Override
	public void getBounds(ClipRect rect) {
		rect.set(clientBounds);
	}

	/**
	 * Gives the full bounds from the superclass, unlike getBounds, which gives the reduced
	 * clientBounds.
	 */
	public void applyBounds(ClipRect bounds) {
		super.getBounds(bounds);
	}

	short getMode() {
		return mode;
	}

	boolean hitArrow(int x, int y, int index) {
		// With no mode there are no arrow buttons, so nothing is hit even if old button rectangles
		// remain.
		if (mode == MODE_NONE)
			return false;
		return arrowButtons[index].contains(x, y);
	}

	void setHovered(int index, boolean value) {
		hovered[index] = value;
		// Only the arrow strip is repainted; the tabs are unaffected by button state.
		refreshState();
	}

	void setPressed(int index, boolean value) {
		pressed[index] = value;
		refreshState();
	}

	public int rowTop(int row) {
		// Gives the horizontal position of the row's leading edge; valid for 0..getRowCount() once
		// rowOffsets is built. Example: cellArea.left 40, rowOffsets[3] 150, scrollOffset 60 gives
		// 130.
		return cellArea.left + rowOffsets[row] - scrollOffset;
	}

	/**
	 * Hit-tests a point given as (top, height), which is passed straight to contains, against the
	 * strip; returns the first unhidden row whose right edge lies past top, or -1.
	 */
	public int rowAt(int top, int height) {
		if (cellArea.contains(top, height)) {
			int lastRow = lastVisibleRow()
					- (model.hasAddRow() ? 1 : 0);
			// Starts one row before the first visible row, because that row's tail stays partly on
			// screen after ensureFocusVisible scrolls back half a strip height.
			int firstRow = Math.max(0, model.getFirstVisible() - 1);
			for (int i = firstRow; i <= lastRow; i++) {
				if (top < rowTop(i + 1) && !model.isHidden(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	public boolean isInEditCell(int top, int height) {
		// The add row has index getCount(), so the point must fall strictly between its start and
		// the next boundary.
		int r = model.getCount();
		return mode != MODE_NONE
				&& model.hasAddRow()
				&& cellArea.contains(top, height)
				&& top > rowTop(r)
				&& top < rowTop(r + 1);
	}

	public void setEnabled(boolean enabled) {
		if (enabled != this.enabled) {
			this.enabled = enabled;
			invalidate();
		}
	}

	/**
	 * Returns the first fully visible row whose end lies past top, or one past the last candidate
	 * when top is beyond them all, so the result can equal getCount().
	 */
	public int findRow(int top, int height) {
		ensureLayout();

		int fullLast = lastFullyVisibleRow();

		int first = model.getFirstVisible();
		int last = Math.min(fullLast, model.getCount() - 1);
		for (int i = first; i <= last; i++) {
			if (top < rowTop(i + 1)) {
				return i;
			}
		}
		return last + 1;
	}

	public boolean isPositionVisible(int top) {
		// A position beyond the left edge still counts while scrolled to the start, and one beyond
		// the right edge still counts while the first visible row is the last unhidden one.
		return (top >= cellArea.left || model.getFirstVisible() == 0)
				&& (top < cellArea.right() || model.getFirstVisible() == lastUnhiddenRow());
	}

	/**
	 * Walks from the first visible row while rows start before the strip's right edge, returning
	 * the first row that starts at or past it, or the last index (add row included).
	 */
	private int lastVisibleRow() {
		int first = model.getFirstVisible();
		int last = getRowCount() - 1;
		int i;
		for (i = first; i < last && rowTop(i) < cellArea.right(); i++) {
		}
		return i;
	}

	/**
	 * Row i+1 counts as fully shown only if its end plus the two-thirds-height slanted tail fits:
	 * with right 500 and height 30, rowTop(i+2) may be at most 480.
	 */
	private int lastFullyVisibleRow() {
		int first = model.getFirstVisible();
		int last = getRowCount() - 1;
		int i;
		for (i = first; i < last
				&& rowTop(i + 2) + cellArea.height * 2 / 3 <= cellArea.right(); i++) {
		}
		return i;
	}

	private int lastUnhiddenRow() {
		// Last row that is not hidden, excluding the add row
		int row = model.getCount();
		// The loop has no lower bound, so it relies on at least one row not being hidden.
		while (model.isHidden(--row))
			;
		return row;
	}

	public void scrollToPosition(int top) {
		// Moves at most one row per call; callers repeat it to scroll further.
		if (top < cellArea.left) {
			navigate(STEP_UP);
		} else if (top >= cellArea.right()) {
			navigate(STEP_DOWN);
		}
	}

	int getRowCount() {
		// The add row, when present, is an extra row after the model's rows.
		return model.hasAddRow() ? model.getCount() + 1 : model.getCount();
	}

	public void setFocusRow(int row) {
		// Out-of-range requests are ignored; invalidate raises needsAdjust so the next paint
		// scrolls the row into view.
		if (row >= 0 && row < getRowCount()) {
			focusRow = row;
			invalidate();
		}
	}

	public void invalidateAll() {
		// Also rebuilds row widths, needed after a label, font or strip size change; invalidate
		// alone only rescrolls.
		needsAdjust = true;
		needsRowLayout = true;
		repaint(cellArea);
	}

	public void invalidate() {
		needsAdjust = true;
		repaint(cellArea);
	}

	void refreshState() {
		repaint(arrowStrip);
	}

	public void onRefresh() {
	}

	protected void resetRect(Rect r) {
		r.bottom = r.right = r.top = r.left = 0;
	}

	private void placeComponent(EditorComponent comp, ClipRect r) {
		comp.setBounds(r.left, r.top, r.width, r.height);
	}

	@Override
	public void layoutComponents() {
		super.getBounds(clientBounds);
		resetRect(contentBounds);
		// Shrinks the bounds by contentBounds' insets on every side.
		clientBounds.set(clientBounds.left + contentBounds.left, clientBounds.top + contentBounds.top,
				clientBounds.width - contentBounds.left - contentBounds.right, clientBounds.height - contentBounds.top - contentBounds.bottom);

		topBounds.clear();
		rightBounds.clear();
		bottomBounds.clear();
		dragMarker.clear();
		headerPart.clear();
		cellArea.clear();

		Dimension hPref = horizontalScrollBars[0]
				.getPreferredSize();
		Dimension vPref = verticalScrollBars[0]
				.getPreferredSize();

		// Cached here so ensureLayout can tell when the model's mode changes.
		mode = model.getMode();

		// Increment mode puts the strip across the top, one scroll bar height tall, and removes it
		// from the client area.
		if (mode == MODE_INCREMENT) {
			topBounds.setBounds(clientBounds.left, clientBounds.top, clientBounds.width, hPref.height);
			dragMarker.clear();
			headerPart.set(topBounds);
			cellArea.set(headerPart);
			clientBounds.setTopEdge(cellArea.bottom());
		}

		splitterLeft.clear();
		splitterTop.clear();
		// Splitters appear only when the owner shows controls and the model asks for them.
		showSplit = owner.controlsVisible
				&& model.showSplit();
		if (showSplit) {
			splitSize = model.getSplitSize();
			// Split size coordinates place the splitter bars directly; zero on an axis means no
			// splitter on it.
			if (splitSize.x > 0) {
				splitterLeft.setBounds(splitSize.x, clientBounds.top, DIVIDER_WIDTH,
						clientBounds.height);
			}
			if (splitSize.y > 0) {
				splitterTop.setBounds(clientBounds.left, splitSize.y, clientBounds.width,
						DIVIDER_WIDTH);
			}
		} else {
			splitSize = new Point2(0, 0);
		}

		// With an empty client area neither scroll bar is shown, whatever the model asks.
		if (clientBounds.width <= 0 || clientBounds.height <= 0) {
			horizontalVisible = verticalVisible = false;
		} else {
			verticalVisible = (((Boolean) (owner.controlsVisible && model
					.showVerticalScrollBar()) == true) ? true : false);

			horizontalVisible = (((Boolean) (owner.controlsVisible && model
					.showHorizontalScrollBar()) == true) ? true : false);
		}

		boolean alignedRight = verticalVisible;
		// Dropdown mode keeps a bottom bar even without a horizontal scroll bar, because the tabs
		// live in it.
		boolean alignedBottom = horizontalVisible
				|| mode == MODE_DROPDOWN;

		if (alignedRight)
			clientBounds.width -= vPref.width;
		if (alignedBottom)
			clientBounds.height -= hPref.height;
		if (alignedRight) {
			rightBounds.setBounds(clientBounds.right(), clientBounds.top, vPref.width,
					clientBounds.height);
		}
		if (alignedBottom) {
			// Without a horizontal bar the bottom strip also runs under the vertical bar, leaving
			// no corner.
			bottomBounds.setBounds(clientBounds.left, clientBounds.bottom(),
					!horizontalVisible && alignedRight ? clientBounds.width
							+ rightBounds.width : clientBounds.width, hPref.height);
		}

		if (alignedRight && alignedBottom) {
			// Width works out to rightBounds.right() - bottomBounds.right(): 16 when the bottom
			// strip ends at the vertical bar, 0 when it runs under it.
			cornerBounds.setBounds(bottomBounds.right(), rightBounds.bottom(), rightBounds.width
					- bottomBounds.right() + rightBounds.left, bottomBounds.height);
		} else {
			cornerBounds.clear();
		}

		// Split the scroll bar areas at the splitters
		if (verticalVisible) {
			// With a top splitter the vertical bar is cut into panes above and below it; with
			// splitting on but no position, a DIVIDER_WIDTH handle is taken off the top of the
			// single pane.
			rightPanes[0].set(rightBounds);
			if (splitSize.y > 0) {
				rightPanes[1].set(rightPanes[0]);
				rightPanes[0].setBottomEdge(splitterTop.top);
				rightPanes[1].setTopEdge(splitterTop.bottom());
			} else if (showSplit) {
				splitterTop.set(rightPanes[0]);
				splitterTop.height = DIVIDER_WIDTH;
				rightPanes[0].setTopEdge(splitterTop.bottom());
			}
		}
		if (horizontalVisible) {
			// Same for the horizontal bar, except that an unpositioned handle is taken off the
			// right end.
			bottomPanes[0].set(bottomBounds);
			if (splitSize.x > 0) {
				bottomPanes[1].set(bottomPanes[0]);
				bottomPanes[0].setRightEdge(splitterLeft.left);
				bottomPanes[1].setLeftEdge(splitterLeft.right());
			} else if (showSplit) {
				splitterLeft.set(bottomPanes[0]);
				splitterLeft.setLeftEdge(splitterLeft.right() - DIVIDER_WIDTH);
				bottomPanes[0].setRightEdge(splitterLeft.left);
			}
		}

		// The tab area shares the bottom bar with the horizontal scroll bar
		if (mode == MODE_DROPDOWN) {
			if (horizontalVisible) {
				// The tabs take the model's area ratio of the main bottom pane less a divider, the
				// drag handle follows, and the scroll bar keeps the rest: a 407 pane with ratio
				// 0.5 gives 200 of tabs, 7 of handle and 200 of bar.
				headerPart.set(bottomPanes[0]);
				headerPart.width -= DIVIDER_WIDTH;

				cellArea.set(headerPart);
				// The compound assignment truncates the product back to an int.
				cellArea.width *= model.getAreaRatio();

				dragMarker.setBounds(cellArea.right(), cellArea.top, DIVIDER_WIDTH,
						cellArea.height);
				bottomPanes[0].setLeftEdge(dragMarker.right());
			} else {
				dragMarker.clear();
				headerPart.set(bottomBounds);
				cellArea.set(headerPart);
			}
		}

		// Set all common scrollbar bounds
		placeComponent(verticalScrollBars[0],
				rightPanes[0]);
		placeComponent(verticalScrollBars[1],
				rightPanes[1]);
		placeComponent(horizontalScrollBars[0],
				bottomPanes[0]);
		placeComponent(horizontalScrollBars[1],
				bottomPanes[1]);

		// Make scrollbars visible

		verticalScrollBars[0].setVisible(verticalVisible);
		// Second bars are visible only when the split size divides that axis.
		verticalScrollBars[1].setVisible(verticalVisible
				&& splitSize.y > 0);
		horizontalScrollBars[0].setVisible(horizontalVisible);
		horizontalScrollBars[1].setVisible(horizontalVisible
				&& splitSize.x > 0);

		if (mode != MODE_NONE) {
			int buttonSize = cellArea.height - 4;

			// The arrow strip is the left DROPDOWN_BUTTON_WIDTH pixels of the strip, with square
			// buttons inset 2 pixels from top and bottom and spaced 2 pixels apart.
			arrowStrip.set(cellArea);
			arrowStrip.width = DROPDOWN_BUTTON_WIDTH;

			arrowButtons[1].setBounds(arrowStrip.left + 1, arrowStrip.top + 2,
					arrowStrip.height - 4, arrowStrip.height - 4);
			for (int i = 2; i < 3; i++) {
				arrowButtons[i].set(arrowButtons[i - 1]);
				arrowButtons[i].left += arrowButtons[i - 1].width + 2;
			}

			// Tabs start after the arrow strip, and row widths are rebuilt for the new strip
			// height on the next paint.
			cellArea.setLeftEdge(arrowStrip.right());
			invalidateAll();
		}
	}

	/**
	 * The shorter overloads fill the unused trailing points with 0; callers use only the points
	 * they supplied.
	 */
	private void setShape(ClipRect cellBounds, int x1, int y1, int x2, int y2,
			int x3, int y3) {
		setShape(cellBounds, x1, y1, x2, y2, x3, y3, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	private void setShape(ClipRect cellBounds, int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4) {
		setShape(cellBounds, x1, y1, x2, y2, x3, y3, x4, y4, 0, 0, 0, 0, 0, 0);
	}

	private void setShape(ClipRect cellBounds, int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4, int x5, int y5, int x6, int y6) {
		setShape(cellBounds, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6, 0,
				0);
	}

	private void setShape(ClipRect cellBounds, int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4, int x5, int y5, int x6, int y6,
			int x7, int y7) {
		polyXs[0] = x1;
		polyYs[0] = y1;
		polyXs[1] = x2;
		polyYs[1] = y2;
		polyXs[2] = x3;
		polyYs[2] = y3;
		polyXs[3] = x4;
		polyYs[3] = y4;
		polyXs[4] = x5;
		polyYs[4] = y5;
		polyXs[5] = x6;
		polyYs[5] = y6;
		polyXs[6] = x7;
		polyYs[6] = y7;
		if (cellBounds != null)
			centerShapeIn(cellBounds);
	}

	/**
	 * Centers the shape's extent, measured from 0 to the largest coordinate, inside r. Example:
	 * points (4,0),(4,8),(0,4) in a 14x14 rectangle at (10,12) move by (15,15) to
	 * (19,15),(19,23),(15,19).
	 */
	private void centerShapeIn(ClipRect r) {
		if (polyXs.length != polyYs.length)
			throw new AssertionError();

		int maxX = 0;
		int maxY = 0;

		for (int i = 0; i < polyXs.length; i++) {
			maxX = Math.max(maxX, polyXs[i]);
			maxY = Math.max(maxY, polyYs[i]);
		}

		translateShape(r.left
				+ (r.width - maxX) / 2, r.top + (r.height - maxY)
				/ 2);
	}

	private void translateShape(int dx, int dy) {
		for (int i = 0; i < polyXs.length; i++) {
			polyXs[i] += dx;
			polyYs[i] += dy;
		}
	}

	/**
	 * Reflects every y about the midline between y1 and y2, so y1 maps to y2.
	 */
	private void mirrorShape(int y1, int y2) {
		for (int i = 0; i < polyYs.length; i++) {
			polyYs[i] = y1 + y2 - polyYs[i];
		}
	}

	/**
	 * Builds a row's tab outline into polyXs and polyYs and returns its point count: 6 for rows
	 * from the first visible one on, 4 for the row just before it, whose left side is cut at the
	 * strip edge. Other rows throw AssertionError.
	 */
	private int buildRowDivider(int row) {
		int y1 = cellArea.top;
		int y2 = cellArea.top + cellArea.height - 1;
		// The right side slants from x at the top to x - height + 1 at the bottom, overlapping the
		// next row. Example: strip top 100, height 30, next row at 150 gives a slant from
		// (170,100) to (141,129).
		int x = rowTop(row + 1)
				+ cellArea.height * 2 / 3;

		// Builds the tab outline; tabs on top are drawn upside down
		int constructLength = -1;
		if (row >= model.getFirstVisible()) {
			int x2 = rowTop(row);
			constructLength = 6;
			setShape(null, x2, y1, x2, y2 - 1, x2 + 1, y2 - 1, x2 + 1, y2, x
					- cellArea.height + 1, y2, x, y1);
			if (getModel().getMode() == 2)
				mirrorShape(y1, y2);
		} else if (row == model.getFirstVisible() - 1) {
			int x3 = cellArea.left - 1;
			constructLength = 4;
			setShape(null, x3, y1, x3, y2, x - cellArea.height + 1, y2, x, y1);
			if (getModel().getMode() == 2)
				mirrorShape(y1, y2);
		} else {
			throw new AssertionError();
		}
		return constructLength;
	}

	@Override
	public void paint(SizeProvider customCanvas, int x, int y, int w, int h) {
		super.paint(customCanvas, x, y, w, h);

		if (!cornerBounds.isEmpty()) {
			customCanvas
					.setBrush(
							SystemColor.control.getRGB());
			customCanvas.fillRect(cornerBounds.left,
					cornerBounds.top, cornerBounds.width, cornerBounds.height);
		}

		// Bold is set before measuring, so computeRowOffsets sizes every row for the wider bold
		// font used by the active row.
		textStyle.bold = true;

		if (needsRowLayout) {
			// Shrink the font until it fits the tab height
			textStyle.fontSize = CellFormat.scaleSize(200, getScale());
			int min = CellFormat.scaleSize(140, getScale());
			while (true) {
				customCanvas.setFont(textStyle);
				if (cellArea.height > 0 && textStyle.fontSize > min
						&& customCanvas.getFontHeight() + 1 > cellArea.height)
					textStyle.fontSize -= 20;
				else
					break;
			}

			if (needsRowLayout)
				computeRowOffsets(customCanvas);
		} else {
			customCanvas.setFont(textStyle);
		}

		if (needsAdjust) {
			// Must come after computeRowOffsets, because ensureFocusVisible reads rowOffsets and
			// asserts they are current.
			ensureFocusVisible();
		}

		customCanvas.setBrush(2);

		// If splitter is visible
		if (showSplit) {

			// Draw splitter top
			if (splitterTop.width > 0 && splitterTop.height > 0) {
				customCanvas.setPen(2);
				customCanvas.drawLine(splitterTop.left, splitterTop.top, splitterTop.left
						+ splitterTop.width - 1, splitterTop.top);

				customCanvas.fill3DRect(splitterTop.left,
						splitterTop.top + 1, splitterTop.width, splitterTop.height - 1,
						true);
			}

			// Draw splitter left
			if (splitterLeft.width > 0 && splitterLeft.height > 0) {
				customCanvas.setPen(2);
				customCanvas.drawLine(splitterLeft.left, splitterLeft.top, splitterLeft.left, splitterLeft.top
						+ splitterLeft.height - 1);

				customCanvas.fill3DRect(splitterLeft.left
						+ 1, splitterLeft.top, splitterLeft.width - 1, splitterLeft.height,
						true);
			}

			// Fill in splitter cross-points
			if (splitSize.x > 0 && splitSize.y > 0) {
				customCanvas.setBrush(2);
				customCanvas.fillRect(splitterLeft.left, splitterTop.top + 2, 9,
						9 - 5);
				customCanvas.fillRect(splitterLeft.left + 2, splitterTop.top,
						9 - 5, 9);
			}
		}

		// Without a strip height there are no tabs, arrow buttons or handle to draw.
		if (cellArea.height <= 0)
			return;

		final int tx = cellArea.right();
		final int ty = cellArea.bottom();
		final boolean dropdown = mode == MODE_DROPDOWN;

		super.getBounds(frame);

		// When the full bounds reach past the client area on both axes, the lower-right region
		// outside it is filled with the clip cleared.
		if (frame.right() > clientBounds.right()
				&& frame.bottom() > clientBounds.bottom()) {
			customCanvas.clearClip();
			customCanvas
					.setBrush(
							2);
			customCanvas.fillRect(
					clientBounds.right() + 1,
					clientBounds.bottom(),
					frame.right()
							- clientBounds.right() - 1,
					frame.bottom()
							- clientBounds.bottom());
		}

		customCanvas.setPen(
				72);
		customCanvas.drawFrame(arrowStrip);

		customCanvas.setBrush(2);
		customCanvas.fillRect(arrowStrip.left, arrowStrip.top + 1,
				arrowStrip.width - 1, arrowStrip.height - 2);

		for (int i = 1; i < 3; i++) {
			// A pressed button gets a frame, and hover fill applies only when it is not pressed.
			if (pressed[i]) {
				customCanvas.drawFrame(arrowButtons[i]);
			} else if (hovered[i]) {
				customCanvas
						.setBrush(
								67);
				customCanvas.fillBox(arrowButtons[i]);
			}
		}

		customCanvas
				.setBrush(0);

		// Draws a left-pointing triangle in button 1 and a right-pointing one in button 2, each
		// centered by setShape.
		setShape(arrowButtons[1], 4, 0, 4,
				8, 0, 4);
		customCanvas.fillPolygonPart(polyXs, polyYs, 0, 3);

		setShape(arrowButtons[2], 0, 0, 0,
				8, 4, 4);
		customCanvas.fillPolygonPart(polyXs, polyYs, 0, 3);

		cellBounds.setFrom(cellArea);

		customCanvas.setBrush(2);

		customCanvas.fillRect(cellBounds.left, cellBounds.top, cellBounds
				.getWidth(), cellBounds.getHeight());

		if (cellBounds.intersects(x, y, x + w, y + h)) {

			// Draw row blocks
			int exWidth = tx - cellArea.left;
			if (exWidth > 0) {

				int startX = cellArea.left;
				int startY = cellArea.top;
				int exHeight = cellArea.height;
				int row = lastVisibleRow();
				// In dropdown mode a one-pixel line is drawn along the top up to the drag handle,
				// and the background starts below it.
				if (dropdown) {
					customCanvas.fillRectColor(startX, startY++, dragMarker.left
							- startX, 1,
							67);
					exHeight--;
					customCanvas.setBrush(2);
				}

				customCanvas.paintBackground(startX, startY, exWidth, exHeight);

				cellBounds.right = tx;
				if (tx > cellBounds.left) {
					int y1 = cellArea.top;
					int y2 = cellArea.bottom() - 1;

					if (!dropdown) {
						y1 = y2;
						y2 = cellArea.top + 1;
					}

					// Two passes: the first draws rows from lastVisibleRow down and skips the
					// active row, noting it in unfiltered; the second, marked by filtered, draws
					// only the active row so it overlaps its neighbours.
					boolean filtered = false;
					boolean unfiltered = false;

					customCanvas.pushClip(cellBounds);

					// Rows are drawn from the last visible one backwards; the
					// active row is skipped and drawn last, on top of the others.
					int focusRow = model.getActiveIndex();
					while (true) {

						boolean focus = (row == focusRow);
						boolean isAddStatus = row >= model.getCount();

						if (focus) {
							unfiltered = true;
						}

						// Hidden model rows are skipped; the add row has no hidden state and is
						// always drawn.
						if ((!focus || filtered) && (isAddStatus || !model.isHidden(row))) {

							boolean checked = isAddStatus ? enabled : model.isSelected(row);

							if (checked) {
								customCanvas.setBrush(1);
							} else {
								customCanvas.setBrush(2);
							}
							customCanvas.setPen(
									72);

							int constructlength = buildRowDivider(row);
							customCanvas.fillPolygon(polyXs, polyYs, constructlength);
							customCanvas.drawPolygon(polyXs, polyYs, constructlength);

							int taget_y = rowTop(row);
							int next_y = rowTop(row + 1);
							customCanvas.setTextColor(checked ? 0 : 3);

							// The row just before the first visible one shows only its tail, so it
							// gets no label.
							if (!isAddStatus && row >= model.getFirstVisible()) {
								model.getLabel(row, cellText);
							} else {
								cellText.clear();
							}

							// The font is reset only when the bold state changes between rows.
							if (textStyle.bold != focus) {
								textStyle.bold = focus;
								customCanvas.setFont(textStyle);
							}
							cellBounds.setEdges(rowTop(row), cellArea.top,
									rowTop(row + 1), cellArea.top
											+ cellArea.height);
							RichText text = isAddStatus ? null : model.getIcon(row);
							// With an icon, text and icon are centered together: cell width 100,
							// text 50 and icon 16 give 68, so 16 comes off each side and the icon
							// sits flush right.
							if (text == null) {
								customCanvas.drawText(cellText, cellBounds,
										162L);
							} else {
								int textWidth = customCanvas
										.getTextWidth(cellText)
										+ 2 + text.getWidth();
								int margin = cellBounds.getWidth()
										- textWidth;
								cellBounds.left += margin / 2;
								cellBounds.right -= margin - margin / 2;
								customCanvas.drawText(cellText, cellBounds,
										161L);
								customCanvas.drawRichText(text, cellBounds.right
										- text.getWidth(), cellBounds.top
										+ (cellBounds.getHeight() - text.getHeight()) / 2);
							}
							if (isAddStatus) {
								if (dropIcon == null) {
									// Built once from the owner controller's insert label and
									// reused on later paints.
									dropIcon = owner
											.createText(owner.controller.insertSheetLabel(),
													1073741833, getPalette()
															.getColor(2));
								}
								cellBounds.left += cellArea.height / 3;
								customCanvas.drawRichText(
										dropIcon,
										cellBounds.left
												+ (cellBounds
														.getWidth() - dropIcon
														.getWidth()) / 2, cellBounds.top
												+ (cellBounds.getHeight() - dropIcon.getHeight())
												/ 2);
							}

							if (focus) {
								break;
							}
						}

						int current = row;
						row = current - 1;
						// Descent stops at the partly shown row before the first visible one, or
						// at row 0.
						if (current != Math.max(0, model.getFirstVisible() - 1)) {
							continue;
						}

						// Draw highest row header boundary
						customCanvas.setPen(
								72);
						int lineY;
						// The boundary follows the tab orientation: top edge normally, bottom edge
						// when increment mode draws the tabs upside down.
						if (mode != MODE_INCREMENT) {
							lineY = cellArea.top;
						} else {
							lineY = cellArea.bottom() - 1;
						}
						customCanvas.drawLine(cellArea.left, lineY, cellArea.right(), lineY);

						// Ends unless the first pass skipped the active row; otherwise the loop
						// restarts at it for the second pass.
						if (filtered || !unfiltered) {
							break;
						}
						row = focusRow;
						filtered = true;
					}

					customCanvas.popClip();
				}
			}
		}

		if (dragMarker.width > 0) {
			customCanvas.fill3DRect(dragMarker.left, dragMarker.top, dragMarker.width,
					dragMarker.height, true);
			customCanvas.setPen(
					72);
			customCanvas.drawLine(dragMarker.left, cellArea.top, dragMarker.right(),
					cellArea.top);
		}
	}

	void paintInsertMarker(SizeProvider gc, int targetRow) {
		ensureLayout();
		int row = targetRow;
		// Rows outside the visible range get no marker.
		if (row < model.getFirstVisible() || row > lastVisibleRow()) {
			return;
		}

		gc.save();
		// A small downward-pointing triangle 8 wide, with its tip 2 pixels above the strip at the
		// row's leading edge.
		polyXs[0] = rowTop(row);
		polyXs[1] = polyXs[0] + 4;
		polyXs[2] = polyXs[0] - 4;
		polyYs[0] = cellArea.top - 2;
		polyYs[1] = polyYs[2] = polyYs[0] - 4;
		gc.fillPolygon(polyXs, polyYs, 3);
		gc.restore();
	}

	public static final int STEP_HOME = 0;

	public static final int STEP_UP = 1;

	public static final int STEP_DOWN = 2;

	public static final int STEP_END = 3;

	public void navigate(int step) {
		switch (step) {
		case STEP_HOME:
			model.setFirstVisible(0);
			break;

		case STEP_UP:
			if (model.getFirstVisible() <= 0)
				break;

			int prevVisibleIndex = model.getFirstVisible() - 1;
			// Hidden rows are skipped; if all earlier rows are hidden, the position stays
			// unchanged.
			while (prevVisibleIndex >= 0 && model.isHidden(prevVisibleIndex)) {
				prevVisibleIndex--;
			}
			if (prevVisibleIndex >= 0)
				model.setFirstVisible(prevVisibleIndex);
			break;

		case STEP_DOWN:
			int max = lastFullyVisibleRow();

			// Nothing to do once the last row, add row included, already fits.
			if (max >= getRowCount() - 1)
				break;

			int nextVisibleIndex = model.getFirstVisible() + 1;
			// The bound is getCount(), so the add row never becomes the first visible row.
			int endIndex = model.getCount();
			while (nextVisibleIndex < endIndex
					&& model.isHidden(nextVisibleIndex)) {
				nextVisibleIndex += 1;
			}
			if (nextVisibleIndex < endIndex) {
				model.setFirstVisible(nextVisibleIndex);
			}
			break;

		case STEP_END:
			// Resets to the start, then asks the next paint's ensureFocusVisible to scroll forward
			// until the last row fits.
			model.setFirstVisible(0);
			setFocusRow(getRowCount() - 1);
			break;
		}
	}

	void toggleRow(int row) {

		// The active row stays selected whatever its state; any other row flips.
		model.setSelected(row,
				row == model.getActiveIndex()
						|| !model.isSelected(row));
		repaint(cellArea);
	}

	public void configure(boolean mysql, boolean dropdown)
			throws CollationException {

	}

	public ClipRect getClientBounds() {
		// Example: a 400x300 client area gives a 393x293 rectangle at the same origin.
		return new ClipRect(clientBounds.left,
				clientBounds.top, clientBounds.width - DIVIDER_WIDTH, clientBounds.height
						- DIVIDER_WIDTH);
	}

	public void applySplitSize(Point2 point) {
	}

	private void computeRowOffsets(SizeProvider sizeProvider) {
		int editingRow = model.getCount();
		int count = getRowCount();

		// Grows with 50% headroom: 10 rows need 11 entries and get an array of 16.
		if (rowOffsets.length < count + 1) {
			rowOffsets = new int[count + 1 + count / 2];
		}

		rowOffsets[0] = 0;

		for (int i = 0; i < count; i++) {
			if (i == editingRow) {
				// The add row has a fixed width of 36.
				rowOffsets[i + 1] = rowOffsets[i] + 36;
				continue;
			}
			if (!(model.isHidden(i))) {
				model.getLabel(i, cellText);
				// Width is the label width plus one strip height for padding and the slanted edge,
				// plus the icon and a 2-pixel gap when there is one: text 40 at height 20 gives
				// 60.
				rowOffsets[i + 1] = rowOffsets[i]
						+ sizeProvider.getTextWidth(cellText)
						+ cellArea.height;

				RichText richText = model.getIcon(i);
				if (richText != null) {
					rowOffsets[i + 1] += richText.getWidth() + 2;
				}
			} else {
				rowOffsets[i + 1] = rowOffsets[i];
			}
		}

		needsRowLayout = false;
	}

	/**
	 * Scrolls first-visible forward one unhidden row at a time until focusRow fits in the rows
	 * lastFullyVisibleRow counts as fully shown, then clears focusRow. It needs current rowOffsets, so
	 * computeRowOffsets must run first.
	 */
	private void ensureFocusVisible() {

		if (needsRowLayout)
			throw new AssertionError();

		int editingRow = model.getCount();
		int count = getRowCount();

		// An out-of-range row is dropped; a row before the first visible one becomes the first
		// visible one directly, needing no forward scan.
		if (focusRow < 0 || focusRow >= count) {
			focusRow = -1;
		} else if (focusRow < model.getFirstVisible()) {
			model.setFirstVisible(focusRow);
			focusRow = -1;
		}

		while (true) {
			int firstRow = model.getFirstVisible();

			// Pulls the view back by half the strip height, rounded up, so the previous row's tail
			// shows: rowOffsets[3] 180 at height 30 gives 165.
			scrollOffset = firstRow != 0 ? rowOffsets[firstRow]
					- (cellArea.height + 1) / 2 : 0;

			// Scroll forward until the focus row fits
			if (focusRow >= 0) {
				if (focusRow < firstRow)
					throw new AssertionError();

				int lastRow = lastFullyVisibleRow();
				if (focusRow > lastRow) {
					boolean focusedIsEnd = focusRow == editingRow;
					boolean lastIsPrev = lastRow == focusRow - 1;

					int nextRowToCenter = firstRow + 1;
					// The next first-visible row is the next unhidden one, kept below getCount()
					// so the add row never becomes first.
					while (nextRowToCenter < editingRow
							&& model.isHidden(nextRowToCenter)) {
						nextRowToCenter++;
					}
					if (nextRowToCenter < editingRow
							&& nextRowToCenter != firstRow) {
						model.setFirstVisible(nextRowToCenter);
					}
					// When the add row is wanted and the row before it already fits, the target
					// drops to that row, which ends the loop on the next pass.
					if (focusedIsEnd && lastIsPrev) {
						focusRow--;
					}
				} else {
					focusRow = -1;
				}
			}

			if (focusRow < 0) {
				break;
			}
		}
		needsAdjust = false;
	}

	public CellFormat getTextStyle() {
		return textStyle;
	}

	/**
	 * Data and scroll state source for the view: row count, labels, icons, hidden and selected
	 * flags, the active row, the first visible row, and layout choices.
	 */
	public interface SheetModel {

		int getActiveIndex();

		int getCount();

		boolean isHidden(int row);

		boolean getLabel(int row, StringSink sink);

		RichText getIcon(int row);

		boolean isSelected(int row);

		/**
		 * Stores the scroll position; the view reads it back through getFirstVisible and keeps no
		 * copy.
		 */
		void setFirstVisible(int row);

		int getFirstVisible();

		void setSelected(int row, boolean selected);

		boolean showVerticalScrollBar();

		boolean showHorizontalScrollBar();

		boolean showSplit();

		boolean isEditable();

		boolean hasAddRow();

		boolean isProtected();

		/**
		 * Splitter positions as x and y; 0 on an axis means no splitter there.
		 */
		Point2 getSplitSize();

		void setSplitSize(int rowIndex, int selectedRowIndex);

		void setActiveIndex(int selectionModel);

		/**
		 * Fraction of the main bottom pane given to the tabs in dropdown mode.
		 */
		double getAreaRatio();

		void setAreaRatio(double ratio);

		/**
		 * Compared with MODE_NONE, MODE_DROPDOWN and MODE_INCREMENT.
		 */
		short getMode();
	}
}
