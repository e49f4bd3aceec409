package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.GRObject;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;
import com.mirafen.drawing.DrawingView;
import com.mirafen.grid.MouseMode;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.CharPropertyTable;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.LayoutSettings;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextLayoutBase;

import java.awt.Adjustable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The sheet window of a sheet component: the panes that show the active sheet of a workbook (the
 * first-commit callers call it the "SheetView" of the component). It is the root view part the
 * component paints (PrintSource.view) and owns the controller that gets the component's input,
 * the EditHost.
 *
 * A component is put together with
 * <pre>
 *   Grid grid = new Grid(component, workbook);   // component: a cursors.SheetComponent
 * </pre>
 * which sets the component's source to the workbook's collation and attaches the grid as its view
 * and the grid's EditHost as its controller.
 *
 * The panes are SheetPainters. Pane 3 is always shown; with a split the panes 0 to 2 show the
 * parts before the split (bit 0 clear: above a horizontal split, bit 1 clear: left of a vertical
 * split). Frozen rows and columns are laid out inside the panes by their axis layouts.
 *
 * The grid listens to the workbook (SheetListener) and paints again when the workbook changes.
 */
public class Grid extends com.mirafen.grid.SelectionModel implements SheetListener, DrawingView.OffsetView {

    /** true while the grid is in design mode (controls are edited, not used) */
    private static boolean designMode;

    /** true while a long operation runs and no input may start another */
    private static boolean busy;

    private final Workbook workbook;

    private final SelectionModel selectionModel;

    private final EditHost editHost;

    /** the box that shows the note of the active cell */
    private final CommentPane commentPane;

    private final SheetPainter[] panes = new SheetPainter[4];

    private Sheet2 attachedSheet;

    private int activePane = 3;

    /** guards the view settings while a pane writes its scroll position into them */
    final ReentrantLock updateLock = new ReentrantLock();

    /** the scroll range of the horizontal (1) and the vertical (0) scroll bar */
    final int[] scrollMaximums = new int[2];

    /** set when the layout changed and the scroll bars need their values again */
    boolean needsRecalc;

    /** true while typed keys are not taken (a dialog of the grid is open) */
    boolean inputSuppressed;

    /** false while the pointer tools are turned off */
    boolean toolsEnabled = true;

    /** true while the grid updates itself; editor moves are not reported then */
    boolean updating;

    /** true when a press on the row header snaps to whole rows */
    boolean snapEnabled;

    /** the comment and status decorations of the window, null for none */
    Object decorations;

    /** the drop-down button of the active cell's list rule, null while the cell has none */
    private CellEditor listButton;

    /** the drawing layer of the window (its shapes, pictures and controls), null for none */
    private com.mirafen.drawing.SheetView drawingLayer;

    /** what the drawing layer shows: the sheet's objects over the shown panes */
    private com.mirafen.drawing.SheetModel drawingModel;

    private int updateDepth;

    private boolean paneDirty;

    /** the width of the row headings and the height of the column headings set on the View, in pixels; -1 automatic */
    public int headingWidth = -1, headingHeight = -1;

    private int options;

    private final EditBarModel editBar = new EditBarModel();

    private EditorDrawable activeEditor;

    private EditorDrawable drawable;

    private Adjustable horizontalBar;

    private Adjustable verticalBar;

    private final ClipRect scratch = new ClipRect();

    private final Rect trackRect = new Rect();

    private final Rect cellRect = new Rect();

    private final CellRange scratchRange = new CellRange();

    /**
     * A sheet window over the workbook on the given component: the component gets the
     * workbook's collation as its source, this grid as its view and the grid's EditHost as its
     * controller.
     */
    public Grid(PrintSource component, Workbook workbook) {
        super(null, component);
        this.workbook = workbook;
        if (component != null && component.getSource() == null) {
            component.setSource(workbook.getCollation());
        }
        // the panes first: taking the selection over tells this grid to repaint
        for (int i = 0; i < 4; i++) {
            this.panes[i] = new SheetPainter(i);
        }
        this.selectionModel = workbook.newSelection(this);
        workbook.addWatcher(this);
        this.editHost = new EditHost(this);
        this.commentPane = editHost.commentInner();
        addChild(commentPane, false);
        setColorPalette(workbook.getPalette());
        if (component != null) {
            component.attachLayout(this, this.editHost);
        }
    }

    // ------------------------------------------------------------------ the model

    public Workbook workbook() {
        return workbook;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /** the window's selected sheets and its active sheet */
    public SelectionModel selectionModel() {
        return selectionModel;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public Sheet2 activeSheet() {
        Sheet2 sheet = selectionModel.getActiveSheet();
        return sheet != null ? sheet : workbook.getSheet(0);
    }

    public Sheet2 getActiveSheet() {
        return activeSheet();
    }

    public Sheet2 getCurrentCell() {
        return activeSheet();
    }

    public Sheet2 getSheet() {
        return activeSheet();
    }

    /**
     * Makes the sheet the active one; an edit in progress is committed first.
     */
    public void setActiveSheet(Sheet2 sheet) {
        if (sheet == null || sheet == activeSheet()) {
            return;
        }
        editHost.tryCommit(true, false);
        selectionModel.setActiveIndex(sheet.index());
        for (int i = 0; i < selectionModel.flags().length; i++) {
            if (i != sheet.index()) {
                selectionModel.setSelected(i, false, false);
            }
        }
        attachPanes();
        repaintAll();
    }

    /** the window settings of the active sheet */
    public SheetView viewModel() {
        return activeSheet().viewOrDefault(selectionModel);
    }

    public SheetView getViewSettings() {
        return viewModel();
    }

    public SheetView getCurrentProps() {
        return viewModel();
    }

    public SheetView getSheetOptions() {
        return viewModel();
    }

    /** the cell selection of the active sheet */
    public SelectionList selection() {
        return viewModel().selection();
    }

    public SelectionList getSelection() {
        return selection();
    }

    /** the cells an edit of the selection changes: a copy of the cell selection as it is now */
    public RangeSet getSelection(Object unused) {
        SelectionList sel = selection();
        CopyInfo settings = getWorkbook().getCalcSettings();
        SelectionList copy = (SelectionList) sel.duplicate(settings);
        copy.copyValue(sel, settings);
        return copy;
    }

    public RangeSet getSelections() {
        return selection();
    }

    /**
     * What an undoable edit keeps of the window besides the workbook: the active sheet and a
     * copy of its cell selection, so that undo and redo put the cursor back.
     */
    public Object saveCalcState(CopyInfo settings) {
        SelectionList sel = selection();
        SelectionList copy = (SelectionList) sel.duplicate(settings);
        copy.copyValue(sel, settings);
        return new Object[] { activeSheet(), copy };
    }

    /** Puts back the active sheet and the cell selection saveCalcState kept. */
    public void restoreCalcState(Object state, CopyInfo settings) {
        if (!(state instanceof Object[])) {
            return;
        }
        Object[] saved = (Object[]) state;
        if (saved[0] instanceof Sheet2 && ((Sheet2) saved[0]).workbook == workbook) {
            setActiveSheet((Sheet2) saved[0]);
        }
        if (saved[1] instanceof SelectionList) {
            SelectionList sel = selection();
            sel.copyValue((SelectionList) saved[1], settings);
            sel.fireChanged();
        }
        repaintAll();
    }

    public SelectionList getActiveStyles() {
        return selection();
    }

    /** the number of selected sheets */
    public int selectedSheetCount() {
        return Math.max(1, selectionModel.getSelectedCount());
    }

    /** the component the grid paints on */
    public PrintSource getDocument() {
        return owner;
    }

    public EditHost editHost() {
        return editHost;
    }

    public EditHost getGridView() {
        return editHost;
    }

    /** the controller of the grid */
    public EditHost getController() {
        return editHost;
    }

    public EditHost getActiveHandler() {
        return editHost;
    }

    public Grid getGrid() {
        return this;
    }

    /**
     * The drawing layer of the window (the shapes, pictures and controls of the active sheet over
     * its panes), made once the sheet has drawing objects; null while it has none.
     */
    public com.mirafen.drawing.SheetView drawingLayer() {
        Sheet2 sheet = attachedSheet;
        if (drawingLayer == null && sheet != null && sheet.hasDrawings()) {
            com.mirafen.drawing.SheetModel model = new com.mirafen.drawing.SheetModel(sheet.getCurrentState()) {
                /** a control gets the view that shows its button (a check box its own), a chart its chart window */
                @Override
                public com.mirafen.drawing.ShapeView createView(com.mirafen.drawing.FormattedCell cell,
                        com.mirafen.drawing.FormView.OffsetView container) {
                    return cell instanceof CheckBoxEditor ? new CheckBoxEditorFactory(Grid.this, owner)
                        : cell instanceof SheetContext ? new FormulaEditorCell(Grid.this, owner)
                        : new ShapeView(Grid.this, owner);
                }

                /** the selected objects are those of the window's cell selection (selecting cells clears them) */
                @Override
                public com.mirafen.drawing.SelectionSet getSelection() {
                    return selection().getSelection();
                }
            };
            drawingModel = model;
            drawingLayer = new com.mirafen.drawing.SheetView(workbook.takeDrawContext(), model);
            if (owner instanceof com.mirafen.cursors.SheetComponent) {
                drawingLayer.host = ((com.mirafen.cursors.SheetComponent) owner).getContainer();
            }
        }
        return drawingLayer;
    }

    /** the window itself shows the pivot tables of its sheets */
    public Grid pivotLayer() {
        return this;
    }

    /** the grid itself is the owner of the parts it hosts (the formula bar) */
    /** the layout of the window's formula bar */
    public EditBarModel getEditBar() {
        return editBar;
    }

    public Grid getGridOwner() {
        return this;
    }

    public CollationSource getContext() {
        return workbook.getCollation();
    }

    /** the component, for prompts and dialogs */
    public PrintSource getEnvironment() {
        return owner;
    }

    public PrintSource dialogs() {
        return owner;
    }

    public static boolean isDesignMode() {
        return designMode;
    }

    public static boolean isBusy() {
        return busy;
    }

    /** true when the user may edit in the window */
    public boolean isEditable() {
        return toolsEnabled && !isDesignMode();
    }

    /** the option bits of the window (8192: pivot tables show their field borders) */
    public boolean isOptionSet(int bits) {
        return (options & bits) != 0;
    }

    /** the first pivot table of the active sheet, null when it has none */
    public com.mirafen.pivot.Worksheet getPivotTable() {
        Sheet2 sheet = activeSheet();
        return sheet.pivotCount() > 0 ? sheet.getPivot(0) : null;
    }

    public CharPropertyTable getCharProperties() {
        return CharPropertyTable.getInstance(workbook.getCollation());
    }

    // ------------------------------------------------------------------ panes

    /**
     * The pane with the given index, attached to the active sheet and laid out for the given
     * parts (mode bits 1 rows, 2 columns, 4 scroll range; 127 all).
     */
    public SheetPainter painter(int pane, int mode) {
        SheetPainter p = panes[pane & 3];
        if (p.sheet != activeSheet()) {
            attachPanes();
        }
        if (mode != 0 && p.needsRefresh(mode)) {
            boolean bound = p.graphics != null;
            SizeProvider sp = null;
            if (!bound && owner != null) {
                sp = owner.createScreenContext();
                if (sp != null) {
                    p.bindGraphics(sp);
                }
            }
            try {
                if (p.graphics != null) {
                    p.refreshLayout(mode);
                }
            } finally {
                if (sp != null) {
                    p.releaseGraphics();
                    owner.releaseContext(sp);
                }
            }
        }
        return p;
    }

    public SheetPainter getPane(int pane, int mode) {
        return painter(pane, mode);
    }

    public SheetPainter getPaneWithMode(int pane, int mode) {
        return painter(pane, mode);
    }

    /**
     * The index of the shown pane whose cells hold the point, -1 for none.
     */
    public int paneAt(int x, int y) {
        for (int i = 3; i >= 0; i--) {
            SheetPainter p = panes[i];
            if (p.sheet != null && p.isPaneVisible() && p.viewRect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    public int findPane(int x, int y) {
        return paneAt(x, y);
    }

    /**
     * The pane at the point; with nearest a point outside every pane gives the pane nearest to it.
     */
    public int findPane(int x, int y, boolean nearest) {
        int pane = paneAt(x, y);
        return pane < 0 && nearest ? findNearestPane(x, y) : pane;
    }

    public int findNearestPane(int x, int y) {
        int best = 3;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            SheetPainter p = panes[i];
            if (p.sheet == null || !p.isPaneVisible()) {
                continue;
            }
            Rect r = p.viewRect;
            long dx = x < r.left ? r.left - x : x >= r.right ? x - r.right + 1 : 0;
            long dy = y < r.top ? r.top - y : y >= r.bottom ? y - r.bottom + 1 : 0;
            long d = dx * dx + dy * dy;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * The shown pane that has the cell laid out, the active pane when none has.
     */
    public int indexAt(int row, int col) {
        for (int i = 3; i >= 0; i--) {
            SheetPainter p = panes[i];
            if (p.sheet != null && p.isPaneVisible() && p.columns.count > 0 && p.rows.count > 0
                && row >= p.columns.getFirstVisible() && row <= p.columns.getLastVisible()
                && col >= p.rows.getFirstVisible() && col <= p.rows.getLastVisible()) {
                return i;
            }
        }
        return activePane;
    }

    public boolean isPaneVisible(int pane) {
        SheetPainter p = panes[pane & 3];
        return p.sheet != null && p.isPaneVisible();
    }

    public int activePane() {
        return activePane;
    }

    public int getActivePane() {
        return activePane;
    }

    public int getCurrentPane() {
        return activePane;
    }

    public void setActivePane(int pane) {
        if (pane >= 0 && pane != activePane && isPaneVisible(pane)) {
            activePane = pane;
            refreshView();
        }
    }

    /**
     * Makes the pane active; with scroll the active cell is brought into it.
     */
    public void activatePane(int pane, boolean scroll) {
        setActivePane(pane);
        if (scroll) {
            SelectionList sel = selection();
            scrollIntoView(activePane, sel.activeRow(), sel.activeCol());
        }
    }

    public void setTopIndex(int pane) {
        setActivePane(pane);
    }

    /** the pane a pick starts in; the cell is where the press lies */
    public void setPickPane(int pane, Cell2 cell) {
        setActivePane(pane);
    }

    /** after a drag the main pane is the active one again */
    public void clearPanePosition() {
        activePane = 3;
    }

    /** the scroll range a pane keeps beyond the used area */
    public int getScrollLimit(int pane) {
        return scrollMaximums[pane & 1 ^ 1];
    }

    /**
     * Attaches the panes to the active sheet, with the view settings of this window.
     */
    void attachPanes() {
        Sheet2 sheet = activeSheet();
        attachedSheet = sheet;
        if (drawingLayer != null) {
            drawingLayer.destroy();
            drawingLayer = null;
            drawingModel = null;
        }
        for (int i = 0; i < 4; i++) {
            panes[i].attach(sheet, selectionModel, this, owner, false, false);
        }
        activePane = 3;
        invalidateLayout();
    }

    /** the split offsets (or frozen counts) the panes were laid out with */
    private int shownSplitX, shownSplitY;

    /**
     * The panes take the zoom and the frozen rows and columns of the sheet's view when they are
     * attached, and its split when they are laid out: true when they no longer match the view.
     */
    private boolean panesStale() {
        SheetView settings = viewModel();
        return attachedSheet != activeSheet() || panes[3].zoomPercent != settings.getZoom()
                || panes[3].rows.frozenCount != settings.getRowFrozenCount(3)
                || panes[3].columns.frozenCount != settings.getColumnFrozenCount(3)
                || shownSplitX != settings.getRowSpan() || shownSplitY != settings.getColumnSpan();
    }

    @Override
    public void layoutComponents() {
        if (panesStale()) {
            attachPanes();
        }
        getBounds(scratch);
        SheetView settings = viewModel();
        shownSplitX = settings.getRowSpan();
        shownSplitY = settings.getColumnSpan();
        int splitX = 0;
        int splitY = 0;
        if (!settings.isEditing()) {
            // the split is kept in twips: at the workbook's resolution, as the panes' metrics
            if (settings.hasVerticalSplit()) {
                splitX = Math.min(scratch.width, settings.getViewport().x * workbook.getDefaultFontIndex() / 1440);
            }
            if (settings.hasHorizontalSplit()) {
                splitY = Math.min(scratch.height, settings.getViewport().y * workbook.getDefaultStyleIndex() / 1440);
            }
        }
        ClipRect r = new ClipRect();
        for (int i = 0; i < 4; i++) {
            // pane 3 is the top left one (with both heading bands): bit 2 marks the left panes,
            // bit 1 the top ones; without a split the left and top panes take the whole width
            boolean right = (i & 2) == 0;
            boolean bottom = (i & 1) == 0;
            int left = right ? scratch.left + splitX : scratch.left;
            int width = right ? (splitX > 0 ? scratch.width - splitX : 0) : (splitX > 0 ? splitX : scratch.width);
            int top = bottom ? scratch.top + splitY : scratch.top;
            int height = bottom ? (splitY > 0 ? scratch.height - splitY : 0) : (splitY > 0 ? splitY : scratch.height);
            r.set(left, top, Math.max(0, width), Math.max(0, height));
            panes[i].setViewBounds(r);
        }
        needsRecalc = true;
    }

    @Override
    public void paintContent(SizeProvider sp, int x, int y, int w, int h) {
        if (panesStale()) {
            attachPanes();
            ensureLayout();
        }
        ClipRect clip = new ClipRect(x, y, w, h);
        for (int i = 0; i < 4; i++) {
            SheetPainter p = panes[i];
            if (!p.isPaneVisible()) {
                continue;
            }
            scratch.set(p.viewRect);
            if (!scratch.intersect(clip)) {
                continue;
            }
            sp.save();
            try {
                sp.clipRect(scratch.left, scratch.top, scratch.width, scratch.height, false);
                p.bindGraphics(sp);
                p.paint(scratch.left, scratch.top, scratch.width, scratch.height);
            } finally {
                if (p.graphics != null) {
                    p.releaseGraphics();
                }
                sp.restore();
            }
        }
        com.mirafen.drawing.SheetView layer = drawingLayer();
        if (layer != null) {
            // the objects are laid out over the shown panes, bound to the canvas while they paint
            for (int i = 0; i < 4; i++) {
                boolean shown = panes[i].isPaneVisible();
                drawingModel.setLayout(i, shown ? panes[i] : null);
                if (shown) {
                    panes[i].bindGraphics(sp);
                }
            }
            try {
                // the layer draws through its renderer over the window's canvas
                com.mirafen.drawing.ScaledPainter painter = new com.mirafen.drawing.ScaledPainter();
                painter.setSheet(sp);
                layer.paintPanes(painter, x, y, w, h);
            } finally {
                for (int i = 0; i < 4; i++) {
                    if (panes[i].graphics != null) {
                        panes[i].releaseGraphics();
                    }
                }
            }
        }
        placeComment();
        super.paintContent(sp, x, y, w, h);
        if (needsRecalc) {
            updateScrollbars(false);
        }
    }

    /**
     * Places the note box beside the active cell while the cell has a note and is in view; else
     * the box has no room.
     */
    private void placeComment() {
        Rect r = new Rect();
        String note = commentPane.getNote();
        if (note.length() > 0 && cellBounds(activeRow(), activeCol(), activeRow(), activeCol(), r) != 0) {
            commentPane.setBounds(r.right + 8, r.top, 160, 80);
        } else {
            commentPane.setBounds(0, 0, 0, 0);
        }
    }

    private boolean selectionShown = true;

    /** whether the panes show the selection (shading and frame) */
    public void setSelectionShown(boolean shown) {
        selectionShown = shown;
        repaintAll();
    }

    public boolean isSelectionShown() {
        return selectionShown;
    }

    /**
     * Builds the paint state of a pane: the cell of every laid-out row and column, the
     * selection and the cell being edited.
     */
    PaintLayout buildLayout(PaintLayout layout, int[] rowIndices, int[] colIndices, boolean colHeadings,
            boolean rowHeadings, boolean formulaView) {
        if (layout == null) {
            layout = new PaintLayout();
        }
        layout.build(activeSheet(), selectionShown ? selection() : null, rowIndices, colIndices, formulaView,
            editHost.isEditing() && !editHost.isCursorEditing() ? selection() : null);
        return layout;
    }

    // ------------------------------------------------------------------ cells and navigation

    public int activeRow() {
        return selection().activeRow();
    }

    public int activeCol() {
        return selection().activeCol();
    }

    /**
     * The active cell, to read its formula text and write its content.
     */
    public ActiveCell activeCell() {
        return new ActiveCell(activeSheet(), activeRow(), activeCol());
    }

    /**
     * What an edit reads and writes of the active cell.
     */
    public class ActiveCell {
        private final Sheet2 sheet;
        private final int row;
        private final int col;

        ActiveCell(Sheet2 sheet, int row, int col) {
            this.sheet = sheet;
            this.row = row;
            this.col = col;
        }

        /** the text the cell is edited as: its formula with '=', or its value */
        public String formulaText() throws CellException {
            StringSink sink = new StringSink();
            sheet.getCellEditText(row, col, false, sink);
            return sink.toString();
        }

        /**
         * Enters the text the user typed into the cell (a number, a date, a formula or text, as
         * the sheet reads an entry, with the cell's validation), with its font runs (null for
         * plain text); returns the change flags of the sheet's entry (0x10: no rich text kept).
         */
        public int setContent(StringSink text, com.mirafen.textlayout.FormatRuns runs) throws CellException {
            StringSink entry = text;
            if (runs != null) {
                for (int i = 0; i < runs.size(); i++) {
                    runs.set(i, sheet.getBook().internFont(runs.get(i)));
                }
                entry = new com.mirafen.core.ArgumentSink(text, runs);
            }
            // the entry is one undo step, recorded once it succeeded
            UndoableEdit edit = editHost.isUndoEnabled() ? UndoableEdit.createReplace(Grid.this, "Entry") : null;
            try {
                int flags = sheet.evaluateCell(Grid.this, sheet.getWorkbook().getFormatOptions(), row, col, entry);
                editHost.commitEdit(edit);
                edit = null;
                return flags;
            } finally {
                if (edit != null) {
                    edit.dispose();
                }
            }
        }
    }

    /**
     * The pixel bounds of the cells row1..row2, col1..col2 in the active pane; 1 when they are
     * shown there, 0 when they are out of view, 2 when they are partly in view.
     */
    public int cellBounds(int row1, int col1, int row2, int col2, Rect out) {
        SheetPainter p = painter(activePane, 35);
        if (p.columns.count == 0 || p.rows.count == 0) {
            return 0;
        }
        int status = p.computeRect(row1, col1, row2, col2, out, true, true);
        out.left++;
        out.top++;
        return status;
    }

    /**
     * Selects top..bottom, left..right with the anchor and the focus cell; go brings the focus
     * into view. Returns true when the selection was set.
     */
    public boolean select(int top, int left, int bottom, int right, int anchorRow, int anchorCol, int focusRow,
            int focusCol, boolean go) {
        SelectionList sel = selection();
        sel.setFullRange(top, left, bottom, right, anchorRow, anchorCol, focusRow, focusCol);
        if (go) {
            scrollIntoView(activePane, focusRow, focusCol);
        }
        repaintSelection();
        return true;
    }

    public boolean selectRange(int top, int left, int bottom, int right, int anchorRow, int anchorCol, int focusRow,
            int focusCol, boolean go) {
        return select(top, left, bottom, right, anchorRow, anchorCol, focusRow, focusCol, go);
    }

    /** selects the range with its first cell active */
    public void setSelectionRange(Range range) {
        SelectionList sel = selection();
        int row = sel.activeRow();
        int col = sel.activeCol();
        if (!range.containsCell(row, col)) {
            row = range.getFirstRow();
            col = range.getFirstCol();
        }
        select(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), row, col, row,
            col, false);
    }

    public void scrollToSelection() {
        SelectionList sel = selection();
        scrollIntoView(activePane, sel.activeRow(), sel.activeCol());
    }

    /**
     * Scrolls the pane so that the cell is in view.
     */
    public void scrollIntoView(int pane, int row, int col) {
        SheetPainter p = painter(pane, 0);
        boolean moved = false;
        // the frozen rows and columns are always in view
        if (row >= p.columns.frozenCount) {
            moved |= p.columns.requestIndex(row);
        }
        if (col >= p.rows.frozenCount) {
            moved |= p.rows.requestIndex(col);
        }
        if (moved) {
            refreshView();
        }
    }

    public void showCell(int row, int col, boolean go) {
        scrollIntoView(activePane, row, col);
    }

    public void scrollToRow(int row) {
        painter(activePane, 0).columns.setFirstPos(Math.max(0, row));
        refreshView();
    }

    public void scrollToCol(int col) {
        painter(activePane, 0).rows.setFirstPos(Math.max(0, col));
        refreshView();
    }

    public int firstVisibleRow() {
        return painter(activePane, 1).columns.first();
    }

    public int firstVisibleCol() {
        return painter(activePane, 2).rows.first();
    }

    /**
     * Moves the view by pages or lines: kind 1 one line up (backward), 0 one line down, 3 a page
     * up, 2 a page down; vertical moves rows, otherwise columns. With extend the active cell
     * follows the view.
     */
    public void moveSelection(boolean vertical, boolean unused, int kind, int count, boolean extend) {
        SheetPainter p = painter(activePane, 3);
        AxisLayout axis = vertical ? p.columns : p.rows;
        int first = axis.first();
        int target;
        int page = Math.max(1, axis.last() - first);
        switch (kind) {
            case 0:
                target = first + Math.max(1, count);
                break;
            case 1:
                target = first - Math.max(1, count);
                break;
            case 2:
                target = first + page;
                break;
            case 3:
                target = first - page;
                break;
            default:
                target = first;
                break;
        }
        target = Math.max(0, Math.min(target, axis.maxIndex));
        axis.setFirstPos(target);
        p.refreshLayout(vertical ? 1 : 2);
        refreshView();
    }

    /**
     * The mouse wheel turned: units lines forward (forward true) or back along the rows
     * (vertical) or the columns.
     */
    public void scrollBy(boolean vertical, boolean lines, int forward, int unused, boolean extend, int units) {
        moveSelection(vertical, lines, forward == 1 ? 0 : 1, units, extend);
    }

    /** the tool state bits of the window (bit 0: the wheel scrolls columns) */
    public int toolState() {
        return 0;
    }

    /**
     * Keys the window handles before the controller: none; true would mean the key was taken.
     */
    public boolean handleKey(boolean alt, int key) {
        return false;
    }

    @Override
    public void onScroll(Adjustable bar, int value, boolean committed) {
        if (bar == null) {
            return;
        }
        if (bar == verticalBar || bar.getOrientation() == Adjustable.VERTICAL) {
            scrollToRow(value);
        } else {
            scrollToCol(value);
        }
    }

    /**
     * The scroll bars the grid keeps in step with its panes.
     */
    public void setScrollBars(Adjustable horizontal, Adjustable vertical) {
        this.horizontalBar = horizontal;
        this.verticalBar = vertical;
        updateScrollbars(true);
    }

    void ensureScrollbars() {
        needsRecalc = true;
    }

    /**
     * Brings the scroll bars to the position and extent of the main pane.
     */
    void updateScrollbars(boolean force) {
        needsRecalc = false;
        SheetPainter p = panes[activePane];
        if (p.sheet == null) {
            return;
        }
        setBar(verticalBar, p.columns);
        setBar(horizontalBar, p.rows);
    }

    private static void setBar(Adjustable bar, AxisLayout axis) {
        if (bar instanceof javax.swing.JScrollBar && axis.count > 0) {
            int first = axis.first();
            int extent = Math.max(1, axis.last() - first + 1);
            int max = Math.max(first + extent, Math.min(axis.maxIndex + 1, Math.max(axis.getLastVisible() + extent, 100)));
            ((javax.swing.JScrollBar) bar).setValues(first, extent, 0, max);
        }
    }

    /** a pane scrolled: the panes that share its rows or columns take their first lines from the view */
    void syncScroll() {
        SheetView settings = getViewSettings();
        for (int i = 0; i < 4; i++) {
            SheetPainter p = panes[i];
            if (p.sheet == null) {
                continue;
            }
            if (p.columns.anchor.getPosition() != settings.getColumnFirstPos(i)) {
                p.columns.setFirstPos(settings.getColumnFirstPos(i));
            }
            if (p.rows.anchor.getPosition() != settings.getRowFirstPos(i)) {
                p.rows.setFirstPos(settings.getRowFirstPos(i));
            }
        }
        needsRecalc = true;
    }

    // ------------------------------------------------------------------ painting requests

    public void repaintAll() {
        for (int i = 0; i < 4; i++) {
            panes[i].invalidateLayout();
        }
        invalidateLayout();
        // the formula bar, the name box and the list button follow on the next synchronize
        if (owner != null) {
            owner.requestRepaint();
        }
        refreshView();
    }

    public void repaintSelection() {
        // the formula bar and the name box follow the active cell on the next synchronize
        editHost.invalidate();
        if (owner != null) {
            owner.requestRepaint();
        }
        refreshView();
    }

    public void repaint(Rect r) {
        invalidateArea(r.left, r.top, r.right - r.left + 1, r.bottom - r.top + 1);
    }

    public void invalidateRect(int x, int y, int w, int h) {
        invalidateArea(x, y, w, h);
    }

    public void invalidateView() {
        refreshView();
    }

    public void invalidateEditor() {
        refreshView();
    }

    void onZoomChanged() {
        repaintAll();
    }

    void setPaneDirty(boolean dirty) {
        this.paneDirty = dirty;
    }

    /** brings the editor and the view up to date after a change of the selection or the edit */
    public void updateView() {
        if (updateDepth == 0) {
            editHost.refreshIfNeeded();
            refreshView();
        }
    }

    public void beginUpdate() {
        updateDepth++;
        updating = true;
    }

    public void endUpdate() {
        if (updateDepth > 0 && --updateDepth == 0) {
            updating = false;
            refreshView();
        }
    }

    public void refresh() {
        repaintAll();
    }

    public void requestFocus() {
        if (owner != null) {
            owner.requestContainerFocus();
        }
    }

    public boolean isFocus() {
        return owner != null && owner.isFocused();
    }

    /** the input handler that has the keyboard in this window: the component's controller */
    public com.mirafen.grid.ShapeUI getFocusedUI() {
        return owner != null && owner.controller != null ? owner.controller : editHost;
    }

    public void addComponent(Object component, boolean track, int position) {
        if (owner != null) {
            owner.addComponent(component, track, position);
        }
    }

    public void removeComponent(Object component, boolean track) {
        if (owner != null) {
            owner.removeComponent(component, track);
        }
    }

    /** the in-cell editor or text editor of the window, null for none */
    public void setActiveEditor(EditorDrawable editor) {
        this.activeEditor = editor;
        refreshView();
    }

    public void setDrawable(EditorDrawable drawable) {
        this.drawable = drawable;
    }

    /** the popup of an edit that is open, null for none */
    public EditorDispatcher activePopup() {
        return editHost.getDispatcher().isOpen() ? editHost.getDispatcher() : null;
    }

    /** gets the window ready for an edit of the active cell: the cell is brought into view */
    public void prepareEdit() {
        scrollToSelection();
    }

    public void stopEditing() {
        editHost.tryCommit(true, false);
    }

    /** the rectangle a resize line is drawn in */
    public Rect getTrackRect() {
        return trackRect;
    }

    /** draws (or, drawn again, erases) a resize line */
    public void drawTrackRect(Rect r) {
        SizeProvider sp = obtainGraphics();
        if (sp != null) {
            try {
                sp.invertRect(r.left, r.top, r.right - r.left, r.bottom - r.top);
            } finally {
                releaseGraphics(sp);
            }
        }
    }

    // ------------------------------------------------------------------ sheets

    /** the names of the sheets */
    public SheetNames sheetNames() {
        return new SheetNames(workbook);
    }

    /**
     * The names of a workbook's sheets.
     */
    public static class SheetNames {
        private final Workbook workbook;

        SheetNames(Workbook workbook) {
            this.workbook = workbook;
        }

        public void appendName(int index, StringSink sink) {
            sink.append(workbook.getSheet(index).getName());
        }
    }

    public void renameSheet(int index, String name) throws CellException {
        workbook.getSheet(index).renameSheet(name);
        refreshView();
    }

    /** the tab strip shows the tab at index */
    public void scrollTabsTo(int index) {
        refreshView();
    }

    // ------------------------------------------------------------------ messages

    public int showMessage(String message, String title, short mode) {
        return owner != null ? owner.showMessageBox(message, title, mode) : 0;
    }

    public void reportError(CellException e) {
        showMessage(e.getMessage(), e.getDescription(), (short) 0x201);
    }

    public void showError(CellException e) {
        reportError(e);
    }

    public void reportThrowable(Throwable t) {
        if (t instanceof CellException) {
            reportError((CellException) t);
        } else {
            showMessage(String.valueOf(t.getMessage()), t.getClass().getName(), (short) 0x201);
        }
    }

    // ------------------------------------------------------------------ SheetListener

    public void onRecalculate() {
        repaintAll();
    }

    public java.awt.Container getDrawing() {
        return null;
    }

    public TextLayoutBase getDrawingArea() {
        return owner != null ? owner.createTextLayout() : null;
    }

    public LayoutSettings getTextLayout() {
        return null;
    }

    public void onClear2() {
        repaintAll();
    }

    public void onStatusChange(boolean flag) {
    }

    public void onLayout(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth) {
        repaintAll();
    }

    public Object getHost() {
        return owner;
    }

    public void onScroll(int x, int y) {
        refreshView();
    }

    public void onObjectChanged(GRObject obj) {
        refreshView();
    }

    public void onRefresh2() {
        repaintAll();
    }

    public boolean onBeforeModify(CellModifyEvent.ModifyAction action, int first, int second, int third, int fourth,
            int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
        return false;
    }

    public void onAfterModify(CellModifyEvent.ModifyAction action, int first, int second, int third, int fourth,
            int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
        repaintAll();
    }

    public short onCellValue(Sheet2 sheet, int row, int col, short value, StringSink source, StringSink target) {
        return value;
    }

    public boolean onBeforeSave(Sheet2 sheet, int first, int second, int third, int fourth, boolean flag) {
        return false;
    }

    public boolean onAfterSave(Sheet2 sheet, int first, int second, int third, int fourth, boolean flag) {
        return false;
    }


    // ------------------------------------------------------------------ merged cells, bindings, controls

    /**
     * A source the cells of the window are bound to (data coming from outside the workbook).
     */
    public interface Binding {
        /** what the bound cells come from, null while unbound */
        Object getSource();
    }

    private Binding binding;

    public boolean hasBinding() {
        return binding != null;
    }

    public Binding getBinding() {
        return binding;
    }

    /** the sheet whose protection the tools respect */
    public Sheet2 getProtection() {
        return activeSheet();
    }

    public boolean isMergedAt(int row, int col) {
        return row >= 0 && col >= 0 && activeSheet().mergeAt(row, col) != null;
    }

    /** the merged area under the pointer, null for none */
    private Range mergedUnderPointer() {
        int x = editHost.getMouseX();
        int y = editHost.getMouseY();
        int pane = paneAt(x, y);
        if (pane < 0) {
            return null;
        }
        Cell2 cell = new Cell2();
        painter(pane, 127).pointToCell(x, y, cell, false, false);
        return activeSheet().mergeAt(cell.row, cell.col);
    }

    /**
     * Selects the merged area under the pointer as a whole, its top left cell active.
     */
    public void selectMergedRegion() {
        Range merged = mergedUnderPointer();
        if (merged != null) {
            select(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(), merged.getLastCol(),
                merged.getFirstRow(), merged.getFirstCol(), merged.getFirstRow(), merged.getFirstCol(), false);
        }
    }

    /** the reference of the merged area under the pointer, null for none */
    public String getMergedRegionLabel() {
        Range merged = mergedUnderPointer();
        if (merged == null) {
            return null;
        }
        StringSink sink = new StringSink();
        CellReferenceUtil.appendArea(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(),
            merged.getLastCol(), false, false, false, false, false, sink);
        return sink.toString();
    }

    /**
     * Opens the drop-down list of a control's button below its cell; the session ends when the
     * list closes.
     */
    public EventSession openSession(CellEditor.DropDownButton button) {
        button.grid = editHost;
        EventSession session = new EventSession(button);
        session.open();
        return session;
    }

    /**
     * The window is brought up to date after a change: the drop-down button of a list rule
     * follows the active cell.
     */
    @Override
    public void synchronize() {
        super.synchronize();
        showListButton();
    }

    /**
     * While the active cell has a list rule, a drop-down button lies at its right edge (a control
     * anchored to the cell, as an auto filter makes its buttons): it lists the rule's items and a
     * pick enters the item into the cell. Another cell made active takes it off.
     */
    private void showListButton() {
        Sheet2 sheet = activeSheet();
        int row = activeRow();
        int col = activeCol();
        DataValidation rule = sheet.findValidation(row, col);
        boolean list = rule != null && rule.getValidationType() == DataValidation.TYPE_LIST;
        if (listButton != null) {
            if (list && listButton.sheet == sheet && listButton.getSize().getFirstRow() == row
                    && listButton.getSize().getFirstColumn() == col) {
                return;
            }
            try {
                listButton.sheet.getCurrentState().unregister(listButton);
            } catch (com.mirafen.collation.BadArgumentException e) {
                // a button its sheet no longer holds is gone already
            }
            listButton = null;
        }
        if (!list) {
            return;
        }
        SizedState size = new SizedState();
        size.setFirstRow(row);
        size.setFirstColumn(col);
        size.setLastRow(row + 1);
        size.setLastColumn(col + 1);
        size.absolute = true;
        CellEditor button = new CellEditor(sheet, size);
        button.setFixed(true);
        SelectionState state = button.getCellState();
        state.setType(2);
        state.setPinned(true);
        // mode 6: a pick writes the item's text at the anchor, counted from the linked cell A1
        state.setMode((byte) 6);
        java.util.List<String> items = new java.util.ArrayList<String>();
        for (String item : sheet.listItems(rule)) {
            if (item.trim().length() > 0) {
                items.add(item);
            }
        }
        state.setListItems(items.toArray(new String[items.size()]));
        try {
            state.setSelection(workbook.getRecalcEngine().resolve(null, 0, new Range(0, 0, 0, 0)), false);
        } catch (CellException e) {
            return;
        }
        state.setAnchor(row, col);
        sheet.getCurrentState().register(button);
        button.setEnabled(true);
        listButton = button;
    }

    // ------------------------------------------------------------------ fitting rows and columns

    /**
     * Sets the width of each column col1..col2 to fit the widest text of its cells in the rows
     * row1..row2 (columns without text keep their width).
     */
    public void autoFitColumns(int row1, int col1, int row2, int col2, boolean keepUndo) throws CellException {
        Sheet2 sheet = activeSheet();
        SizeProvider sp = owner != null ? owner.createScreenContext() : null;
        if (sp == null) {
            return;
        }
        try {
            sp.setFont(workbook.getDefaultStyle().getFont());
            int unit = Math.max(1, sp.charWidth('0'));
            int lastRow = Math.min(row2, sheet.getLastRow());
            int lastCol = Math.min(col2, sheet.getLastColumn());
            for (int col = col1; col <= lastCol; col++) {
                int widest = 0;
                for (int row = row1; row <= lastRow; row++) {
                    Cell cell = sheet.getCell(row, col);
                    if (cell == null || cell.isEmpty() || cell.style.merged) {
                        continue;
                    }
                    sp.setFont(cell.getStyle().getFont());
                    widest = Math.max(widest, sp.stringWidth(shownText(sheet, row, col)));
                }
                if (widest > 0) {
                    // the room of a cell is the text and a margin of one digit
                    int width = (widest + unit) * 256 / unit;
                    editHost.writer().setColumnWidth(col, col, Math.min(width, 65280), false);
                }
            }
        } finally {
            owner.releaseContext(sp);
        }
        repaintAll();
    }

    /** the text a cell shows (Sheet2.getCellText is the target of a cell's link) */
    private static String shownText(Sheet2 sheet, int row, int col) throws CellException {
        com.mirafen.collation.TextBuffer text = new com.mirafen.collation.TextBuffer();
        sheet.getCellDisplay(row, col, true, text);
        return text.toString();
    }

    /**
     * Sets the height of each row row1..row2 to fit the tallest text of its cells in the columns
     * col1..col2 (rows without text get the height of the default font).
     */
    public void autoFit(int row1, int col1, int row2, int col2, boolean keepUndo, boolean custom) throws CellException {
        Sheet2 sheet = activeSheet();
        SizeProvider sp = owner != null ? owner.createScreenContext() : null;
        if (sp == null) {
            return;
        }
        try {
            int dpi = Math.max(1, sp.getDpiY());
            sp.setFont(workbook.getDefaultStyle().getFont());
            int base = sp.getLineHeight();
            int lastRow = Math.min(row2, sheet.getLastRow());
            int lastCol = Math.min(col2, sheet.getLastColumn());
            for (int row = row1; row <= lastRow; row++) {
                int tallest = base;
                for (int col = col1; col <= lastCol; col++) {
                    Cell cell = sheet.getCell(row, col);
                    if (cell == null || cell.isEmpty() || cell.style.merged) {
                        continue;
                    }
                    sp.setFont(cell.getStyle().getFont());
                    String text = shownText(sheet, row, col);
                    int lines = 1;
                    for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
                        lines++;
                    }
                    tallest = Math.max(tallest, sp.getLineHeight() * lines);
                }
                int height = ((tallest + 2) * 1440 + dpi / 2) / dpi;
                editHost.writer().setRowHeight(row, row, Math.min(height, 28800), custom, false);
            }
        } finally {
            owner.releaseContext(sp);
        }
        repaintAll();
    }

    // ------------------------------------------------------------------ the component's notifications

    @Override
    public void onResized() {
        super.onResized();
        repaintAll();
    }

    @Override
    public void trackMouse(MouseMode mode, int x, int y) {
        // a drag that leaves the panes scrolls them toward the pointer
        if (owner == null || !owner.isMouseDragging()) {
            return;
        }
        SheetPainter p = panes[activePane];
        if (p.sheet == null) {
            return;
        }
        Rect r = p.viewRect;
        if (y > r.bottom) {
            moveSelection(true, false, 0, 1, false);
        } else if (y < p.columns.labelEnd && p.columns.first() > 0) {
            moveSelection(true, false, 1, 1, false);
        }
        if (x > r.right) {
            moveSelection(false, false, 0, 1, false);
        } else if (x < p.rows.labelEnd && p.rows.first() > 0) {
            moveSelection(false, false, 1, 1, false);
        }
    }

    @Override
    public void destroy() {
        if (listButton != null) {
            try {
                listButton.sheet.getCurrentState().unregister(listButton);
            } catch (com.mirafen.collation.BadArgumentException e) {
                // a button its sheet no longer holds is gone already
            }
            listButton = null;
        }
        if (drawingLayer != null) {
            drawingLayer.destroy();
            drawingLayer = null;
            drawingModel = null;
        }
        workbook.removeWatcher(this);
        super.destroy();
    }
}
